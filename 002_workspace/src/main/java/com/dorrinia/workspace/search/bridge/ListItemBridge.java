/*
 * Indexes a list entry by adding its name under "text". The event and task bridges extend this and
 * add more text, and Link items use it as is.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;

public class ListItemBridge implements FieldBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        Item listItem = (Item)value;
        LogService.searchDebugLogger().debug("Indexing  {}:{} {}", listItem.getType(), listItem.getId(), listItem.getName());
        
        // No author field is added here, unlike the item and component bridges.
        String listItemName = listItem.getName();
        LogService.searchDebugLogger().trace("Indexing   {}:{}", "text", listItemName);
        luceneOptions.addFieldToDocument("text", listItemName, document);
    }
}
