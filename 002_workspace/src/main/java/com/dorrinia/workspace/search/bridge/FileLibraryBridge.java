/*
 * Indexes a file library as a component, then walks its children depth-first. Each child's name is
 * added to "fileorfoldername", and the walk descends into children of type FileFolder, so names at
 * any depth land in the library's document.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;

/**
 * Stores names of files and folders in fileorfoldername
 */
public class FileLibraryBridge extends ComponentItemBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        super.set(name, value, document, luceneOptions);
        Item fileLib = (Item)value;
        LogService.searchDebugLogger().debug("Indexing  names in filelibrary:{} {}", fileLib.getId(), fileLib.getName());
        indexChildren(fileLib, name, value, document, luceneOptions);
    }

    /**
     * Take a library whose children are folder A (type FileFolder) and z.txt, where A holds x.txt.
     * The walk adds A, then x.txt, then z.txt. Children that are not folders are never descended
     * into.
     */
    private void indexChildren(Item folder, String name, Object value, Document document, LuceneOptions luceneOptions) {
        for (Item child : folder.getChildren()) {
            String type = child.getType();
            LogService.searchDebugLogger().trace("Indexing   {}:{}", "fileorfoldername", child.getName());
            luceneOptions.addFieldToDocument("fileorfoldername", child.getName(), document);
            if ("FileFolder".equals(type)) {
                indexChildren(child, name, value, document, luceneOptions);
            }
        }
    }
}
