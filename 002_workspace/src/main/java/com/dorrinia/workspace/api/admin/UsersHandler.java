/*
 * Serves the admin API for user accounts: searching stored users, listing directory users for
 * import, creating, updating, activating from the directory, soft-deleting with optional rights
 * transfer, and reporting license counts and backup names. Handlers work on the Hibernate session
 * and current user obtained through UserBaseHandler, and the directory service through the
 * inherited manager. License limits are checked against LicenseTracker before or after the session
 * changes, depending on the call. Each of create, update, activate and remove ends by registering
 * a DerbyAuthenticatorSynch on the current transaction, so the Derby admin accounts are brought in
 * line with the changed users once the transaction completes.
 */
package com.dorrinia.workspace.api.admin;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.DerbyUserAuthenticator;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.UserGroup;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.directory.DirectoryService;
import com.dorrinia.workspace.directory.DirectoryServiceException;
import com.dorrinia.workspace.directory.DirectoryServiceManager;
import com.dorrinia.workspace.directory.DirectoryUser;
import com.dorrinia.workspace.directory.DirectoryUserBase;
import com.dorrinia.workspace.directory.SynchronizedDS;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.licensing.LicenseTracker;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.NoopTranslator;
import com.dorrinia.workspace.utils.AfterCompletionSync;
import com.dorrinia.workspace.validation.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The directory service manager is handed to UserBaseHandler, and the handlers below use it as the
 * inherited manager field.
 */
public class UsersHandler extends UserBaseHandler {
    
    /**
     * Supplies the license figures: the current and maximum user counts, and the licensed user
     * count, where zero is read as unlimited.
     */
    private final LicenseHolder licenseHolder;
    /**
     * Enforces user limits: checkNewUserLimit in create, and checkStoredUserLimit followed by
     * checkUserLimit in activate.
     */
    private final LicenseTracker licenseTracker;
    
    /**
     * Built by Guice injection. The three collaborators are fixed for the handler's lifetime.
     */
    @Inject
    public UsersHandler(DirectoryServiceManager manager, LicenseHolder licenseHolder, LicenseTracker licenseTracker) {
        super(manager);
        this.licenseHolder = licenseHolder;
        this.licenseTracker = licenseTracker;
    }
    
    /**
     * The params argument is ignored. Both numbers come straight from the license holder, with no
     * database query.
     */
    @APICall(method = "Users.getAccountInfo")
    public JSONObject getAccountInfo(JSONObject params) throws JSONException {
        return new JSONObject()
                .put("usersCount", licenseHolder.getCurrentUsersCount())
                .put("usersLimit", licenseHolder.getMaxUsers());
    }
    
    /**
     * Builds one Criteria query from the optional domain and the search conditions. A
     * memberOfGroup match intersects the query result with that group's members, and any ordering
     * is applied in memory after the fetch. There is no paging, so totalItems is simply the size
     * of the returned list.
     */
    @APICall(method = "Users.get")
    public JSONObject get(JSONObject params) throws JSONException, WorkspaceServerException {
        Session session = database.getSession();
        String domainName = params.optString("domainName", null);
        JSONObject searchQuery = params.optJSONObject("query");
        Criteria query = session.createCriteria(User.class);
        List<User> userList = new ArrayList<>();
        boolean groupMembersListed = false;
        if (domainName != null) {
            final Criterion domainRestriction;
            // The pseudo-domain "local" selects users whose domainName is null, so it never
            // matches a directory domain literally named "local".
            if (domainName.equals("local")) {
                domainRestriction = Restrictions.isNull("domainName");
            } else {
                domainRestriction = Restrictions.eq("domainName", domainName);
            }
            query.add(domainRestriction);
        }
        
        Comparator comp = null;
        if (searchQuery != null) {
            JSONArray orderBy = searchQuery.optJSONArray("orderBy");
            if (orderBy != null) {
                // Exactly one ordering entry is accepted. An empty orderBy array is rejected too,
                // because its length of 0 is not 1.
                if (orderBy.length() != 1) {
                    throw new InvalidParametersException(String.format("orderBy: only one criterion is supported, got %d", orderBy.length()));
                }

                JSONObject orderSpec = orderBy.getJSONObject(0);
                String columnName = orderSpec.getString("columnName");
                int direction = orderSpec.getInt("direction");
                User currentUser = getCurrentUser();
                // The comparator comes from the requesting admin's User and is given that admin's
                // language. It is applied by Collections.sort below, never in SQL.
                comp = currentUser.getComparator(columnName, direction, currentUser.getAdminLanguage());
            }
            
            JSONArray conditions = searchQuery.optJSONArray("conditions");
            if (conditions != null) {
                // combining is required whenever conditions are present. getInt throws
                // JSONException if it is missing, before any condition is read.
                int combining = searchQuery.getInt("combining");
                if (combining != SearchQuery.COMBINING_AND) {
                    throw new InvalidParametersException(String.format("combining: only the AND value is supported, got %d", combining));
                }

                for (int i = 0; i < conditions.length(); i++) {
                    JSONObject condition = conditions.getJSONObject(i);
                    String name = condition.getString("fieldName");
                    int comparator = condition.getInt("comparator");
                    if (name.equals("QUICKSEARCH")) {
                        if (comparator != SearchQuery.COMPARATOR_LIKE) {
                            throw new InvalidParametersException(
                                    String.format("comparator: only the LIKE value is supported for QUICKSEARCH, got %d", comparator));
                        }
                        String value = condition.getString("value");
                        // An empty quick-search string adds no restriction at all. A value such as
                        // "ann" matches any user whose userName or fullName contains "ann",
                        // case-insensitively, because ilike is used with MatchMode.ANYWHERE.
                        if (value.length() > 0) {
                            query.add(Restrictions.or(
                                    Restrictions.ilike("userName", value, MatchMode.ANYWHERE),
                                    Restrictions.ilike("fullName", value, MatchMode.ANYWHERE)
                            ));
                        }

                    } else if (name.equals("enabled")) {
                        if (comparator != SearchQuery.COMPARATOR_EQ) {
                            throw new InvalidParametersException(
                                    String.format("comparator: only the EQ value is supported for 'enabled', got %d", comparator));
                        }
                        boolean value = condition.getBoolean("value");
                        query.add(Restrictions.eq("enabled", value));
                    } else if ("memberOfGroup".equals(name)) {
                        if (comparator != SearchQuery.COMPARATOR_EQ) { // currently only EQ is supported
                            throw new InvalidParametersException(
                                    String.format("comparator: only the EQ value is supported for 'memberOfGroup', got %d", comparator));
                        }

                        // If no group has this id, the condition is dropped and groupMembersListed
                        // stays false. With several memberOfGroup conditions, each found group
                        // replaces userList, so the last one found is the one used.
                        UserGroup group = 
                                (UserGroup) session.get(UserGroup.class, condition.getLong("value"));
                        if (group != null) {
                            groupMembersListed = true;
                            userList = new ArrayList<>(group.getMemberUsers());
                        }
                    } else {
                        throw new InvalidParametersException(String.format("Unsupported search condition: %s", name));
                    }
                }
            }
        }
        
        // When a memberOfGroup condition matched a group, the group members are narrowed to the
        // users that the criteria query returns.
        if (groupMembersListed) {
            // retainAll keeps the group members that also appear in the criteria result, comparing
            // with User.equals. The domain and other conditions therefore still apply to group
            // listings.
            userList.retainAll(query.list());
        } else {
            userList = query.list();
        }
        if (comp != null) {
            // The raw Comparator sorts the already filtered list in place. Without an orderBy
            // entry, the order is whatever the query or the group's member collection gives.
            Collections.sort(userList, comp);
        }
        
        JSONArray listJSON = new JSONArray();
        for (User u: userList) {
            listJSON.put(u.toAdminJSON());
        }
        JSONObject rv = new JSONObject();
        rv.put("list", listJSON);
        rv.put("totalItems", listJSON.length());
        return rv;
    }
    
    /**
     * Open to AUDITOR admins. Every directory user is returned, including those that can't be
     * imported, which are marked UNIMPORTABLE with a reason rather than left out.
     */
    @APICall(method = "Users.getDirectoryList", adminRole = AdminRole.AUDITOR)
    public JSONObject getDirectoryList() throws JSONException, WorkspaceServerException {
        JSONObject rv = new JSONObject();
        try {
            DirectoryService dirServer = manager.get();

            // An unconfigured directory is signalled as a DirectoryServiceException, so the catch
            // at the end wraps it the same way as a real directory failure.
            if (dirServer == null) {
                throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("Directory service is not configured.", "serverMessage"));
            }
        
            List<DirectoryUser> userList = dirServer.listUsers();
            
            JSONArray listJSON = new JSONArray();
            User currentUser = getCurrentUser();

            for (DirectoryUser u: userList) {
                try {
                    // A validation failure marks the entry and moves on, so one bad directory user
                    // does not abort the listing.
                    Validator.validate(u);
                } catch(WorkspaceServerException ex) {
                    u.setState(DirectoryUserBase.State.UNIMPORTABLE);
                    u.setDescription(NoopTranslator.ENGINE_TRANSLATE("User violates restrictions required for import (e.g., special or national characters in user name).", "serverMessage"));
                }
                // The requesting admin's own account is compared case-insensitively. When both
                // checks fail, this description overwrites the validation one.
                if (currentUser.getUserName().equalsIgnoreCase(u.getUserName())) {
                    u.setState(DirectoryUserBase.State.UNIMPORTABLE);
                    u.setDescription(NoopTranslator.ENGINE_TRANSLATE("You cannot modify your own account by the directory service import.", "serverMessage"));
                }
                listJSON.put(u.toJSON());
            }
            rv.put("list", listJSON);
            rv.put("totalItems", listJSON.length());
            return rv;
        } catch (DirectoryServiceException ex) {
            // The directory message and its parameters are kept, with the error code changed to
            // OPERATION_FAILED.
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, ex.getMessage(), ex, ex.getMessageParameters());
        }
    }
    
    /**
     * Requires userName, fullName and password to be non-empty; getString throws JSONException if
     * a key is absent. A name held by a deleted, non-guest user is revived only with
     * forceMerge=true, otherwise MERGE_REQUIRED is thrown. An active or guest holder of the name
     * gives ALREADY_EXISTS.
     */
    @APICall(method = "Users.create", adminRole = AdminRole.FULL_ADMIN)
    public JSONObject create(JSONObject params) throws JSONException, WorkspaceServerException {
        boolean forceMerge = params.optBoolean("forceMerge", false);
        JSONObject userProperties = params.getJSONObject("userProperties");
        String userName = userProperties.getString("userName");
        if (Strings.isNullOrEmpty(userName)) {
            throw new InvalidParametersException(String.format("%s field must not be empty", "userName"));
        }
        if (Strings.isNullOrEmpty(userProperties.getString("fullName"))) {
            throw new InvalidParametersException(String.format("%s field must not be empty", "fullName"));
        }
        if (Strings.isNullOrEmpty(userProperties.getString("password"))) {
            throw new InvalidParametersException(String.format("%s field must not be empty", "password"));
        }
        // The new-user limit is checked before the name lookup, so it applies to merges as well as
        // to brand-new users.
        licenseTracker.checkNewUserLimit();
        final String existingUserName;
        List<User> existingUsers = User.getByName(userName);
        final boolean createNewUser = existingUsers.isEmpty();
        final User user;
        if (!createNewUser) {
            // Only the first user returned for the name is examined.
            user = existingUsers.get(0);
            if (user.isDeleted() && !user.isExternalGuestUser()) {
                if (forceMerge) {
                    existingUserName = user.getUserName();
                    user.setDeleted(false);
                    // The revived user is undeleted and toLocalObject is called on it before the
                    // request properties overwrite its fields at fromJSON below.
                    user.toLocalObject();
                } else {
                    throw new CommonActionException(ErrorCode.MERGE_REQUIRED, 
                        String.format("%s:true field is required", "forceMerge"));
                }
            } else {
                throw new WorkspaceServerException(ErrorCode.ALREADY_EXISTS, 
                    NoopTranslator.ENGINE_TRANSLATE("User with name %1 already exists.", "serverMessage"), 
                    userName);
            }
        } else {
            user = new User();
            existingUserName = null;
        }
        // Properties are applied and validated for both the new and the merged user. A validation
        // failure throws before User.create is reached.
        user.fromJSON(userProperties);
        Validator.validate(user);
        // User.create and the default favorites are used for new users only. The merged user came
        // from User.getByName and is not passed to User.create.
        if (createNewUser) {
            User.create(user);
            user.addDefaultFavorites();
        }
        // The password is masked in the request JSON only after fromJSON has copied the real
        // value, so the log line never contains it.
        userProperties.put("password", "*****");
        if (createNewUser) {
            LogService.configLog(String.format("user %s (id=%d) created: %s", 
                    user.getUserName(), user.getId(),  userProperties));
        } else {
            LogService.configLog(String.format("user %s (id=%d) merged: %s", 
                    existingUserName, user.getId(), userProperties));
        }
        // Runs after the transaction completes, adding or removing the Derby admin entry according
        // to the saved user's state.
        new DerbyAuthenticatorSynch(Arrays.asList(user)).registerOnCurrentTransaction();
        return new JSONObject().put("id", user.getId());
    }
    
    /**
     * Every property is optional, but any present name, fullName or password must be non-empty.
     * Admins can't change their own adminRole or enabled flag. A rename onto a deleted user's name
     * first moves that user to the caller's backupName. Any other user holding the name gives
     * ALREADY_EXISTS.
     */
    @APICall(method = "Users.update", adminRole = AdminRole.FULL_ADMIN)
    public void update(JSONObject params) throws JSONException, WorkspaceServerException {
        JSONObject userProperties = params.getJSONObject("userProperties");
        long userId = userProperties.getLong("id");
        Session session = database.getSession();
        User user = (User) session.get(User.class, userId);
        if (user == null) {
            throw new WorkspaceServerException(ErrorCode.USER_NOT_FOUND, 
                    NoopTranslator.ENGINE_TRANSLATE("User with id=%1 does not exist.", "serverMessage"),
                    userId);
        }
        // External guest users are rejected with the same USER_NOT_FOUND code used for a missing
        // id.
        if (user.isExternalGuestUser()) {
            throw new WorkspaceServerException(ErrorCode.USER_NOT_FOUND, "Cannot update external guest user");
        }
        
        String userName = null;
        if (userProperties.has("userName")) {
            userName = userProperties.getString("userName");
            if (Strings.isNullOrEmpty(userName)) {
                throw new InvalidParametersException(String.format("%s field must not be empty", "userName"));
            }
            // The lower-cased name is used for the rename checks below. fromJSON later applies the
            // name exactly as it appears in userProperties.
            userName = userName.toLowerCase();
        }
        if (userProperties.has("fullName") && Strings.isNullOrEmpty(userProperties.getString("fullName"))) {
            throw new InvalidParametersException(String.format("%s field must not be empty", "fullName"));
        }
        if (userProperties.has("password") && Strings.isNullOrEmpty(userProperties.getString("password"))) {
            throw new InvalidParametersException(String.format("%s field must not be empty", "password"));
        }
        // The mere presence of the key is refused for one's own account, even if the value matches
        // the current setting.
        if (userProperties.has("adminRole") && getCurrentUser().equals(user)) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                    NoopTranslator.ENGINE_TRANSLATE("Cannot change user's own admin rights", "serverMessage"));
        }
        if (userProperties.has("enabled") && getCurrentUser().equals(user)) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                    NoopTranslator.ENGINE_TRANSLATE("Cannot change user's own enabled status", "serverMessage"));
        }
        // The changes are validated on a clone first, so an invalid request throws before they are
        // applied to the loaded user at fromJSON below.
        User auxUser = user.clone();
        auxUser.fromJSON(userProperties);
        Validator.validate(auxUser);
               
        String oldUserName = user.getUserName();
        // The conflict check is skipped when only the case changes. For example, renaming "Alice"
        // to "alice" goes straight to fromJSON.
        if (userName != null && !oldUserName.equalsIgnoreCase(userName)) {
            List<User> existingUsers = User.getByName(userName);
            if (!existingUsers.isEmpty()) {
                User existingUser = existingUsers.get(0);
                // A deleted user blocking the name must be renamed out of the way.
                // BACKUP_NAME_REQUIRED tells the caller that a backupName parameter is needed for
                // this request.
                if (existingUser.isDeleted()) {
                    if (!params.has("backupName")) {
                        throw new WorkspaceServerException(ErrorCode.BACKUP_NAME_REQUIRED, 
                                String.format("%s field is required", "backupName"));
                    }
                    String backupName = params.getString("backupName");
                    if (Strings.isNullOrEmpty(backupName)) {
                        throw new InvalidParametersException(String.format("%s field must not be empty", "backupName"));
                    }
                    backupName = backupName.toLowerCase();
                    // The deleted user's clone is given the backup name purely to validate that
                    // name. Any failure is reported as an invalid parameter naming the deleted
                    // user.
                    auxUser = existingUser.clone();
                    auxUser.setUserName(backupName);
                    try {
                        Validator.validate(auxUser);
                    } catch (WorkspaceServerException ex) {
                        throw new InvalidParametersException(String.format("New name for the interfering deleted user is invalid: %s.", ex.getMessage()));
                    }
                    // The backup name itself must be unused, otherwise KEY_ALREADY_USED is thrown
                    // before anything is renamed.
                    if (!User.getByName(backupName).isEmpty()) {
                        throw new WorkspaceServerException(ErrorCode.KEY_ALREADY_USED,
                                NoopTranslator.ENGINE_TRANSLATE("User with name %1 (possibly marked as deleted) already exists.", "serverMessage"), 
                                backupName);
                    }
                    String oldDeletedUserName = existingUser.getUserName();
                    existingUser.setUserName(backupName);
                    // The flush writes the deleted user's new name to the database before the
                    // active user takes over the old name in fromJSON below.
                    session.flush();
                    LogService.configLog(String.format("user %s (id=%d) updated: %s", 
                            oldDeletedUserName, existingUser.getId(), new JSONObject().put("userName", backupName)));
                        
                } else {
                    throw new WorkspaceServerException(ErrorCode.ALREADY_EXISTS,
                            NoopTranslator.ENGINE_TRANSLATE("User with name %1 already exists.", "serverMessage"),
                            userName);
                }
            }
        }
        
        // Applied to the loaded user only after every check above has passed.
        user.fromJSON(userProperties);
        if (userProperties.has("password")) {
            userProperties.put("password", "*****");
        }
        LogService.configLog(String.format("user %s (id=%d) updated: %s", 
                oldUserName, user.getId(), userProperties));
        new DerbyAuthenticatorSynch(Arrays.asList(user)).registerOnCurrentTransaction();
    }
    
    /**
     * Looks up each given directory UUID within the configured domain. Deleted matches are
     * undeleted, and missing or active ones are imported from the directory; external guest users
     * are skipped. The license limit is checked once after the loop, and every collected user is
     * then synced with the directory.
     */
    @APICall(method = "Users.activate", adminRole = AdminRole.FULL_ADMIN)
    public void activate(JSONObject params) throws JSONException, WorkspaceServerException {
        SynchronizedDS dc = manager.get();
        if (dc == null) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, 
                NoopTranslator.ENGINE_TRANSLATE("Directory service is not configured.", "serverMessage"));
        }
        String domainName = dc.getDomainName();
        Session session = database.getSession();
        // Returns the stored active count that the limit check after the loop adds newUsers to.
        // For example, with 10 active users and three UUIDs (one deleted, one unknown, one
        // active), newUsers ends at 2 and checkUserLimit receives 12.
        long activeUsersCount = licenseTracker.checkStoredUserLimit();
        // With the filter disabled, the lookup below also finds deleted users, which the second
        // branch needs to reactivate them.
        session.disableFilter("notDeletedObjects");
        List<User> usersToSynch = new ArrayList<>();
        int newUsers = 0;
        JSONArray uuidArray = params.getJSONArray("directoryUuids");
        for (int i = 0; i < uuidArray.length(); i++) {
            Criteria query = session.createCriteria(User.class); 
            query.add(Restrictions.eq("domainName", domainName));
            query.add(Restrictions.eq("directoryUuid", uuidArray.getString(i)));
            // uniqueResult expects at most one user per domain and UUID, and Hibernate throws if
            // more than one row matches.
            User user = (User) query.uniqueResult();
            if (user != null && user.isExternalGuestUser()) {
                LogService.directoryDebugLogger().debug("Skip syncing external guest user");
            } else if (user != null && user.isDeleted()) {
                user.setDeleted(false);
                usersToSynch.add(user);
                LogService.configLog(String.format("user %s (id=%d) activated", user.getUserName(), user.getId()));
                ++newUsers;
            } else {
                // Only unknown UUIDs count as new here. An existing active user is imported again
                // without raising newUsers.
                if (user == null) {
                    ++newUsers;
                }
                // If the import returns null, the user is neither synced nor logged, but an
                // unknown UUID has already been counted in newUsers.
                user = User.importFromDirectory(uuidArray.getString(i), domainName);
                if (user != null) {
                    usersToSynch.add(user);
                    LogService.configLog(String.format("user %s (id=%d) activated", 
                            user.getUserName(), user.getId()));
                }
            }
        }
        // Runs after the session has been changed, so the check sees the final number of users
        // this request activates.
        licenseTracker.checkUserLimit(activeUsersCount + newUsers);
        try {
            for (User user : usersToSynch) {
                // Any exception from the directory sync, on any user, is wrapped as one
                // OPERATION_FAILED error.
                dc.syncUser(user);
            }
        } catch (Exception ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, 
                    NoopTranslator.ENGINE_TRANSLATE("Synchronization with directory server failed", "serverMessage"), ex);
        }
        new DerbyAuthenticatorSynch(usersToSynch).registerOnCurrentTransaction();
    }

    
    /**
     * Works in two passes. The first collects all user and transfer-target ids and rejects a
     * transfer to someone also being removed. The second soft-deletes each existing user,
     * optionally transferring their rights first.
     */
    @APICall(method = "Users.remove", adminRole = AdminRole.FULL_ADMIN)
    public void remove(JSONObject params) throws JSONException, WorkspaceServerException {
        Session session = database.getSession();
        
        JSONArray requests = params.getJSONArray("requests");
        Set<Long> usersForDelete = new HashSet<>();
        Set<Long> userbasesForTransfer = new HashSet<>();
        for (int i = 0; i < requests.length(); i ++ ) {
            JSONObject req = requests.getJSONObject(i);
            usersForDelete.add(req.getLong("userId"));
            if (req.has("transferToId")) {
                userbasesForTransfer.add(req.getLong("transferToId"));
            }
        }
        // For example, requests {userId 5, transferToId 7} and {userId 7} are rejected before any
        // user is touched.
        for (long id : usersForDelete) {
            if (userbasesForTransfer.contains(id)) {
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, 
                    NoopTranslator.ENGINE_TRANSLATE(
                        "Cannot transfer rights to someone who is also being deleted.", 
                        "serverMessage"));
            }
        }

        final List<User> deletedUsers = new ArrayList<>();
        for (int i = 0; i < requests.length(); i ++ ) {
            JSONObject req = requests.getJSONObject(i);
            long userId = req.getLong("userId");
            User user = (User) session.get(User.class, userId);
            // Ids with no user are skipped silently.
            if (user != null) {
                // This check is made inside the loop, so users earlier in the request have already
                // been marked deleted in the session when it throws.
                if (getCurrentUser().equals(user)) {
                    throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, 
                            NoopTranslator.ENGINE_TRANSLATE("You cannot delete your own user account.", "serverMessage"));
                }
                String transferMessage = "";
                // A missing transferToId defaults to -1. Any value of zero or below means no
                // transfer.
                long transferToUserId = req.optLong("transferToId", -1);
                if (transferToUserId > 0) {
                    // The target may be any UserBase, a user or a group, found by id.
                    UserBase transferToUserBase = 
                            (UserBase) session.get(UserBase.class, transferToUserId);
                    if (transferToUserBase == null) {
                        throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                                NoopTranslator.ENGINE_TRANSLATE("User or group with id=%1 does not exist.", "serverMessage"),
                                transferToUserId);
                    }
                    user.transferRightsTo(transferToUserBase);
                    transferMessage = String.format(", rights transferred to %s", transferToUserBase.getPrincipalName());
                }
                user.setDeleted(true);
                deletedUsers.add(user);
                LogService.configLog(String.format("user %s (id=%d) removed%s", 
                        user.getUserName(), user.getId(), transferMessage));
            } 
        }

        // Every removed user is deleted, so the sync removes each one's Derby admin entry.
        new DerbyAuthenticatorSynch(deletedUsers).registerOnCurrentTransaction();
    }
    
    /**
     * Counts the User rows the session query returns. A license count of 0 is reported as
     * unlimited, with no limit fields. Otherwise allowedUsers is limit − existing + 1: for
     * example, a limit of 50 with 48 existing users gives 3.
     */
    @APICall(method = "Users.getCountInfo", adminRole = AdminRole.AUDITOR)
    public JSONObject getLicenseInfo() throws JSONException, WorkspaceServerException {
        Session session = database.getSession();
        Criteria query = session.createCriteria(User.class);
        query.setProjection(Projections.rowCount());
        Long existingCount = (Long)query.uniqueResult();
        Long licenseCount = (long)licenseHolder.getLicenseUserCount();
        boolean isUnlimited = (licenseCount == 0);
        JSONObject allowedUsers = new JSONObject();
        allowedUsers.put("isUnlimited", isUnlimited);
        if (!isUnlimited) {
            allowedUsers.put("limit", licenseCount);
            allowedUsers.put("allowedUsers", licenseCount - existingCount + 1);
        }
        return new JSONObject().put("countInfo",
                new JSONObject()
                    .put("currentUsers", existingCount)
                    .put("allowedUsers", allowedUsers));
    }
    
    /**
     * Backup name is the original name (cut to at most 180 characters), a dash and
     * a numeric suffix one higher than any suffix already used with that prefix.
     */
    @APICall(method = "Users.getBackupName", adminRole = AdminRole.FULL_ADMIN)
    public JSONObject getBackupName(JSONObject params) throws JSONException, WorkspaceServerException {
        String userName = params.getString("originalName");
        // Names longer than 180 characters are cut, and the cut prefix is used both for the search
        // and in the result.
        int prefixLength = Math.min(userName.length(), 180);
        userName = userName.substring(0, prefixLength);
        Session session = database.getSession();
        // Deleted users are included, so the suffixes they use are not handed out again.
        session.disableFilter("notDeletedObjects");
        List<User> matchingUsers = session.createCriteria(User.class)
                .add(Restrictions.like("userName", String.format("%s-%%", userName)).ignoreCase())
                .list();
        int suffix = 1;
        for (User matchingUser : matchingUsers) {
            try {
                // The substring skips the prefix and the dash. For example, existing "john-1" and
                // "john-4" make the suffix 5, names like "john-old" are ignored, and with no
                // matches the result is "john-1".
                suffix = Math.max(suffix, Integer.parseInt(matchingUser.getUserName().substring(prefixLength + 1)) + 1);
            } catch (NumberFormatException ex) {
                // ignore user names with unexpected format
            }
        }
        return new JSONObject().put("backupName", String.format("%s-%d", userName, suffix));
    }
    
    /**
     * Holds the users one handler call affected and adjusts the Derby admin accounts for them in
     * process, which receives a Session. It keeps the given list itself, not a copy.
     */
    private static class DerbyAuthenticatorSynch extends AfterCompletionSync {
        private List<User> usersToSynchronize;

        public DerbyAuthenticatorSynch(List<User> usersToSynchronize) {
            this.usersToSynchronize = usersToSynchronize;
        }
        
        @Override
        protected void process(Session session) throws Exception {
            for (User user : usersToSynchronize) {
                // A user is removed if any one condition holds, so an enabled AUDITOR admin is
                // removed as well. Only enabled, undeleted FULL_ADMIN users are added, with their
                // domain and password.
                if (user.isDeleted() || !user.isEnabled() || user.getAdminRoleEnum() != AdminRole.FULL_ADMIN) {
                    DerbyUserAuthenticator.removeAdminUser(user.getUserName());
                } else {
                    DerbyUserAuthenticator.addAdminUser(user.getUserName(), user.getDomainName(), user.getPassword());
                }
            }
        }
        
    }
}
