/*
 * Serves the user-related API calls. These are: completing a user's default favorites and
 * settings, returning the current user's profile with request-derived settings and storage info,
 * looking up one user or a filtered or group-based user list, changing the password, and switching
 * content-manager mode. The injected FreeSpaceCounter supplies storage figures to two of the
 * calls, and LicenseHolder supplies the account status reported in a tenant context. Two values
 * are kept in the HTTP session rather than on the user: the detected timezone, refreshed on each
 * User.get, and the content-manager mode flag.
 */
package com.dorrinia.workspace.api.client;

import com.google.inject.Inject;
import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.DateHelper;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.PasswordChecker;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.UserGroup;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.filestore.counter.FreeSpaceCounter;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User API.
 *
 */
public class UserHandler extends APIHandler {

    /**
     * Source of the storage info returned by both User.get and User.getStorageInfo.
     */
    private final FreeSpaceCounter freeSpaceCounter;
    /**
     * Used only for the account status reported when the current user belongs to a tenant.
     */
    private final LicenseHolder license;

    /**
     * Initializes the handler.
     *
     * @param freeSpaceCounter the storage info provider
     * @param license the license holder
     */
    @Inject
    public UserHandler(final FreeSpaceCounter freeSpaceCounter, final LicenseHolder license) {
        this.freeSpaceCounter = freeSpaceCounter;
        this.license = license;
    }

    /**
     * Ensures that user has default favorites and default settings.
     *
     * @param params parameters
     */
    @APICall(method = "User.init")
    public void addDefaultFavorites(final JSONObject params) throws WorkspaceServerException, JSONException {
        getCurrentUser().addDefaultFavorites();
        JSONObject userSettings = getCurrentUser().getSettingsJSON();
        // Combines the default settings with the user's existing settings through
        // JSONUtils.mergeJson, so a user who already has settings keeps an object that also
        // carries the defaults.
        JSONUtils.mergeJson(userSettings, User.Settings.defaultSettings);
        // Settings are stored as a serialized string, so the merged object must be written back
        // explicitly.
        getCurrentUser().setSettings(userSettings.toString());
    }

    /**
     * Returns information about the current user.
     *
     * @param params parameters
     * @return  user
     * @throws WorkspaceServerException if the user is not found
     */
    @APICall(method = "User.get", externalShare = true)
    public JSONObject getUserMethod(final JSONObject params) throws WorkspaceServerException, JSONException {

        User user = getCurrentUser();
        if (user == null) {
            throw new WorkspaceServerException(ErrorCode.USER_NOT_FOUND);
        }

        final JSONObject userJSON = user.toJSON();

        // if in the context of the multitenancy, put tenant ID
        Tenant tenant = context.getTenantOfCurrentUser();
        // Tenant ID and account status are added only in a multitenancy context; otherwise the
        // user JSON has neither key.
        if (!Tenant.isNull(tenant)) {
            userJSON.put("tenantId", tenant.getURLName());
            userJSON.put("tenantStatus", license.getAccountStatus().toString());
        }

        // This method never calls setSettings, so every value added to this object below goes out
        // in the response and is not saved on the user.
        JSONObject settings = user.getSettingsJSON();

        // accepted languages (from browser)
        Enumeration languageList = apiChannel.getRequest().getLocales();
        // The servlet request lists the client's Accept-Language locales in order of preference.
        // Collections.list turns the Enumeration into a list that JSONArray can take.
        settings.put("acceptedLanguageList", new JSONArray(Collections.list(languageList)));
        settings.put("supportedLanguageList", HttpUtils.getSupportedLanguagesJSON(ApplicationType.CLIENT));
        settings.put("allowPasswordChange", user.canChangePassword());
        settings.put("isContentAdmin", user.isEffectiveContentAdmin());
        // Any admin role other than NONE counts as admin here.
        settings.put("isAdmin", user.getAdminRoleEnum() != AdminRole.NONE);

        final String dorrinia_web_EmailRegExp =
                "^[-a-zA-Z0-9_!=\\+&'\\?\\^\\{\\}~]+(\\.[-a-zA-Z0-9_!=\\+&'\\?\\^\\{\\}~]+)*@[-a-zA-Z0-9_]+(\\.[-a-zA-Z0-9_]+)*$";
        // substring drops the first and last characters, the ^ and $ anchors, so the client gets
        // only the pattern body; "^abc$" would become "abc".
        settings.put("dorrinia_web_EmailRegExp", dorrinia_web_EmailRegExp.substring(1, dorrinia_web_EmailRegExp.length() - 1));

        // detected timezone from browser or server
        settings.put("detectedTimezone", detectTimeZone(params.optJSONObject("timezoneOffsetData")));

        // user time zone with current offset (including DST changes)
        TimeZone userTimezone = user.getTimeZone();
        // Without a user timezone, the stored settings keep no currentOffset at all.
        if (userTimezone != null) {
            // Unlike the raw offset kept by Settings.set, getOffset at the current instant
            // includes daylight saving; a zone with raw offset 60 reports 120 while DST applies.
            // getJSONObject throws JSONException if the settings hold no "timezone" object.
            settings.getJSONObject("timezone").put("currentOffset", (userTimezone.getOffset(System.currentTimeMillis()) / 1000 / 60));
        }

        userJSON.put("settings", settings);

        JSONObject storageInfoJSON = freeSpaceCounter.getStorageInfoJSON();

        // The response wraps the user, with its settings inside, and the storage info as two
        // separate top-level keys.
        return new JSONObject()
                .put("user", userJSON)
                .put("storageInfo", storageInfoJSON);
    }

    /**
     * Uses the browser-reported offsets when DateHelper can match a zone, and falls back to the
     * server's default zone otherwise. It returns the zone ID with its raw and current offsets in
     * minutes. It also stores the TimeZone in the HTTP session, so each User.get call replaces the
     * session value.
     */
    private JSONObject detectTimeZone(final JSONObject offsetData) throws JSONException {

        // determine time zone according to browser-reported offsets
        TimeZone detectedTimeZone = DateHelper.determineTimeZone(offsetData);
        if (detectedTimeZone == null) {
            detectedTimeZone = TimeZone.getDefault();
        }

        JSONObject detectedTimeZoneJSON = new JSONObject();
        detectedTimeZoneJSON.put("id", detectedTimeZone.getID());
        // Milliseconds to minutes: -18,000,000 / 1000 / 60 = -300.
        detectedTimeZoneJSON.put("offset", (detectedTimeZone.getRawOffset() / 1000 / 60));
        detectedTimeZoneJSON.put("currentOffset", (detectedTimeZone.getOffset(System.currentTimeMillis()) / 1000 / 60));

        getHttpSession().setAttribute("detectedTimezone", detectedTimeZone);

        return detectedTimeZoneJSON;
    }

    /**
     * Takes no parameters and returns only the storage info part of User.get.
     */
    @APICall(method = "User.getStorageInfo")
    public JSONObject getStorageInfo() throws WorkspaceServerException, JSONException {
        return new JSONObject().put("storageInfo", freeSpaceCounter.getStorageInfoJSON());
    }

    /**
     * Get information given user.
     *
     * @param params parameters
     *     id       ID of user
     * @return  user
     * @throws WorkspaceServerException if the user is not found in the DB
     */
    @APICall(method = "User.getInfo")
    public JSONObject getUserInfo(final JSONObject params) throws WorkspaceServerException, JSONException {
        // getLong throws JSONException when "id" is missing or not numeric, before any database
        // access.
        long userId = params.getLong("id");

        Session session = database.getSession();

        // The user is loaded by primary key; an unknown ID gives NO_SUCH_ENTITY rather than an
        // empty result.
        UserBase user = (UserBase) session.get(UserBase.class, userId);
        if (user == null) {
            throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY);
        }

        JSONObject userJSON = user.toJSON();

        return new JSONObject().put("user", userJSON);
    }

    /**
     * Get list of users
     *
     * @param params parameters
     *     groupId          optional ID of group
     *     filter           optional user name filter
     * @return  list of users
     * @throws WorkspaceServerException if the group is not found
     */
    @APICall(method = "User.getList")
    public JSONObject getUserListMethod(final JSONObject params) throws WorkspaceServerException, JSONException {
        Session session = database.getSession();

        List<UserBase> userList;

        // load all users
        long groupId = params.optLong("groupId");
        // optLong yields 0 when groupId is absent, so 0 selects the all-users branch, and a group
        // with ID 0 cannot be requested.
        if (groupId == 0) {
            Criteria criteria = session.createCriteria(UserBase.class);

            // apply user filter
            final String filterStr = params.optString("filter", null);
            // The filter matches case-insensitively anywhere in either the user name or the full
            // name; without a filter every user is listed.
            if (filterStr != null) {
                criteria.add(Restrictions.or(
                        Restrictions.ilike("userName", filterStr, MatchMode.ANYWHERE),
                        Restrictions.ilike("fullName", filterStr, MatchMode.ANYWHERE)
                ));
            }

            userList = criteria.list();
        } else {
            // load members of the given group
            UserGroup group = (UserGroup) session.get(UserGroup.class, groupId);
            if (group == null) {
                throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY);
            }

            // Members are copied into a list, and the filter parameter is not applied to group
            // members.
            userList = new ArrayList<UserBase>(group.getMembers());
        }

        JSONArray userArray = new JSONArray();
        for (UserBase u : userList) {
            userArray.put(u.toJSON());
        }

        return new JSONObject().put("users", userArray);
    }

    /**
     * Change user password
     *
     * @param params parameters
     *     newPassword string
     *     oldPassword string
     */
    @APICall(method = "User.changePassword")
    public void changePassword(final JSONObject params) throws WorkspaceServerException, JSONException {
        // Non-secure requests are refused before any password is read from the parameters.
        if (!apiChannel.getRequest().isSecure()) {
            throw new CommonActionException(ErrorCode.ACCESS_DENIED, "No secure connection");
        }

        User user = getCurrentUser();

        if (!user.canChangePassword()) {
            throw new CommonActionException(ErrorCode.ACCESS_DENIED, "User is not allowed to change his password");
        }

        String oldPassword = params.getString("oldPassword");
        PasswordChecker pc = new PasswordChecker(user.getPassword());
        // The old password is checked against the stored value before the new one is read; a
        // mismatch throws LoginException and nothing changes.
        if (!pc.checkPassword(oldPassword)) {
            throw new LoginException("Wrong password");
        }

        String newPassword = params.getString("newPassword");
        // StringUtils.isEmpty rejects both null and "", but a whitespace-only password passes.
        if (StringUtils.isEmpty(newPassword)) {
            throw new InvalidParametersException("Empty password is not allowed");
        }

        // save password to database in converted hashed form
        user.setPassword(PasswordChecker.hashPassword(newPassword));
        LogService.configLog(String.format("User %s changed his password", user.getUserName()));
    }

    @APICall(method = "User.setContentAdminMode")
    public void setContentAdminMode(final JSONObject params) throws JSONException, WorkspaceServerException {
        User currentUser = getCurrentUser();
        boolean mode = params.getBoolean("mode");
        // Only switching the mode on needs effective content-admin rights; anyone may switch it
        // off.
        if (mode && !currentUser.isEffectiveContentAdmin()) {
            throw new CommonActionException(ErrorCode.ACCESS_DENIED, "Not a content manager");
        }

        // The flag lives in the HTTP session, so it lasts only for this session and is not saved
        // on the user.
        getHttpSession().setAttribute("isContentAdmin", mode);
        LogService.activityLog(String.format("%s the content manager mode", mode ? "entered" : "left"));
    }
}
