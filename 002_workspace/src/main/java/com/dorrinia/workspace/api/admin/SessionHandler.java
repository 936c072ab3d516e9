/*
 * Handles the admin application's session calls: logging in and out, which need no prior
 * authentication, and reading and saving the current user's admin settings. Settings live as one
 * JSON document on the user, with an admin section and possibly a top-level language value. The
 * getter falls back to that top-level value, and the setter drops it once the admin section sets
 * its own language, so the admin section stays the place both read first.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.JSONUtils;
import com.dorrinia.workspace.validation.Validator;

import java.util.Collections;
import java.util.Enumeration;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionHandler extends APIHandler {

    private final RequestContext requestContext;

    @Inject
    public SessionHandler(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    @APICall(method = "Session.login", authRequired = false)
    public JSONObject loginMethod(JSONObject params) 
            throws JSONException, WorkspaceServerException {

        // userName and password are required and raise JSONException when missing. client_details,
        // when sent, is put on the request before authenticateUser runs, so it is already there
        // during that call.
        String username = params.getString("userName");
        String password = params.getString("password");
        //store the client data
        JSONObject details = params.optJSONObject("client_details");
        if (details != null) {
            apiChannel.getRequest().setAttribute("client_details", details);
        }
        authenticateUser(username, password, ApplicationType.ADMIN, false);

        // The token is read from the channel only after authenticateUser returns normally; a
        // failed login throws before any token is returned.
        return new JSONObject()
                .put("token", apiChannel.getAttribute("csrfToken"));
    }

    @APICall(method = "Session.logout", authRequired = false)
    public JSONObject logoutMethod() throws JSONException {
        // The principal name is taken before logoutUserFrom runs; a logout with no name present
        // still returns the redirect URL but writes no log line.
        String userPrincipalName = requestContext.getCurrentUserPrincipalName();
        String url = logoutUserFrom(ApplicationType.ADMIN);
        if (userPrincipalName != null) {
            LogService.configLogger().info(String.format(
                    "User %s: logged out from %s, %s", userPrincipalName,
                    ApplicationType.ADMIN.getDescription(),
                    requestContext.clientInfoString()));
        }
        return new JSONObject().put("redirectUrl", url);
    }

    @APICall(method = "Session.getSettings", adminRole = AdminRole.AUDITOR)
    public JSONObject getAdminSettings(JSONObject params)
            throws JSONException, WorkspaceServerException {
        User user = getCurrentUser();
        JSONObject settings = new JSONObject();
        settings.put("fullName", user.getFullName());
        settings.put("loginName", user.getUserName());
        settings.put("emailAddress", user.getEmailAddress());
        settings.put("adminRole", user.getEffectiveAdminRole());
        Enumeration languageList = apiChannel.getRequest().getLocales();
        settings.put("acceptedLanguageList",
                new JSONArray(Collections.list(languageList)));
        JSONObject userSettings = user.getAdminSettingsJSON();
        JSONObject adminSettings = userSettings.optJSONObject(
                "admin");
        // When the stored settings have no admin object, an empty one is sent, so the reply always
        // carries the admin key.
        if (adminSettings == null) {
            adminSettings = new JSONObject();
        }
        //Fall back to the language stored outside the admin section.
        if (!adminSettings.has("language")
                && userSettings.has("language")) {
            adminSettings.put("language",
                    userSettings.getString("language"));
        }
        settings.put("admin", adminSettings);
        return new JSONObject().put("settings", settings);
    }

    @APICall(method = "Session.setSettings", adminRole = AdminRole.AUDITOR)
    public void setAdminSettings(JSONObject params)
            throws JSONException, WorkspaceServerException {
        User user = getCurrentUser();
        JSONObject paramSettings = params.getJSONObject("settings");
        JSONObject storedSettings = user.getAdminSettingsJSON();
        if (storedSettings == null) {
            storedSettings = new JSONObject();
        }
        // Only the admin section of the request is stored; other keys under settings are dropped,
        // though the log line below shows them all.
        if (paramSettings.has("admin")) {
            JSONObject newAdmin = paramSettings.getJSONObject(
                    "admin");
            JSONObject oldAdmin = storedSettings
                    .optJSONObject("admin");
            // A fresh admin object is attached to storedSettings before merging, so whatever
            // mergeJson writes into oldAdmin is part of the saved document.
            if (oldAdmin == null) {
                oldAdmin = new JSONObject();
                storedSettings.put("admin", oldAdmin);
            }
            JSONUtils.mergeJson(oldAdmin, newAdmin);
            //A language set in the admin section replaces the one stored
            //outside it.
            if (newAdmin.has("language")
                    && storedSettings.has("language")) {
                storedSettings.remove("language");
            }
        }
        user.setAdminSettings(storedSettings.toString());
        // Validation runs after the settings string has already been replaced on the user.
        Validator.validate(user);
        LogService.configLog("changed settings: " + paramSettings);
    }

}
