/*
 * Indexes an event. The list-item step puts the event's name into "text", then the description and
 * the location from its JSON value are added to "text" as well, so all three are searched through
 * one field.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;
import org.json.JSONObject;

public class EventBridge extends ListItemBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        super.set(name, value, document, luceneOptions);
        Item event = (Item)value;
        JSONObject json = event.getValueJSON();
        // Without a JSON value, only the name is indexed.
        if (json != null) {

            String text = json.optString("description");
            if (text != null) {
                LogService.searchDebugLogger().trace("Indexing   {}:{}", "text", text);
                luceneOptions.addFieldToDocument("text", text, document);
            }

            // The variable is reused, and the location goes to the same "text" field as the
            // description.
            text = json.optString("location");
            if (text != null) {
                LogService.searchDebugLogger().trace("Indexing   {}:{}", "text", text);
                luceneOptions.addFieldToDocument("text", text, document);
            }
        }
    }
}
