/*
 * Indexes an activity story and its replies into one document. The story text and every reply text
 * go under the same "text" field, so a match in any reply finds the story. The story's creator is
 * added twice under "author", once by user name and once by full name.
 */
package com.dorrinia.workspace.search.bridge;

import com.dorrinia.workspace.ActivityReply;
import com.dorrinia.workspace.ActivityStory;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;

public class ActivitiesClassBridge implements FieldBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        ActivityStory story = (ActivityStory)value;

        LogService.searchDebugLogger().debug("Indexing activity:{} in {}",
                                             story.getId(), story.getOwningItem().getName());

        LogService.searchDebugLogger().trace("Indexing   {}:(story)", "text");
        luceneOptions.addFieldToDocument("text", story.getText(), document);

        // With no replies, only the story text is indexed. Each reply adds one more value to
        // "text", after the story's own text.
        for (ActivityReply reply : story.getComments()) {
            LogService.searchDebugLogger().trace("Indexing   {}:(reply)", "text");
            luceneOptions.addFieldToDocument("text", reply.getText(), document);
        }

        User user = story.getCreatedBy();
        LogService.searchDebugLogger().trace("Indexing   {}:{}", "author", user.getUserName());
        luceneOptions.addFieldToDocument("author", user.getUserName(), document);

        LogService.searchDebugLogger().trace("Indexing   {}:{}", "author", user.getFullName());
        luceneOptions.addFieldToDocument("author", user.getFullName(), document);
    }
}
