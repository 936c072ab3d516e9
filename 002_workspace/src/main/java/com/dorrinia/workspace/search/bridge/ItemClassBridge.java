/*
 * Entry point for item indexing. Items that are both visible and of an indexed type are handed to
 * a bridge chosen by type from the factory. Any other item gets no fields from this bridge.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;

/**
 * Indexes visible items of indexed types through the bridge for their type.
 */
public class ItemClassBridge implements FieldBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        Item item = (Item)value;
        if (item.isVisible() && item.isIndexedType()) {
            LogService.searchDebugLogger().debug("Going to index {}:{} {}", item.getType(), item.getId(), item.getName());
            // A new bridge is created for each item, and unknown types get one that adds nothing.
            ItemClassBridgeFactory.create(item.getType()).set(name, item, document, luceneOptions);
            LogService.searchDebugLogger().debug("Indexing {}:{} done {}", item.getType(), item.getId(), item.getName());
        }
    }
}
