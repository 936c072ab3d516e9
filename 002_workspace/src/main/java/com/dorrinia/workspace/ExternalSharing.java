package com.dorrinia.workspace;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public link to a page. It shares the id of its item (one sharing per page), is found by its
 * share key and may be protected by a password, which is stored scrambled.
 */
public class ExternalSharing {

    private long id;
    private Item item;
    private String shareKey;
    private Role role;
    /**
     * Scrambled by PasswordScrambler; null means no password.
     */
    private String password;
    private User createdBy;
    private Date createdTime = new Date();
    private Date lastAccessTime;

    protected ExternalSharing() {
        // for Hibernate
    }

    public ExternalSharing(Item item, String shareKey, Role role, User createdBy) {
        this.item = item;
        // The id is taken from the item, so the item must already have its id; this is what allows
        // one sharing per page.
        this.id = item.getId();
        this.shareKey = shareKey;
        this.role = role;
        this.createdBy = createdBy;
        // Links the item back to this sharing, so both sides point at each other.
        item.setExternalSharing(this);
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

    protected void setItem(Item item) {
        this.item = item;
    }

    public String getShareKey() {
        return shareKey;
    }

    protected void setShareKey(String shareKey) {
        this.shareKey = shareKey;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stores the value as given, so it must already be scrambled; setPasswordScrambled takes plain
     * text.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Plain text of the stored password, for the sharing dialog.
     */
    public String getPasswordUnscrambled() {
        return PasswordScrambler.unscramblePassword(password);
    }

    public void setPasswordScrambled(String password) {
        this.password = PasswordScrambler.scramblePassword(password);
    }

    public User getCreatedBy() {
        return createdBy;
    }

    protected void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    protected void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(Date lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    /**
     * The password is given in plain text: the sharing dialog shows it and sends it back when the
     * sharing is saved again.
     */
    public JSONObject toJson() throws JSONException {
        // getItem and getRole must not be null here. JSONObject.put drops a key whose value is
        // null, so a missing creator or password leaves its key out, as putOpt does for
        // lastAccessTime.
        return new JSONObject()
                .put("id", getId())
                .put("item", getItem().toSimpleJSON())
                .put("key", getShareKey())
                .put("role", getRole().toJSONString())
                .put("password", getPasswordUnscrambled())
                .put("createdBy", getCreatedBy() != null ? getCreatedBy().toSimpleJSON() : null)
                .put("createdTime", DateHelper.formatISO8601(getCreatedTime()))
                .putOpt("lastAccessTime", getLastAccessTime() != null ? DateHelper.formatISO8601(getLastAccessTime()) : null);
    }
}
