/*
 * Logs a browser into the setup wizard without any credentials. Both login methods ignore their
 * arguments and go straight to onSuccessAuthentication. That method makes sure the session belongs
 * to the INIT application and stores a SetupAuthorization in it. A new session gets a CSRF token,
 * which is sent as a cookie and kept as a session attribute. The methods return a null identity.
 */
package com.dorrinia.workspace.setup;

import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.LoginStrategy;
import com.dorrinia.workspace.login.identity.Identity;
import com.dorrinia.workspace.logs.LogService;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@Singleton
public class SetupLoginStrategy implements LoginStrategy {

    private RequestContext context;

    @Inject
    public SetupLoginStrategy(final RequestContext context) {
        this.context = context;
    }

    @Override
    public Identity httpLogin(final ApplicationType type) throws LoginException {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Identity login(final String principalName, final String password, final ApplicationType type, final boolean remember) throws LoginException {
        // Credentials are not checked: the setup wizard grants access to anyone who calls login.
        onSuccessAuthentication(null, type, remember);
        return null;
    }

    @Override
    public Identity login(final String tenantId, final String principalName, final String password, final ApplicationType type, final boolean remember) throws LoginException {
        onSuccessAuthentication(null, type, remember);
        return null;
    }

    @Override
    public void onSuccessAuthentication(final Identity identity, final ApplicationType application, final boolean remember) throws LoginException {
        checkSession();
        new SetupAuthorization(context).storeToSession();
    }

    @Override
    public String logout(final ApplicationType type) {
        throw new UnsupportedOperationException("Not supported.");
    }

    private void checkSession() {
        final HttpSession httpSession = context.getHttpSession();
        final HttpServletRequest request = context.getRequest();
        final HttpServletResponse response = context.getResponse();

        // An existing session is reused only when its application attribute is one that INIT
        // counts as a subtype of.
        if (httpSession != null && ApplicationType.INIT.isSubTypeOf((ApplicationType) httpSession.getAttribute("application"))) {
            return;
        }

        if (httpSession != null) {
            // Any other session is discarded, so state from a different application does not carry
            // into setup.
            httpSession.invalidate();
        }

        // Creates a new session, because the old one was invalidated or never existed.
        final HttpSession session = request.getSession();

        // set CSRF token
        final String token = HttpUtils.generateCSRFToken();
        // The same token goes into the cookie and the session, so requests can be checked by
        // comparing the two.
        response.addCookie(HttpUtils.createCookie(request, "TOKEN_WORKSPACE", token, false));
        session.setAttribute("csrfToken", token);

        session.setAttribute("application", ApplicationType.INIT);
        session.setAttribute("clientType", context.guesClient());
        session.setAttribute("clientAddress", request.getRemoteAddr());
        session.setAttribute("isSecure", request.isSecure());

        LogService.configLogger().info(String.format("Started initial configuration wizard from IP %s, sessionID=%s, User-Agent: %s",
                request.getRemoteAddr(), session.getId(), request.getHeader("User-Agent")));
    }




}
