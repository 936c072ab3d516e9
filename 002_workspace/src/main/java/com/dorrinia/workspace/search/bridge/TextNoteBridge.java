/*
 * Indexes a text note as a component. It then adds a lazy "text" field keyed by the note id
 * instead of the note text itself, but only when the JSON value holds a non-empty "text" entry.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.search.LazyField;
import com.dorrinia.workspace.search.TextNoteLazyField;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.hibernate.search.bridge.LuceneOptions;
import org.json.JSONObject;

/**
 * TextNote content is not indexed as a String but through a lazy field
 */
public class TextNoteBridge extends ComponentItemBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        super.set(name, value, document, luceneOptions);

        Item note = (Item)value;

        JSONObject json = note.getValueJSON();
        if (json != null) {
            // Passing null as the default makes a missing key return null, so absent text and
            // empty text both skip the lazy field. For example, {"text":""} adds nothing.
            String text = json.optString("text", null);
            if (text != null && !text.isEmpty()) {
                LazyField lf = new TextNoteLazyField("text", note.getId(), Field.Store.NO, Field.Index.ANALYZED);
                LogService.searchDebugLogger().trace("Indexing   {}:{}", "text", note.getId());
                document.add(lf);
            }
        }
    }
}
