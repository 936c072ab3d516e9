/*
 * Indexes a file. The folder step adds author and filename, then the extension goes into "ext" and
 * the content into "text" through a lazy field keyed by the item id rather than as a string.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.search.FileLazyField;
import com.dorrinia.workspace.search.LazyField;

import org.apache.commons.io.FilenameUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.hibernate.search.bridge.LuceneOptions;

public class FileBridge extends FileFolderBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        super.set(name, value, document, luceneOptions);

        Item item = (Item)value;
        // getExtension takes the text after the last dot, so "report.final.pdf" gives "pdf". A
        // name with no dot gives an empty string and a null name gives null, and both skip the
        // "ext" field.
        String extension = FilenameUtils.getExtension(item.getName());

        if (extension != null && !extension.isEmpty()) {
            LogService.searchDebugLogger().trace("Indexing   {}:{}", "ext", extension);
            luceneOptions.addFieldToDocument("ext", extension, document);
        }

        LazyField lf = new FileLazyField("text", item.getId(), Field.Store.NO, Field.Index.ANALYZED);
        LogService.searchDebugLogger().trace("Indexing   {}:{}", "text", item.getId());
        document.add(lf);
    }
}
