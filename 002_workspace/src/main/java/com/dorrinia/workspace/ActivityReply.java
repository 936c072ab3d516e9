/*
 * A reply attached to an ActivityStory that takes its owning item and visibility from that story.
 * Replies order by creation time, then by id. post validates the reply and saves it in the current
 * session. It then registers an after-completion callback that reloads the reply by id and passes
 * it to ActivityMailer, and finally writes an activity log line.
 */
package com.dorrinia.workspace;

import com.google.common.collect.ComparisonChain;
import com.dorrinia.workspace.activity.ActivityMailer;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.AfterCompletionSync;
import com.dorrinia.workspace.validation.Validator;

import org.hibernate.Session;
import org.hibernate.search.annotations.ContainedIn;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReply extends ActivityBase implements Comparable<ActivityReply> {

    /**
     * The story this reply belongs to; getOwningItem, isVisible and toJSON all dereference it.
     */
    private ActivityStory activity;


    public ActivityReply(ActivityStory activity, User createdBy, String text) {
        super(createdBy, text);
        this.activity = activity;
    }

    protected ActivityReply() {
        super();
    }



    @ContainedIn
    @Override
    public ActivityStory getActivity() {
        return activity;
    }

    public void setActivity(ActivityStory activity) {
        this.activity = activity;
    }



    @Override
    public void post(ActivityBase.PostType type) throws WorkspaceServerException {
        // Validation runs before save, so an invalid reply throws before anything is handed to the
        // session.
        Validator.validate(this);

        Session session = ApplicationServiceProvider.getDatabase().getSession();

        session.save(this);


        // The id is read after save and captured as a final local, because the callback reloads
        // the reply by id through the session given to process rather than using this instance.
        final long thisId = getId();
        session.getTransaction().registerSynchronization(new AfterCompletionSync() {
            @Override
            protected void process(Session session) throws Exception {
                // The two named filters are enabled on that session before the reply is loaded and
                // passed to the mailer.
                session.enableFilter("visibleItems");
                session.enableFilter("notDeletedObjects");
                ActivityReply activityComment = (ActivityReply) session.load(ActivityReply.class, thisId);

                ActivityMailer mailer = ApplicationServiceProvider.getInstance(ActivityMailer.class);
                mailer.notifyUsers(activityComment);
            }

            @Override
            protected void onError(Exception ex) {
                LogService.mainLogger().error("Activity Comment email notification failed.", ex);
            }
        });


        // The log line is written right away and does not wait for the transaction to complete.
        writeToLog(type);
    }

    @Override
    protected void writeToLog(ActivityBase.PostType type) {
        StringBuilder message = new StringBuilder();

        // For CREATE the result reads "posted a comment in activity feed of " followed by
        // Item.infoString of the story's owning item; any other type gives "edited".
        message.append(String.format("%s a comment in activity feed of %s",
            type == ActivityBase.PostType.CREATE ? "posted" : "edited",
            Item.infoString(getOwningItem())
        ));

        LogService.activityLog(message.toString());
    }

    @Override
    public JSONObject toJSON() {
        JSONObject rv = new JSONObject();

        try {
            // Replaces the empty object with the base keys; activityId is then added on top of
            // them.
            rv = super.toJSON();

            rv.put("activityId", getActivity().getId());
        }
        catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Cannot convert %s object id=%d to JSON", getClass().getName(), getId()), ex);
        }

        return rv;
    }


    @Override
    public Item getOwningItem() {
        return getActivity().getOwningItem();
    }

    @Override
    public boolean isVisible()
    {
        return getActivity().isVisible();
    }

    @Override
    public int compareTo(ActivityReply that) {
        // Orders by createdTime, then by id; for equal times, id 5 sorts before id 7. Within the
        // story's TreeSet, two replies with the same time and id count as one element.
        return ComparisonChain.start()
            .compare(getCreatedTime(), that.getCreatedTime())
            .compare(getId(), that.getId())
        .result();
    }
}
