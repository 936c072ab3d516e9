/*
 * Indexes a file folder as its updater's author fields plus its name under "filename". FileBridge
 * builds on this, so files get the same filename field.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;

public class FileFolderBridge extends AbstractItemBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        super.set(name, value, document, luceneOptions);
        Item item = (Item)value;

        String filename = item.getName();
        // A null name adds no filename field.
        if (filename != null) {
            LogService.searchDebugLogger().trace("Indexing   {}:{}", "filename", filename);
            luceneOptions.addFieldToDocument("filename", filename, document);
        }
    }
}
