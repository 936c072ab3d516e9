/*
 * Indexes a list as a component, then indexes each child into the same document through the bridge
 * for that child's type.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;

/**
 * Delegation of indexing of list children at ListBridge
 * to their children ClassBridges
 *
 */
public class ListBridge extends ComponentItemBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        super.set(name, value, document, luceneOptions);
        Item list = (Item)value;
        for (Item child : list.getChildren()) {
            // Children go straight to the factory, so the visibility and indexed-type checks of
            // ItemClassBridge are not applied to them.
            ItemClassBridgeFactory.create(child.getType()).set(name, child, document, luceneOptions);
        }
    }
}
