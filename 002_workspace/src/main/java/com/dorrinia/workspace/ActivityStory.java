/*
 * A top-level activity entry on an item, which may point at a related item and file and which
 * holds its replies in a TreeSet ordered by ActivityReply.compareTo. It is indexed for search
 * through ActivitiesClassBridge. Its Searchable methods choose the item a search hit leads to and
 * build the text used for highlighting. post validates and saves the story, registers an
 * after-completion mail notification, and then logs. toJSON nests the replies and the item chain,
 * and stories compare by edited time, then id.
 */
package com.dorrinia.workspace;

import com.google.common.collect.ComparisonChain;
import com.dorrinia.workspace.activity.ActivityMailer;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.search.Searchable;
import com.dorrinia.workspace.search.bridge.ActivitiesClassBridge;
import com.dorrinia.workspace.utils.AfterCompletionSync;
import com.dorrinia.workspace.validation.Validator;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Session;
import org.hibernate.search.annotations.ClassBridge;
import org.hibernate.search.annotations.Indexed;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Indexed
@ClassBridge(impl=ActivitiesClassBridge.class)
public class ActivityStory extends ActivityBase implements Searchable, Comparable<ActivityStory>  {

    /**
     * isVisible dereferences this directly.
     */
    private Item owningItem;

    private Item relatedItem;

    private ItemFile relatedItemFile;

    /**
     * Being a TreeSet, it iterates replies in ActivityReply order, which is the order toJSON and
     * the highlight text use.
     */
    private Set<ActivityReply> comments = new TreeSet<ActivityReply>();



    public ActivityStory(Item owningItem, User createdBy, String text) {
        super(createdBy, text);
        this.owningItem = owningItem;
    }

    protected ActivityStory() {
        super();
    }


    public ItemFile getRelatedItemFile() {
        return relatedItemFile;
    }

    public void setRelatedItemFile(ItemFile relatedItemFile) {
        this.relatedItemFile = relatedItemFile;
    }

    public Set<ActivityReply> getComments() {
        return comments;
    }
    protected void setComments(Set<ActivityReply> comments) {
        this.comments = comments;
    }

    @Override
    public Item getOwningItem() {
        return owningItem;
    }

    public void setOwningItem(Item owningItem) {
        this.owningItem = owningItem;
    }

    public Item getRelatedItem() {
        return relatedItem;
    }

    public void setRelatedItem(Item relatedItem) {
        this.relatedItem = relatedItem;
    }





    @Override
    public void post(ActivityBase.PostType type) throws WorkspaceServerException {
        Validator.validate(this);

        Session session = ApplicationServiceProvider.getDatabase().getSession();

        session.save(this);


        // The id is captured after save so the after-completion callback can reload the story by
        // id through the session it is given.
        final long thisId = getId();
        session.getTransaction().registerSynchronization(new AfterCompletionSync() {
            @Override
            protected void process(Session session) throws Exception {
                session.enableFilter("visibleItems");
                session.enableFilter("notDeletedObjects");
                ActivityStory activity = (ActivityStory) session.load(ActivityStory.class, thisId);

                ActivityMailer mailer = ApplicationServiceProvider.getInstance(ActivityMailer.class);
                mailer.notifyUsers(activity);
            }

            @Override
            protected void onError(Exception ex) {
                LogService.mainLogger().error("Activity email notification failed.", ex);
            }
        });

        writeToLog(type);
    }

    @Override
    protected void writeToLog(ActivityBase.PostType type) {
        StringBuilder message = new StringBuilder();

        message.append(String.format("%s activity in %s",
            type == ActivityBase.PostType.CREATE ? "posted" : "edited",
            Item.infoString(getOwningItem())
        ));

        // With owning item A and a related file F in folder B, the message becomes "posted
        // activity in A, B with F". When F's parent is null or equals A, the ", B" part is left
        // out.
        if (getRelatedItem() != null) {
            Item relatedParent = getRelatedItem().getParent();
            if (relatedParent != null && !relatedParent.equals(getOwningItem())) {
                message.append(String.format(", %s", Item.infoString(relatedParent)));
            }

            message.append(" with ").append(Item.infoString(getRelatedItem()));
        }

        LogService.activityLog(message.toString());
    }

    @Override
    public JSONObject toJSON() {
        JSONObject rv = new JSONObject();

        try {
            rv = super.toJSON();

            // The comments key appears only when at least one reply exists.
            if (!getComments().isEmpty()) {
                JSONArray commentsArray = new JSONArray();
                for (ActivityReply comment : getComments()) {
                    commentsArray.put(comment.toJSON());
                }
                rv.put("comments", commentsArray);
            }



            // item chain

            JSONArray itemChain = new JSONArray();

            Item relatedItem = getRelatedItem();
            // The related item, when set, replaces the owning item both as the start of the chain
            // and as the value written under the "owningItem" key.
            Item owningItem = relatedItem == null ? getOwningItem() : relatedItem;

            // A failure to read the chain is logged, and the chain array gathered so far is still
            // attached under "chain".
            try {
                List<Item> chain = owningItem.getChain(true);
                for (Item chainItem : chain) {
                    itemChain.put(chainItem.toSimpleJSON());
                }
            }
            catch (WorkspaceServerException ex) {
                LogService.mainLogger().error(String.format("Cannot get activity chain (activity id=%d)", getId()), ex);
            }


            JSONObject owningItemJSON = owningItem.toSimpleJSON();
            owningItemJSON.put("chain", itemChain);
            rv.put("owningItem", owningItemJSON);
        }
        catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Cannot convert Activity object id=%d to JSON", getId()), ex);
        }

        return rv;
    }

    @Override
    public Item getSearchResultItem() {
        Item item = getRelatedItem();

        if (item != null) {
            if ("File".equals(item.getType()) && item.isVisible()) {
                return item;
            }
        }

        return getOwningItem();
    }

    @Override
    public Item getSearchOwningItem() {
        return getOwningItem();
    }

    @Override
    public String getIndexedNameForHighlight() {
        // No name text is offered for highlighting, only the body text below.
        return null;
    }

    @Override
    public String getIndexedTextForHighlight() {
        // The story text comes first, then each reply's text after a " · " separator. Text "Hi"
        // with replies "a" and "b" gives "Hi · a · b".
        StringBuilder sb = new StringBuilder();

        sb.append(getText());
        for (ActivityReply ar : getComments()) {
            sb.append(" \u00b7 ");
            sb.append(ar.getText());
        }

        return sb.toString();
    }

    @Override
    public ActivityStory getActivity() {
        return this;
    }

    @Override
    public boolean isVisible()
    {
        // Visible only when the owning item is visible and, if a related item is set, that item is
        // visible too.
        return owningItem.isVisible() && (getRelatedItem() == null || getRelatedItem().isVisible());
    }

    @Override
    public int compareTo(ActivityStory that) {
        // Orders by editedTime, then by id, unlike replies, which use createdTime.
        return ComparisonChain.start()
            .compare(getEditedTime(), that.getEditedTime())
            .compare(getId(), that.getId())
        .result();
    }
}
