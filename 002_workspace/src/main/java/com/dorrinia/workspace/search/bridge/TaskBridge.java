/*
 * Indexes a task. The list-item step adds the task's name under "text", then the "description"
 * entry of its JSON value is added to the same field.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;
import org.json.JSONObject;

public class TaskBridge extends ListItemBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        // Calling super first keeps the name as the first "text" value. Tasks get no author
        // fields, because ListItemBridge adds none.
        super.set(name, value, document, luceneOptions);

        Item task = (Item)value;
        JSONObject json = task.getValueJSON();
        if (json != null) {
            String text = json.optString("description");
            if (text != null) {
                LogService.searchDebugLogger().trace("Indexing   {}:{}", "text", text);
                luceneOptions.addFieldToDocument("text", text, document);
            }
        }
    }
}
