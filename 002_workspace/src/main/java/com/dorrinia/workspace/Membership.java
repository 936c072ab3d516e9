/*
 * Links an item with a user base under a role string, and builds JSON by adding the role to the
 * user base's own JSON. Equality and hashing use only the item and the user base, so the role is
 * ignored when memberships sit in a set. isSame compares two sets by their role and user base
 * pairs and ignores items.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.logs.LogService;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Membership implements Serializable {

    private Item item;
    private UserBase userBase;
    private String role;

    public Membership() {
        // empty constructor
    }

    public Membership(Item item, UserBase userBase, String role) {
        this.item = item;
        this.userBase = userBase;
        this.role = role;
    }

    public UserBase getUserBase() {
        return userBase;
    }

    public void setUserBase(UserBase userBase) {
        this.userBase = userBase;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * The result is the user base's JSON object with a "role" key added. On JSONException it
     * returns null if toJSON failed, or the object without the role if put failed. A null user
     * base throws NullPointerException, which is not caught.
     */
    public JSONObject toJSON() {
        JSONObject rv = null;
        try {
            rv = this.getUserBase().toJSON();
            rv.put("role", this.getRole());
        } catch (JSONException ex) {
            LogService.mainLogger().error("Error converting object to JSON", ex);
        }

        return rv;
    }

    public static boolean isSame(Set<Membership> sourceItemMembers, Set<Membership> targetItemMembers) {

        // Sets of different sizes are never the same; two empty sets give true.
        if (sourceItemMembers.size() != targetItemMembers.size()) {
            return false;
        }

        List<Map.Entry<String, UserBase>> sourceItemMembership = new ArrayList<Map.Entry<String, UserBase>>();
        List<Map.Entry<String, UserBase>> targetItemMembership = new ArrayList<Map.Entry<String, UserBase>>();

        // Each membership becomes an immutable (role, userBase) entry whose equals compares both
        // parts, so the item plays no part in the comparison.
        for (Membership membership : sourceItemMembers) {
            Map.Entry<String, UserBase> entry = new AbstractMap.SimpleImmutableEntry<String, UserBase>(membership.getRole(),
                    membership.getUserBase());
            sourceItemMembership.add(entry);
        }

        for (Membership membership : targetItemMembers) {
            Map.Entry<String, UserBase> entry = new AbstractMap.SimpleImmutableEntry<String, UserBase>(membership.getRole(),
                    membership.getUserBase());
            targetItemMembership.add(entry);
        }

        // Every target entry must appear among the source entries. For example, source {(editor,
        // A), (viewer, B)} and target {(viewer, B), (editor, A)} give true, while a target holding
        // (viewer, A) instead gives false.
        if (sourceItemMembership.containsAll(targetItemMembership)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Membership other = (Membership) obj;
        // Two null items or two null user bases count as equal; the role is not compared.
        if (this.getItem() != other.getItem() && (this.getItem() == null || !this.getItem().equals(other.getItem()))) {
            return false;
        }
        if (this.getUserBase() != other.getUserBase() && (this.getUserBase() == null || !this.getUserBase().equals(other.getUserBase()))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Combines the same two fields as equals, with each null contributing 0, so equal
        // memberships share a hash code.
        hash = 97 * hash + (this.getItem() != null ? this.getItem().hashCode() : 0);
        hash = 97 * hash + (this.getUserBase() != null ? this.getUserBase().hashCode() : 0);
        return hash;
    }
}
