/*
 * Holds the state shared by activity entries (id, creator, text, created and edited times) and
 * leaves posting, log writing, ownership, visibility and the owning story to subclasses. toJSON
 * writes the common keys, and subclasses call it first and then add their own keys to the returned
 * object.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.logs.LogService;

import java.util.Date;

import javax.validation.constraints.Size;

import org.hibernate.search.annotations.DocumentId;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActivityBase {

    /**
     * Passed to post and writeToLog to tell a first post from an edit; the subclasses shown turn
     * CREATE into "posted" and anything else into "edited" in the log line.
     */
    public static enum PostType {
        CREATE,
        UPDATE
    };

    @DocumentId
    private Long id;

    private Date createdTime = new Date();

    /**
     * Starts as the very same Date object as createdTime, so toJSON leaves out editedTime until
     * setEditedTime stores a value with a different time.
     */
    private Date editedTime = createdTime;

    private User createdBy;

    /**
     * Bean-validation limit of 10000 characters; the subclasses' post calls Validator.validate on
     * the entry before saving it.
     */
    @Size(max=10000)
    private String text;


    public abstract void post(PostType type) throws WorkspaceServerException;

    protected abstract void writeToLog(PostType type);


    public abstract Item getOwningItem();
    public abstract ActivityStory getActivity();
    public abstract boolean isVisible();


    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getEditedTime() {
        return editedTime;
    }

    public void setEditedTime(Date editedTime) {
        this.editedTime = editedTime;
    }

    /**
     * Returns 0 while id is still null, for example before the entry is saved.
     */
    public long getId() {
        return id != null ? id.longValue() : 0;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }



    public ActivityBase(User createdBy, String text) {
        this();
        this.createdBy = createdBy;
        this.text = text;
    }

    public ActivityBase() {
        super();
    }



    /**
     * A JSONException is logged, and the object filled so far is returned instead of being thrown.
     */
    public JSONObject toJSON() {
        JSONObject rv = new JSONObject();

        try {
            rv.put("id", getId());
            rv.put("createdBy", getCreatedBy().toSimpleJSON());
            rv.put("createdTime", DateHelper.formatISO8601(getCreatedTime()));
            // Date.equals compares the instants, so a creation at 10:00 with an edit at 10:05 adds
            // editedTime, while equal instants leave it out.
            if (!getEditedTime().equals(getCreatedTime())) {
                rv.put("editedTime", DateHelper.formatISO8601(getEditedTime()));
            }
            rv.put("text", getText());
        }
        catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Cannot convert %s object id=%d to JSON", getClass().getName(), getId()), ex);
        }

        return rv;
    }
}
