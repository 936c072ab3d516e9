/*
 * Base indexing for items: it casts the value to Item and adds the user name and the full name of
 * the item's updater, both under the "author" field, through the Lucene options. Subclasses call
 * super.set first and then add their own fields to the same document.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;

/**
 * All indexed Items must index their content in the same way.
 */
public abstract class AbstractItemBridge implements FieldBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        Item item = (Item)value;

        LogService.searchDebugLogger().debug("Indexing  {}:{} {}", item.getType(), item.getId(), item.getName());

        // The updater is indexed as author, not the creator.
        User user = item.getUpdatedBy();
        LogService.searchDebugLogger().trace("Indexing   {}:{}", "author", user.getUserName());
        luceneOptions.addFieldToDocument("author", user.getUserName(), document);

        LogService.searchDebugLogger().trace("Indexing   {}:{}", "author", user.getFullName());
        luceneOptions.addFieldToDocument("author", user.getFullName(), document);
    }
}
