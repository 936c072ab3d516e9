package com.dorrinia.workspace.search.bridge;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;

/**
 * Indexes nothing; used for item types without their own bridge.
 */
public class DummyBridge extends AbstractItemBridge {

    /**
     * Deliberately skips even the author fields of the parent.
     */
    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
    }
}
