/*
 * Indexes a component item: its name goes in as "title" when the item reports having a title, then
 * the updater's user name and full name go in as "author". Subclasses call this first and add
 * their own fields.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;

public class ComponentItemBridge implements FieldBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        Item item = (Item)value;
        
        LogService.searchDebugLogger().debug("Indexing {}:{} {}", item.getType(), item.getId(), item.getName());

        // Both checks are needed, because an item whose hasTitle is false gets no title even when
        // it has a name.
        if (item.hasTitle()) {
            String title = item.getName();
            if (title != null) {
                LogService.searchDebugLogger().trace("Indexing {}:{}", "title", title);
                luceneOptions.addFieldToDocument("title", title, document);
            }
        }

        User user = item.getUpdatedBy();
        // The author fields are built directly rather than through luceneOptions, so they are
        // always unstored and analyzed, whatever options the mapping supplies.
        Field f = new Field("author", user.getUserName(), Field.Store.NO, Field.Index.ANALYZED);
        LogService.searchDebugLogger().trace("Indexing {}:{}", "author", user.getUserName());
        document.add(f);

        f = new Field("author", user.getFullName(), Field.Store.NO, Field.Index.ANALYZED);
        LogService.searchDebugLogger().trace("Indexing {}:{}", "author", user.getFullName());
        document.add(f);
    }
}
