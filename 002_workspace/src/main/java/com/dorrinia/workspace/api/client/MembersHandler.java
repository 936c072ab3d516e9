/*
 * Implements the Members API calls that read and change who belongs to an item and with which
 * role. Reads walk up the parent chain to the nearest item with visible members, whose list then
 * applies to the item. Each write first checks SETRIGHTS on the item; add, delete and update also
 * lock it and post a History entry per member. Every write ends by calling setDoNotIndex(true) and
 * registering a MembersChangedEvent on the current transaction. Delete and update additionally
 * require that some visible member still holds the admin role.
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.ExternalSharing;
import com.dorrinia.workspace.History;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.Membership;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.Role;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.events.FireEventAfterCompletionFactory;

import java.util.List;

import javax.inject.Inject;

import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersHandler extends APIHandler {
    /**
     * Creates the wrappers that register a MembersChangedEvent on the current transaction at the
     * end of each write.
     */
    private final FireEventAfterCompletionFactory fireEventFactory;
    
    @Inject
    public MembersHandler(FireEventAfterCompletionFactory fireEventFactory) {
        this.fireEventFactory = fireEventFactory;
    }

    @APICall(method = "Members.get")
    public JSONObject getMembersMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        long itemId = params.getLong("id");
        Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
        return itemMembershipToJson(item);
    }

     /**
      * Returns members, role and isRoot, plus inheritedFrom or inheritableFrom depending on where
      * the members live. Example: if item C has no visible members but its parent B does, members
      * lists B's and inheritedFrom is B. If C has its own members, B has none and grandparent A
      * has some, inheritableFrom is A with the user's role there. With no members anywhere up to
      * the root, members is empty and neither key is set.
      */
     private JSONObject itemMembershipToJson(Item item) throws JSONException {
        Item itemWithRights = item;
        while ((itemWithRights != null) && itemWithRights.getVisibleMembers().isEmpty()) {
            itemWithRights = itemWithRights.getParent();
        }

        JSONObject rv = new JSONObject();
        JSONArray memberArray = new JSONArray();
        rv.put("members", memberArray);

        // role of current user in this item
        rv.put("role", authorizer.getRoleOfCurrentUser(item).toJSONString());
        rv.put("isRoot", item.getParent() == null);

        if (itemWithRights != null) {
            for (Membership m : itemWithRights.getVisibleMembers()) {
                memberArray.put(m.toJSON());
            }

            if (itemWithRights != item) {
                rv.put("inheritedFrom", itemWithRights.toSimpleJSON());
            } else {
                Item inheritableItem = item.getParent();
                while ((inheritableItem != null) && inheritableItem.getVisibleMembers().isEmpty()) {
                    inheritableItem = inheritableItem.getParent();
                }
                if (inheritableItem != null) {
                    JSONObject inhJSON = inheritableItem.toSimpleJSON();
                    inhJSON.put("role", authorizer.getRoleOfCurrentUser(inheritableItem).toJSONString());
                    rv.put("inheritableFrom", inhJSON);
                }
            }
        }
        
        // External sharing is reported only for items whose type is exactly "Page" and that have a
        // sharing record.
        if ("Page".equals(item.getType())){
            ExternalSharing externalSharing = item.getExternalSharing();
            if (externalSharing != null){
                rv.put("externalSharing", externalSharing.toJson());
            }
        }

        return rv;
    }

    @APICall(method = "Members.add")
    public JSONObject addMembersMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        long itemId = params.getLong("id");
        Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.SETRIGHTS);
        // lock item
	database.getSession().buildLockRequest(database.PESIMISTIC_WRITE).lock(item);
        // The pessimistic write lock is taken before any change, so other requests that lock the
        // same item wait until this transaction ends.
        JSONArray rvMembers = new JSONArray();
        // members may be a single object or an array of them, and get throws JSONException when
        // the key is absent; the reply lists the resulting memberships in input order.
        if(params.get("members") instanceof JSONArray) {
            JSONArray members = params.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                Membership newMember = addMember(members.getJSONObject(i), item);
                rvMembers.put(newMember.toJSON());
            }
        } else {
            Membership newMember = addMember(params.getJSONObject("members"), item);
            rvMembers.put(newMember.toJSON());
        }
       
        // These steps come after the whole batch, so one event covers all added members.
        item.setDoNotIndex(true);
        fireEventFactory.create(new MembersChangedEvent(item.getId())).registerOnCurrentTransaction();
        return new JSONObject().put("members", rvMembers);
    }

    /**
     * Looks up the user by id and fails with NO_SUCH_ENTITY if absent. It then adds the user with
     * the role string as sent and logs an Item.AddMember entry on the owning item, with the role
     * as content.
     */
    private Membership addMember(JSONObject member, Item item) throws WorkspaceServerException, JSONException {
        Session session = database.getSession();
        long memberId = member.getLong("id");
        UserBase newMember = (UserBase) session.get(UserBase.class, memberId);
        if(newMember == null) {
            throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY);
        }
        String newRole = member.getString("role");
        Membership newMembership = item.addMember(newMember, newRole);
        
        History history = new History("Item.AddMember", item.getOwningItem(), getCurrentUser());
        history.setTargetUser(newMember);
        history.setContentJSON(new JSONObject().put("role", newRole));
        history.post();
        
        return newMembership;
    }

    @APICall(method = "Members.delete")
    public void deleteMemberMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        long itemId = params.getLong("id");
        Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.SETRIGHTS);
        // lock item
       	database.getSession().buildLockRequest(database.PESIMISTIC_WRITE).lock(item);
        // Same single-or-array form as add, but each element is a user id.
        if(params.get("members") instanceof JSONArray) {
            JSONArray members = params.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                deleteMember(members.getLong(i), item);
            }
        } else {
            deleteMember(params.getLong("members"), item);
        }
        // The admin check runs once after the whole batch, so it judges the final member list; if
        // it throws, the flag and event below are not reached.
        validateMembership(item);
        item.setDoNotIndex(true);
        fireEventFactory.create(new MembersChangedEvent(item.getId())).registerOnCurrentTransaction();
    }

     /**
      * Unknown user ids and users without a membership on this item are skipped silently.
      * Otherwise the membership is removed from the item's collection, deleted from the session
      * and recorded as an Item.DeleteMember entry.
      */
     private void deleteMember(long memberId, Item item) throws WorkspaceServerException, JSONException {
        Session session = database.getSession();
        UserBase member = (UserBase) session.get(UserBase.class, memberId);
        if (member != null) {
            Membership memberToDelete = item.getMemberByUser(member);
            if(memberToDelete != null) {
                item.getMembers().remove(memberToDelete);
                session.delete(memberToDelete);
                
                History history = new History("Item.DeleteMember", item.getOwningItem(), getCurrentUser());
                history.setTargetUser(member);
                history.post();
            }
        }
    }

    @APICall(method = "Members.update")
    public JSONObject updateMemberMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        long itemId = params.getLong("id");
        Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.SETRIGHTS);
        // lock item
        database.getSession().buildLockRequest(database.PESIMISTIC_WRITE).lock(item);
        JSONArray rvMembers = new JSONArray();
        if(params.get("members") instanceof JSONArray) {
            JSONArray members = params.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                Membership updatedMember = updateMember(members.getJSONObject(i), item);
                rvMembers.put(updatedMember.toJSON());
            }
        } else {
            Membership updatedMember = updateMember(params.getJSONObject("members"), item);
            rvMembers.put(updatedMember.toJSON());
        }
        // As with delete, the admin rule is checked once against the end state of the batch.
        validateMembership(item);
        item.setDoNotIndex(true);
        fireEventFactory.create(new MembersChangedEvent(item.getId())).registerOnCurrentTransaction();
        return new JSONObject().put("members", rvMembers);

    }

    /**
     * Throws ACCESS_DENIED unless some visible member's role equals "admin" ignoring case; an
     * empty member list fails too.
     */
    private void validateMembership(Item item) throws WorkspaceServerException {
        boolean atLeastOneIsAdmin = false;
        List<Membership> memberships = item.getVisibleMembers();
        for(Membership membership : memberships) {
            if(membership.getRole().equalsIgnoreCase("admin")) {
                atLeastOneIsAdmin = true;
                break;
            }
        }
        if(!atLeastOneIsAdmin) {
            throw new CommonActionException(ErrorCode.ACCESS_DENIED, "At least one user must have admin rights.");
        }
    }
    
    /**
     * Unlike add, the role is parsed through Role.getValue and stored in its toString form. Both
     * an unknown user and a user without a membership here fail with NO_SUCH_ENTITY, and the
     * exception stops the rest of the batch.
     */
    private Membership updateMember(JSONObject member, Item item) throws WorkspaceServerException, JSONException {
        Session session = database.getSession();
        long userId = member.getLong("id");
        Role newRole = Role.getValue(member.getString("role"));
        UserBase user = (UserBase) session.get(UserBase.class, userId);
        if (user == null) {
            throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY);
        }
        Membership memberToUpdate = item.getMemberByUser(user);
        if(memberToUpdate == null) {
            throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY);
        }
        memberToUpdate.setRole(newRole.toString());
        
        History history = new History("Item.UpdateMember", item.getOwningItem(), getCurrentUser());
        history.setTargetUser(user);
        history.setContentJSON(new JSONObject().put("role", newRole));
        history.post();
        
        return memberToUpdate;
    }

    @APICall(method = "Members.override")
    public void overrideMembersMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        long itemId = params.getLong("id");
        Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.SETRIGHTS);
        // Passes the item returned by getItemWithMembers to overrideMembers; no History entry is
        // posted for this call.
        Item itemWithMembers = item.getItemWithMembers();
        item.overrideMembers(itemWithMembers);
        item.setDoNotIndex(true);
        fireEventFactory.create(new MembersChangedEvent(item.getId())).registerOnCurrentTransaction();
     
    }

    @APICall(method = "Members.reset")
    public JSONObject resetMembersMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        long itemId = params.getLong("id");
        Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.SETRIGHTS);
        // Root items cannot be reset and fail with ACCESS_DENIED.
        if (item.getParent() == null) {
            throw new CommonActionException(ErrorCode.ACCESS_DENIED);
        }
        item.resetMembers();
        // Built after resetMembers so the reply shows the membership the item has once reset.
        JSONObject rv = itemMembershipToJson(item);
        item.setDoNotIndex(true);
        fireEventFactory.create(new MembersChangedEvent(item.getId())).registerOnCurrentTransaction();
        
        History history = new History("Item.ResetMember", item.getOwningItem(), getCurrentUser());
        history.post();
        
        return rv;
    }
}
