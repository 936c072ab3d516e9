/*
 * Bean for an item's edit lock, whose creation time defaults to when the object is built. toJSON
 * gives the holder, time and message but not the id or item. It needs createdBy set, since it
 * calls toSimpleJSON on it.
 */
package com.dorrinia.workspace;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lock of an item being edited: who holds it, since when and with what message. An item has at
 * most one lock.
 */
public class ItemLock {

    private long id;
    private Item item;
    private User createdBy;
    /**
     * setCreatedTime replaces this default.
     */
    private Date createdTime = new Date();
    private String message;

    public ItemLock() {
        // empty constructor
    }

    public long getId() {
        return id;
    }

    protected void setId(long id) {
        this.id = id;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    protected void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A null message leaves the key out, since org.json's put removes a key given null.
     */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("createdBy", getCreatedBy().toSimpleJSON())
                .put("createdTime", DateHelper.formatISO8601(getCreatedTime()))
                .put("message", getMessage());
    }
}
