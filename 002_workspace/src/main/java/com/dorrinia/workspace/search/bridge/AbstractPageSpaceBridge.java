/*
 * Builds on the shared author indexing for pages and spaces by adding the item's name under the
 * "name" field. A null name is skipped, so a nameless item still gets its author fields.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;

/**
 * All indexed Space, Page must index their content in the same way.
 */
public abstract class AbstractPageSpaceBridge extends AbstractItemBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        super.set(name, value, document, luceneOptions);

        Item item = (Item)value;
        String title = item.getName();
        if (title != null) {
            LogService.searchDebugLogger().trace("Indexing   {}:{}", "name", title);
            luceneOptions.addFieldToDocument("name", title, document);
        }
    }
}
