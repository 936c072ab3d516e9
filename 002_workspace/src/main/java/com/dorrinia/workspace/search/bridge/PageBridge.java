/*
 * Indexes a page's author and name fields, then each child component through the bridge for its
 * type, so component text is found through the page's document.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;

public class PageBridge extends AbstractPageSpaceBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        Item page = (Item)value;
        super.set(name, page, document, luceneOptions);

        for (Item comp : page.getChildren()) {
            ItemClassBridgeFactory.create(comp.getType()).set(name, comp, document, luceneOptions);
        }
    }
}
