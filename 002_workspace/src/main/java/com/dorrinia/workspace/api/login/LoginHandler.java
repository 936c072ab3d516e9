/*
 * Handles the session login and logout calls, and maps the legacy "Login" and "Logout" method
 * names onto the newer ones. loginMethod reads the credentials and flags and first runs
 * logoutMethod to end any current session. It then authenticates through the inherited
 * authenticateUser and stores the debug flag on the session. It returns the user JSON, the tenant
 * public id when there is one, and the session's csrfToken attribute. logoutMethod reads the
 * application type and user principal before calling logoutUserFrom. It writes an activity log
 * entry only when both are non-null.
 */
package com.dorrinia.workspace.api.login;

import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.identity.Identity;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.Tenant;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for login and logout methods
 */
public class LoginHandler extends APIHandler {

    private RequestContext requestContext;

    @Inject
    public LoginHandler(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    @APICall(method = "Login", authRequired = false)
    public JSONObject oldLoginMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        // Legacy callers send loginName, so it is copied into userName before delegating;
        // getString throws JSONException if loginName is absent.
        params.put("userName", params.getString("loginName"));
        return loginMethod(params);
    }

    @APICall(method = "Logout", authRequired = false)
    public JSONObject oldLogoutMethod() throws WorkspaceServerException, JSONException {
        return logoutMethod();
    }

    /**
     * Login method. Logs out any current session, authenticates the user to the client application
     * and returns the user, the tenant (if any) and the CSRF token.
     *
     * @throws JSONException
     */
    @APICall(method = "Session.login", authRequired = false)
    public JSONObject loginMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        // userName and password are required (getString throws when either is missing); remember
        // and debug default to false.
        String userName = params.getString("userName");
        String password = params.getString("password");
        boolean remember = params.optBoolean("remember", false);
        boolean debug = params.optBoolean("debug", false);
        JSONObject details = params.optJSONObject("client_details");
        if (details != null) {
            // The details are stored on the request before authentication, so later code that
            // handles the same request can read them.
            apiChannel.getRequest().setAttribute("client_details", details);
        }

        // Logging out first ends any session already bound to this channel, and logs that logout,
        // before the new user is authenticated.
        logoutMethod();

        Identity i = authenticateUser(userName, password, ApplicationType.CLIENT, remember);

        HttpSession session = apiChannel.getSession();
        session.setAttribute("debug", debug);

        JSONObject rv = new JSONObject();
        rv.put("user", i.getUser().toJSON());
        // The tenant key is added only when Tenant.isNull reports a real tenant, so single-tenant
        // logins return just user and token.
        if (!Tenant.isNull(i.getTenant())) {
            rv.put("tenant", i.getTenant().getPublicId());
        }
        // The token is read from the session after authentication; if the session holds no
        // csrfToken, org.json drops the null value and no token key is sent.
        rv.put("token", session.getAttribute("csrfToken"));
        return rv;
    }

    /**
     * Logout method. Logs the logout into the activity log when a user was logged in.
     *
     * @return the redirect URL
     */
    @APICall(method = "Session.logout", authRequired = false)
    public JSONObject logoutMethod() throws JSONException {
        ApplicationType application = null;
        String userPrincipalName = null;
        application = apiChannel.getApplicationType();
        userPrincipalName = requestContext.getCurrentUserPrincipalName();

        String url = logoutUserFrom(application);

        // Anonymous callers or channels without an application type still get the redirect URL,
        // but no activity log line.
        if (userPrincipalName != null && application != null) {
            LogService.activityLogger().info(String.format("User %s: logged out from %s, %s", userPrincipalName, application.getDescription(), requestContext.clientInfoString()));
        }
        return new JSONObject().put("redirectUrl", url);
    }
}
