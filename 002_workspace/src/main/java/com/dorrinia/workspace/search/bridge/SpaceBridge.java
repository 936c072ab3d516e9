/*
 * Indexes a space's author and name fields, then the "description" entry of its JSON value under
 * "text".
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;
import org.json.JSONObject;

public class SpaceBridge extends AbstractPageSpaceBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        // Children of a space are not walked here, unlike in PageBridge.
        super.set(name, value, document, luceneOptions);

        Item item = (Item)value;
        JSONObject json = item.getValueJSON();
        // With no JSON value, only the author and name fields remain.
        if (json != null) {
            
            String text = json.optString("description");
            if (text != null) {
                LogService.searchDebugLogger().trace("Indexing   {}:{}", "text", text);
                luceneOptions.addFieldToDocument("text", text, document);
            }
        }
    }

}
