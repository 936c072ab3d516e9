/*
 * Serves the admin API calls that list user groups and their members, create, rename and delete
 * groups, and change group membership. It also lists and activates groups from a configured
 * directory service. Each method reads a JSON params object, works on persistent objects through
 * the Hibernate session from the inherited database, and returns a JSON object or nothing. The two
 * listing methods share one query format: an optional single orderBy criterion, plus conditions
 * that may only be combined with AND. Removing a group only sets its deleted flag, so a deleted
 * group still holds its name. For that reason create can revive such a group when forceMerge is
 * set, and update can rename it to a backup name, which getBackupName can suggest.
 */
package com.dorrinia.workspace.api.admin;

import com.google.common.base.Strings;
import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.UserGroup;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.directory.DirectoryGroup;
import com.dorrinia.workspace.directory.DirectoryServiceException;
import com.dorrinia.workspace.directory.DirectoryServiceManager;
import com.dorrinia.workspace.directory.DirectoryUserBase;
import com.dorrinia.workspace.directory.SynchronizedDS;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.NoopTranslator;
import com.dorrinia.workspace.validation.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGroupsHandler extends UserBaseHandler {

    @Inject
    public UserGroupsHandler(DirectoryServiceManager manager) {
        // Hands the directory service manager to the base handler. getDirectoryList and
        // activateGroups read it back as manager and treat a null from manager.get() as no
        // directory being configured.
        super(manager);
    }


    /**
     * Lists users and groups together as UserBase entries, each serialized with toAdminJSON plus a
     * "name" field. A query takes one of three shapes: a lone QUICKSEARCH condition, a list of
     * memberOfGroup conditions, or no conditions, which loads every UserBase. There is no paging,
     * so totalItems is simply the number of rows returned.
     */
    @APICall(method="Groups.getMembers")
    public JSONObject getMembers(JSONObject params) throws JSONException, WorkspaceServerException {
        JSONObject jo = new JSONObject();
        Session session = database.getSession();
        List<UserBase> members = new ArrayList<>();
        // Raw comparator built from the current user's settings. It stays null when no orderBy is
        // given, and then only the type sort at the end orders the result.
        Comparator comp = null;

        // get query argument
        JSONObject searchQuery = params.getJSONObject("query");
        if (searchQuery != null) {
            // get ordering
            JSONArray orderBy = searchQuery.optJSONArray("orderBy");
            if (orderBy != null) {
                // Exactly one ordering is accepted. An empty array is refused just like a longer
                // one, e.g. an orderBy of length 2 fails with "got 2".
                if (orderBy.length() != 1) {
                    throw new InvalidParametersException(String.format("orderBy: only one criterion is supported, got %d", orderBy.length()));
                }
                JSONObject orderSpec = orderBy.getJSONObject(0);
                String columnName = orderSpec.getString("columnName");
                int direction = orderSpec.getInt("direction");
                User currentUser = getCurrentUser();
                comp = currentUser.getComparator(columnName, direction, currentUser.getAdminLanguage());
            }

            // read search conditions
            JSONArray conditions = searchQuery.optJSONArray("conditions");
            if (conditions != null) {
                // construct complex search query
                int combining = searchQuery.getInt("combining");
                if (combining != SearchQuery.COMBINING_AND) { // AND is supported only
                    throw new InvalidParametersException(String.format("combining: only the AND value is supported, got %d", combining));
                }

                // QUICKSEARCH is recognised only as the sole condition. Mixed with other
                // conditions, its fieldName reaches the loop below and is rejected as unsupported.
                if (conditions.length() == 1 && "QUICKSEARCH".equals(conditions.getJSONObject(0).getString("fieldName"))) {
                    // quicksearch
                    JSONObject condition = conditions.getJSONObject(0);
                    int comparator = condition.getInt("comparator");
                    if (comparator != SearchQuery.COMPARATOR_LIKE) { // presently, only partial search is supported as comparator.
                        throw new InvalidParametersException(String.format("comparator: only the LIKE value is supported for QUICKSEARCH, got %d", comparator));
                    }

                    String value = condition.getString("value");
                    // An empty value adds nothing, so an empty quick search returns an empty list.
                    // Otherwise two case-insensitive substring queries run, users first and then
                    // groups. For example, "adm" matches both a user "sysadmin" and a group
                    // "Admins".
                    if (value.length() > 0) {
                        Criteria criteria = session.createCriteria(User.class);
                        criteria.add(Restrictions.ilike("userName", value, MatchMode.ANYWHERE));
                        members.addAll(criteria.list());
                        criteria = session.createCriteria(UserGroup.class);
                        criteria.add(Restrictions.ilike("groupName", value, MatchMode.ANYWHERE));
                        members.addAll(criteria.list());
                    }
                } else {
                    // perform search based on parameters
                    for (int i = 0; i < conditions.length(); i++) {
                        JSONObject condition = conditions.getJSONObject(i);
                        String name = condition.getString("fieldName");

                        // Each memberOfGroup condition appends the direct members of that group,
                        // and an unknown group id is skipped. The lists are concatenated into an
                        // ArrayList, so with two such conditions a member of both groups appears
                        // twice.
                        if ("memberOfGroup".equals(name)) {
                            UserGroup base = (UserGroup) session.get(UserGroup.class, condition.getLong("value"));
                            if (base != null) {
                                members.addAll(base.getMembers());
                            }
                        } else {
                            throw new InvalidParametersException(String.format("Unsupported search condition: %s", name));
                        }
                    }
                }
            } else {
                // With a query but no conditions, every UserBase row is loaded, users and groups
                // alike.
                Criteria criteria = session.createCriteria(UserBase.class);
                members.addAll(criteria.list());
            }
        }
        JSONArray arr = new JSONArray();
        // Collections.sort is stable, so sorting by the requested column first and by type second
        // keeps the column order inside each type block. Example: ordering by name descending
        // yields all entries of one type in descending name order, then those of the other type.
        if (comp != null) {
            Collections.sort(members, comp);
        }
        Collections.sort(members, getCurrentUser().getComparator("type", SearchQuery.DIRECTION_ASC, null));

        for (UserBase ub : members) {
            JSONObject joi = ub.toAdminJSON();
            joi.put("name", ub.getName());
            arr.put(joi);
        }
        jo.put("list", arr);
        jo.put("totalItems", arr.length());

        return jo;
    }

    
    /**
     * Returns a list of groups
     *
     * @return List of groups.
     */
    @APICall(method="Groups.get")
    public JSONObject get(JSONObject params) throws JSONException, WorkspaceServerException {
        Session session = database.getSession();

        Criteria query = session.createCriteria(UserGroup.class);
        // Keeps every group that has a domainName, plus every other group not named "Everyone". A
        // directory group named "Everyone" still passes, because the first branch of the OR holds
        // for it.
        query.add(Restrictions.or(Restrictions.isNotNull("domainName"), Restrictions.ne("groupName", "Everyone")));
        boolean groupsFromMemberOfGroup = false; // true, if the groups are a group's members, narrowed by the query
        
        // Unlike getMembers, the query is optional here. Without it, every group allowed by the
        // base restriction is returned in the order the criteria query yields them.
        JSONObject searchQuery = params.optJSONObject("query");
        List<UserGroup> groups = null;
        Comparator comp = null;
        
        if (searchQuery != null) {
            // get ordering
            JSONArray orderBy = searchQuery.optJSONArray("orderBy");
            if (orderBy != null) {
                if (orderBy.length() != 1) {
                    throw new InvalidParametersException(String.format("orderBy: only one criterion is supported, got %d", orderBy.length()));
                }
                JSONObject orderSpec = orderBy.getJSONObject(0);
                String columnName = orderSpec.getString("columnName");
                int direction = orderSpec.getInt("direction");
                User currentUser = getCurrentUser();
                comp = currentUser.getComparator(columnName, direction, currentUser.getAdminLanguage());
            }

            // read search conditions
            JSONArray conditions = searchQuery.optJSONArray("conditions");
            if (conditions != null) {
                // construct complex search query
                int combining = searchQuery.getInt("combining");
                if (combining != SearchQuery.COMBINING_AND) { // AND is supported only
                    throw new InvalidParametersException(String.format("combining: only the AND value is supported, got %d", combining));
                }

                for (int i = 0; i < conditions.length(); i++) {
                    JSONObject condition = conditions.getJSONObject(i);
                    String name = condition.getString("fieldName");
                    // The comparator field is read for every condition, so memberOfGroup
                    // conditions must carry it too, even though only QUICKSEARCH checks its value.
                    int comparator = condition.getInt("comparator");
                    if ("memberOfGroup".equals(name)) {
                        // The group's member groups are narrowed below to the groups that the
                        // criteria query returns. An unknown group id throws a NullPointerException
                        // at getMembers.
                        groupsFromMemberOfGroup = true;
                        UserGroup g = (UserGroup) session.get(UserGroup.class, condition.getLong("value"));
                        // Each memberOfGroup condition replaces groups, so with several of them
                        // only the last group's member groups survive. Users among the members are
                        // dropped by the instanceof test.
                        groups = new ArrayList<>();
                        for (UserBase ub : g.getMembers()) {
                            if (ub instanceof UserGroup) {
                                groups.add((UserGroup) ub);
                            }
                        }
                    } else if (name.equals("QUICKSEARCH")) {
                        if (comparator != SearchQuery.COMPARATOR_LIKE) { // presently, only partial search is supported as comparator.
                            throw new InvalidParametersException(String.format("comparator: only the LIKE value is supported for QUICKSEARCH, got %d", comparator));
                        }

                        String value = condition.getString("value");
                        // An empty value adds no restriction here, so every group is returned,
                        // whereas getMembers returns nothing for the same input. Because the
                        // restriction only joins the criteria, which run after the loop, condition
                        // order does not matter.
                        if (value.length() > 0) {
                            query.add(Restrictions.ilike("groupName", value, MatchMode.ANYWHERE));
                        }
                    } else {
                        throw new InvalidParametersException(String.format("Unsupported search condition: %s", name));
                    }
                }
            }
        }

        // The member groups are intersected with the criteria result, using UserGroup equality, so
        // the Everyone exclusion and any quick search apply to them too. Example: members "Sales"
        // and "Support" with quick search "sal" leave only "Sales".
        if (groupsFromMemberOfGroup) {
            groups.retainAll(query.list());
        } else {
            groups = query.list();
        }
        if (comp != null) {
            Collections.sort(groups, comp);
        }

        JSONObject jo = new JSONObject();
        JSONArray arr = new JSONArray();
        for (UserGroup g : groups) {
            arr.put(g.toAdminJSON());
        }
        jo.put("list", arr);
        jo.put("totalItems", arr.length());

        return jo;
    }
    

    /**
     * Creates a group from the "group" object, or revives a deleted group of the same name. Only
     * the first match from getByName is considered. A matching group that is not deleted is always
     * refused. A deleted one is refused with MERGE_REQUIRED until the call is repeated with
     * forceMerge true; it is then undeleted and overwritten with the given properties.
     */
    @APICall(method="Groups.create", adminRole = AdminRole.FULL_ADMIN)
    public JSONObject create(JSONObject params) throws JSONException, WorkspaceServerException {
        boolean forceMerge = params.optBoolean("forceMerge", false);

        JSONObject groupProperties = params.getJSONObject("group");
        String groupName = groupProperties.getString("groupName");
        // isNullOrEmpty only catches a missing or zero-length name, so a name made of spaces
        // passes here and is left to the Validator.
        if (Strings.isNullOrEmpty(groupName)) {
            throw new InvalidParametersException(String.format("%s field must not be empty", "groupName"));
        }
        
        String existingGroupName = null;
        List<UserGroup> existingGroups = UserGroup.getByName(groupName);
        
        boolean createNewGroup = existingGroups.isEmpty();
        UserGroup group;
        
        if (!createNewGroup) {
            // Group already exists: merge or reject.
            group = existingGroups.get(0);
            if (!group.isDeleted()) {
                throw new WorkspaceServerException(ErrorCode.ALREADY_EXISTS, NoopTranslator.ENGINE_TRANSLATE("Group with name %1 already exists.", "serverMessage"), groupName);
            }
            if (!forceMerge) {
                throw new CommonActionException(ErrorCode.MERGE_REQUIRED, String.format("%s:true field is required", "forceMerge"));
            }
            // The stored name is captured before fromJSON, so the merge log shows the revived
            // group's old name even if the properties rename it.
            existingGroupName = group.getGroupName();
            group.setDeleted(false);
            group.toLocalObject();
        } else {
            // new group to add
            group = new UserGroup();
        }
        
        // Properties are applied to the new or revived group before validation. A validation
        // failure therefore throws before UserGroup.create, so a new group is never passed to
        // create in an invalid state.
        group.fromJSON(groupProperties);
        
        Validator.validate(group);
        
        if (createNewGroup) {
            UserGroup.create(group);
        }
        if (createNewGroup) {
            LogService.configLog(String.format("group %s (id=%d) created: %s", group.getGroupName(), group.getId(), groupProperties));
        } else {
            LogService.configLog(String.format("group %s (id=%d) merged: %s", existingGroupName, group.getId(), groupProperties));
        }
        
        return new JSONObject().put("id", group.getId());
    }
    

    /**
     * Marks groups deleted for a batch of requests, each with a groupId and an optional
     * transferToId. The first pass checks the whole batch before any group is touched. Example:
     * [{groupId:5, transferToId:7}, {groupId:7}] fails, because 7 is both a transfer target and
     * being deleted.
     */
    @APICall(method="Groups.remove", adminRole = AdminRole.FULL_ADMIN)
    public void remove(JSONObject params) throws JSONException, WorkspaceServerException {
        Session session = database.getSession();
        JSONArray requests = params.getJSONArray("requests");
        Set<Long> groupsForDelete = new HashSet<>();
        Set<Long> userbasesForTransfer = new HashSet<>();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject req = requests.getJSONObject(i);
            groupsForDelete.add(req.getLong("groupId"));
            if (req.has("transferToId")) {
                userbasesForTransfer.add(req.getLong("transferToId"));
            }
        }
        for (long id : userbasesForTransfer) {
            if (groupsForDelete.contains(id)) {
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Cannot transfer rights to someone who is also being deleted.", "serverMessage"));
            }
        }

        for (int i = 0; i < requests.length(); i++) {
            JSONObject req = requests.getJSONObject(i);

            long groupId = req.getLong("groupId");
            UserGroup group = (UserGroup) session.get(UserGroup.class, groupId);
            // Unknown group ids are skipped without error, so a request naming a missing group
            // does nothing.
            if (group != null) {

                String transferMessage = "";
                // A transferToId of 0 or below means no transfer, and optLong returns -1 when the
                // key is absent. A present 0 was still collected into the check set above.
                long transferToUserId = req.optLong("transferToId", -1);
                if (transferToUserId > 0) {
                    // Transfer resource permissions to someone else
                    UserBase transferToUserBase = (UserBase) session.get(UserBase.class, transferToUserId);
                    if (transferToUserBase == null) {
                        throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY, NoopTranslator.ENGINE_TRANSLATE("User or group with id=%1 does not exist.", "serverMessage"), transferToUserId);
                    }
                    // Rights move to the target first, and only then is the group flagged deleted.
                    // The group object itself is kept; only its deleted flag changes.
                    group.transferRightsTo(transferToUserBase);
                    transferMessage = String.format(", rights transferred to %s", transferToUserBase.getPrincipalName());
                }
                // mark as deleted
                group.setDeleted(true);
                LogService.configLog(String.format("group %s (id=%d) removed%s", group.getGroupName(), group.getId(), transferMessage));
            }
        }
    }
    

    /**
     * Adds users and groups as group members.
     *
     * @param params
     * @throws JSONException
     * @throws WorkspaceServerException
     */
    @APICall(method="Groups.addMemberList", adminRole = AdminRole.FULL_ADMIN)
    public void addMemberList(JSONObject params) throws JSONException, WorkspaceServerException {
        Session session = database.getSession();

        long groupId = params.getLong("groupId");
        UserGroup userGroup = (UserGroup) session.get(UserGroup.class, groupId);
        if (userGroup == null) {
            throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY, NoopTranslator.ENGINE_TRANSLATE("Group with id=%1 does not exist.", "serverMessage"), groupId);
        }
        
        // get the "everyone" group and prepare set of user/group ids whose addition is not allowed.
        UserGroup everyoneGroup = UserGroup.getEveryoneGroup();
        // The Everyone group, as returned by getEveryoneGroup and compared with equals, can never
        // receive members.
        if (userGroup.equals(everyoneGroup)) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Cannot add members to group %1.", "serverMessage"), everyoneGroup.getName());
        }
        // Ids in memberOfAllIds, plus the Everyone group's id, are refused as new members; the
        // error calls them parent groups. This also means Everyone itself can never be added as a
        // member.
        Set<Long> memberOfAllIds = userGroup.getMemberOfAllIds();
        memberOfAllIds.add(everyoneGroup.getId());

        JSONArray list = params.getJSONArray("list");
        // Ids are handled in order and the first invalid one throws. Ids before it in the same
        // call have already been added to the member collection.
        for (int i = 0; i < list.length(); i++) {
            long id = list.getLong(i);
            // The self check compares raw ids before any lookup, e.g. groupId 12 with list [12]
            // fails without loading anything.
            if (id == groupId) {
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Cannot add a group to itself as a member.", "serverMessage"));
            }

            UserBase base = (UserBase) session.get(UserBase.class, id);
            if (base == null) {
                throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY, NoopTranslator.ENGINE_TRANSLATE("User or group with id=%1 does not exist.", "serverMessage"), id);
            }
            if (memberOfAllIds.contains(id)) {
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Cannot add parent group %1 as a member.", "serverMessage"), base.getFullName());
            }
            userGroup.getMembers().add(base);

            LogService.configLog(String.format("%s %s added to group %s", base.isUser() ? "user" : "group", base.getFullName(), userGroup.getName()));
        }
    }


    /**
     * Removes the listed users and groups from a group's direct members. Unlike addMemberList,
     * unknown ids are skipped silently. An existing UserBase is logged as removed even when it was
     * not a member, because the log line does not depend on what remove found.
     */
    @APICall(method="Groups.removeMemberList", adminRole = AdminRole.FULL_ADMIN)
    public void removeMemberList(JSONObject params) throws JSONException, WorkspaceServerException {
        Session session = database.getSession();

        long groupId = params.getLong("groupId");
        UserGroup userGroup = (UserGroup) session.get(UserGroup.class, groupId);
        if (userGroup == null) {
            throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY, NoopTranslator.ENGINE_TRANSLATE("Group with id=%1 does not exist.", "serverMessage"), groupId);
        }

        JSONArray list = params.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            UserBase base = (UserBase) session.get(UserBase.class, list.getLong(i));
            if (base != null) {
                userGroup.getMembers().remove(base);
                LogService.configLog(String.format("%s %s removed from group %s", base.isUser() ? "user" : "group", base.getFullName(), userGroup.getName()));
            }
        }

    }


    /**
     * Updates group's values based on JSON pattern.
     *
     * @param params JSONObject with pattern JSON to update group with
     * @throws JSONException
     * @throws WorkspaceServerException
     */
    @APICall(method="Groups.set", adminRole = AdminRole.FULL_ADMIN)
    public void update(JSONObject params) throws JSONException, WorkspaceServerException {
        JSONObject pattern = params.getJSONObject("pattern");
        long groupId = params.getLong("groupId");

        Session session = database.getSession();
        UserGroup userGroup = (UserGroup) session.get(UserGroup.class, groupId);
        if (userGroup == null) {
            throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY, NoopTranslator.ENGINE_TRANSLATE("Group with id=%1 does not exist.", "serverMessage"), groupId);
        }
        
        // groupName stays null when the pattern has no groupName key, which skips the whole
        // name-conflict branch below.
        String groupName = null;
        if (pattern.has("groupName")) {
            groupName = pattern.getString("groupName");
            if (Strings.isNullOrEmpty(groupName)) {
                throw new InvalidParametersException(String.format("%s field must not be empty", "groupName"));
            }
        }

        /* validate the changes on a clone first, then handle conflicting objects
         */
        UserGroup auxUserGroup = userGroup.clone();
        // The clone receives the pattern and is validated first, so an invalid pattern throws
        // before userGroup or any conflicting group has been changed.
        auxUserGroup.fromJSON(pattern);
        Validator.validate(auxUserGroup);
        
        String oldGroupName = userGroup.getGroupName();
        // Conflicts are checked only for a rename to a name that differs ignoring case. Changing
        // "Sales" to "SALES" skips the lookup and is applied directly.
        if (groupName != null && !oldGroupName.equalsIgnoreCase(groupName)) {
            List<UserGroup> existingUserGroups = UserGroup.getByName(groupName);
            if (!existingUserGroups.isEmpty()) {
                // existing group interferes
                UserGroup existingUserGroup = existingUserGroups.get(0);
                // A live group with the wanted name blocks the rename. A deleted one can be moved
                // out of the way, but only with a caller-supplied backupName, which getBackupName
                // can produce.
                if (!existingUserGroup.isDeleted()) {
                    throw new WorkspaceServerException(ErrorCode.ALREADY_EXISTS, NoopTranslator.ENGINE_TRANSLATE("Group with name %1 already exists.", "serverMessage"), groupName);
                }
                if (!params.has("backupName")) {
                    throw new WorkspaceServerException(ErrorCode.BACKUP_NAME_REQUIRED, String.format("%s field is required", "backupName"));
                }
                String backupName = params.getString("backupName");
                if (Strings.isNullOrEmpty(backupName)) {
                    throw new InvalidParametersException(String.format("%s field must not be empty", "backupName"));
                }
                // perform changes to a clone to validate it first
                auxUserGroup = existingUserGroup.clone();
                auxUserGroup.setGroupName(backupName);
                // Validation errors for the backup name are rethrown as InvalidParametersException
                // naming the interfering deleted group, so they are not mistaken for errors in the
                // pattern.
                try {
                    Validator.validate(auxUserGroup);
                } catch (WorkspaceServerException ex) {
                    throw new InvalidParametersException(String.format("New name for the interfering deleted group is invalid: %s.", ex.getMessage()));
                }

                // The backup name must be unused. This check and the validation above both run
                // before the rename, so either failure leaves the deleted group untouched.
                if (!UserGroup.getByName(backupName).isEmpty()) {
                    throw new WorkspaceServerException(ErrorCode.KEY_ALREADY_USED, NoopTranslator.ENGINE_TRANSLATE("Group with name %1 (possibly marked as deleted) already exists.", "serverMessage"), backupName);
                }
                String oldDeletedGroupName = existingUserGroup.getGroupName();
                // Renaming and flushing here writes the deleted group's new name to the database
                // before the live group takes over the name at the final fromJSON.
                existingUserGroup.setGroupName(backupName);
                
                // flush changes for the old object
                session.flush();
                
                LogService.configLog(String.format("group %s (id=%d) updated: %s", oldDeletedGroupName, existingUserGroup.getId(), new JSONObject().put("groupName", backupName)));
            }
        }

        // perform the intended change
        userGroup.fromJSON(pattern);
        // The log uses the name from before fromJSON, because the pattern may have changed it.
        LogService.configLog(String.format("group %s (id=%d) updated: %s", oldGroupName, userGroup.getId(), pattern));
    }
    

    /**
     * Gets list of available groups in directory service.
     *
     * @throws JSONException
     * @throws WorkspaceServerException
     */
    @APICall(method="Groups.getDirectoryList", adminRole = AdminRole.AUDITOR)
    public JSONObject getDirectoryList() throws JSONException, WorkspaceServerException {
        JSONObject rv = new JSONObject();

        // A missing directory service and any directory error leave through the same catch. They
        // become OPERATION_FAILED carrying the directory message and its parameters.
        try {
            SynchronizedDS dirServer = manager.get();
            if (dirServer == null) {
                throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("Directory service is not configured.", "serverMessage"));
            }
            List<DirectoryGroup> groupList = dirServer.listGroups();
            JSONArray listJSON = new JSONArray();
            for (DirectoryGroup group : groupList) {
                // Groups that fail validation are not dropped. They stay in the list marked
                // UNIMPORTABLE, with their description replaced by the explanation, so totalItems
                // counts importable and unimportable groups alike.
                try {
                    Validator.validate(group);
                } catch (WorkspaceServerException ex) {
                    group.setState(DirectoryUserBase.State.UNIMPORTABLE);
                    group.setDescription(NoopTranslator.ENGINE_TRANSLATE("Group violates restrictions required for import (e.g., too long description, …).", "serverMessage"));
                }
                listJSON.put(group.toJSON());
            }
            rv.put("list", listJSON);
            rv.put("totalItems", listJSON.length());
            return rv;
        } catch (DirectoryServiceException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, ex.getMessage(), ex, ex.getMessageParameters());
        }
    }


    /**
     * Activates directory groups, given by uuid, within the configured service's domain. Each uuid
     * either revives a deleted local group in place or imports it from the directory. Every
     * activated group is then synchronised with the directory server.
     */
    @APICall(method="Groups.activate", adminRole = AdminRole.FULL_ADMIN)
    public void activateGroups(JSONObject params) throws WorkspaceServerException, JSONException {
        SynchronizedDS dc = manager.get();

        if (dc == null) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Directory service is not configured.", "serverMessage"));
        }
        String domainName = dc.getDomainName();

        Session session = database.getSession();
        // Disabling the filter lets the criteria query also find deleted groups, which the revival
        // branch needs. The filter is not re-enabled in this method.
        session.disableFilter("notDeletedObjects");
        JSONArray uuidArray = params.getJSONArray("directoryUuids");
        List<UserGroup> groupsToSynch = new ArrayList<>();
        for (int i = 0; i < uuidArray.length(); i++) {
            Criteria query = session.createCriteria(UserGroup.class);
            query.add(Restrictions.eq("domainName", domainName));
            query.add(Restrictions.eq("directoryUuid", uuidArray.getString(i)));

            UserGroup group;
            // uniqueResult expects at most one group per domain and uuid; more than one match
            // makes Hibernate throw.
            group = (UserGroup) query.uniqueResult();

            // Only a deleted match is revived in place. Every other case, whether no group exists
            // or one exists and is not deleted, goes to importFromDirectory. A null result from
            // the import is skipped without logging.
            if (group != null && group.isDeleted()) {
                group.setDeleted(false);
                groupsToSynch.add(group);
                LogService.configLog(String.format("group %s activated", group.getName()));
            } else {
                group = UserGroup.importFromDirectory(uuidArray.getString(i), domainName);
                if (group != null) {
                    groupsToSynch.add(group);
                    LogService.configLog(String.format("group %s activated", group.getName()));
                }
            }
        }
        // Synchronisation starts only after every uuid has been handled, so a lookup or import
        // error stops the call before any sync. Any exception during sync is wrapped as
        // OPERATION_FAILED, and the remaining groups are not synced.
        try {
            for (UserGroup group : groupsToSynch) {
                dc.syncGroup(group);
            }
        } catch (Exception ex) {
            throw new WorkspaceServerException(
                ErrorCode.OPERATION_FAILED, 
                NoopTranslator.ENGINE_TRANSLATE("Synchronization with directory server failed", "serverMessage"),
                ex,
                new Object[0]
            );
        }
    }

    
    /**
     * Generates available backup name for an existing group.
     *
     * @param params
     * @throws JSONException
     * @throws WorkspaceServerException
     */
    @APICall(method="Groups.getBackupName", adminRole = AdminRole.FULL_ADMIN)
    public JSONObject getBackupName(JSONObject params) throws JSONException, WorkspaceServerException {
        String groupName = params.getString("originalName");
        /*
         * Truncate the name to at most 180 characters.
         */
        int prefixLength = Math.min(groupName.length(), 180);
        groupName = groupName.substring(0, prefixLength);
        
        Session session = database.getSession();
        session.disableFilter("notDeletedObjects"); // Include deleted groups as well
        // Candidates are all groups, deleted ones included, whose name starts with the truncated
        // prefix followed by a dash, compared ignoring case.
        List<UserGroup> matchingGroups = session.createCriteria(UserGroup.class)
                .add(Restrictions.like("groupName", String.format("%s-%%", groupName)).ignoreCase())
                .list();
        // The suffix starts at 1 and becomes one more than the largest numeric tail found.
        // Example: for "Sales", the names "Sales-1", "sales-3" and "Sales-old" give 4, because
        // "old" fails to parse; with no matches the result is "Sales-1". Tails such as "2-x", or
        // numbers too large for an int, are ignored the same way.
        int suffix = 1;
        for (UserGroup matchingGroup : matchingGroups) {
            try {
                suffix = Math.max(suffix, 1 + Integer.parseInt(matchingGroup.getGroupName().substring(prefixLength + 1))); // plus one is another dash
            } catch (NumberFormatException ex) {
                /* ignore nonnumber suffixes */
            }
        }
        return new JSONObject().put("backupName", String.format("%s-%d", groupName, suffix));
    }
    
}
