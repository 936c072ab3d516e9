/*
 * Indexes a table as a component, then adds the "indexedText" entry of its JSON value under
 * "text", so the table's content is searched through that single JSON entry.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;
import org.json.JSONObject;

public class TableBridge extends ComponentItemBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        super.set(name, value, document, luceneOptions);

        Item item = (Item)value;
        JSONObject json = item.getValueJSON();
        // Without a JSON value, only the title and author are indexed.
        if (json != null) {
            String text = json.optString("indexedText");
            if (text != null) {
                LogService.searchDebugLogger().trace("Indexing   {}:{}", "text", text);
                luceneOptions.addFieldToDocument("text", text, document);
            }
        }
    }
}
