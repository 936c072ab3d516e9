/*
 * Indexes a post as a component, then adds the "text" entry of its JSON value under the "text"
 * field. A post without a JSON value gets only its title and author fields.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;
import org.json.JSONObject;

public class PostBridge extends ComponentItemBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        super.set(name, value, document, luceneOptions);

        Item item = (Item)value;
        JSONObject json = item.getValueJSON();
        if (json != null) {

            String text = json.optString("text");
            if (text != null) {
                LogService.searchDebugLogger().trace("Indexing   {}:{}", "text", text);
                luceneOptions.addFieldToDocument("text", text, document);
            }
        }
    }

}
