/*
 * Performs user login over HTTP from a user name and password or an HTTP Basic header. login runs
 * a MultitenantLogin in a tenant context. Its TransactionUnit authenticates through the
 * Authenticator, checks the Authorizer's restrictions, then calls onSuccessAuthentication. That
 * call builds a fresh session with attributes, CSRF token, cookies and an Authorization, and fires
 * a LoginEvent. Any WorkspaceServerException from that work is delayed by FAILED_LOGIN_DELAY and
 * rethrown as a LoginException naming the user, IP and application type. Dependencies arrive
 * through setter injection into protected fields that subclasses reuse.
 */
package com.dorrinia.workspace.login;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.events.EventBus;
import com.dorrinia.workspace.events.LoginEvent;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.login.authorize.Authorization;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.login.credentials.impl.UserCredentials;
import com.dorrinia.workspace.login.identity.Identity;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.MultitenantEnvironment;
import com.dorrinia.workspace.multitenancy.MultitenantWorkUnit;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.utils.TransactionUnit;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.Session;

/**
 * Basic and most commonly used LoginStrategy. Uses {@link Authenticator
 * Authenticator} and {@link Authorizer Authorizer} to perform two part
 * authentication mechanism.
 */
@Singleton
public class BaseLoginStrategy implements LoginStrategy {

    protected Authorizer authorizer;
    protected Authenticator authenticator;
    protected LicenseHolder licenseHolder;
    protected EventBus eventBus;
    protected RequestContext context;
    protected Database database;
    protected MultitenantEnvironment environment;
    protected Provider<Authorization> authorizationProvider;

    @Inject
    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    @Inject
    public void setLicenseHolder(LicenseHolder licenseHolder) {
        this.licenseHolder = licenseHolder;
    }

    @Inject
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Inject
    public void setContext(RequestContext context) {
        this.context = context;
    }

    @Inject
    public void setEnvironment(MultitenantEnvironment environment) {
        this.environment = environment;
    }

    @Inject
    public void setDatabase(Database database) {
        this.database = database;
    }

    @Inject
    public void setAuthorizer(Authorizer authorizer) {
        this.authorizer = authorizer;
    }

    @Inject
    public void setAuthorizationProvider(Provider<Authorization> authorizationProvider) {
        this.authorizationProvider = authorizationProvider;
    }

    @Override
    public Identity httpLogin(ApplicationType type) throws LoginException {
        HttpServletRequest request = context.getRequest();
        String header = request.getHeader("Authorization");

        // The scheme is matched case-insensitively; a missing header or another scheme fails at
        // once, without the failed-login delay that login applies.
        if (header != null && header.toUpperCase().startsWith("BASIC ")) {
            // Drops the six characters of "BASIC " to leave the Base64 payload.
            String userpassEncoded = header.substring(6);
            // new String(byte[]) decodes with the platform default charset.
            String userpassDecoded = new String(Base64.decodeBase64(userpassEncoded.getBytes()));

            // Limit 2 keeps colons inside the password: "bob:a:b" gives "bob" and "a:b"; text
            // without a colon yields one part and fails.
            String[] parts = userpassDecoded.split(":", 2);
            if (parts.length != 2) {
                LogService.mainLogger().warn("Unable to parse auth params for HTTP "
                        + "BASIC authentication from client: {}.", HttpUtils.clientInfoString(request));
                throw new LoginException();
            }
            String userName = parts[0];
            String password = parts[1];

            // Basic-header logins never request a remembered session.
            return login(userName, password, type, false);
        } else {
            throw new LoginException();
        }
    }

    @Override
    public Identity login(String principalName, String password, ApplicationType type, boolean remember) throws LoginException {
        // A null tenant makes login pick the tenant from the principal name.
        return login(null, principalName, password, type, remember);
    }

    @Override
    public Identity login(String tenantId, String principalName, String password, ApplicationType type,
            boolean remember) throws LoginException {
        try {
            // With a tenant ID the work runs in that tenant; otherwise the environment resolves
            // the tenant from the user name.
            return tenantId == null
                    ? environment.doWorkInContextOfUser(principalName, new MultitenantLogin(this, principalName, password, type, remember))
                    : environment.doWorkInContextOf(tenantId, new MultitenantLogin(this, principalName, password, type, remember));
        } catch (WorkspaceServerException ex) {
            try {
                // Every failed login waits before failing; an interruption only ends the wait
                // early.
                Thread.sleep(FAILED_LOGIN_DELAY);
            } catch (InterruptedException iex) {
                // do nothing
            }
            String remoteAddr = this.context.getRequest().getRemoteAddr();
            // The original exception is kept as the cause, and the message records user, client IP
            // and application type.
            throw new LoginException(String.format("Login failed for user %s from IP %s (%s)", principalName,
                    remoteAddr, type), ex);
        }
    }

    @Override
    public void onSuccessAuthentication(Identity identity, ApplicationType application, boolean remember) throws LoginException {
        // The session is built before the event fires, so an initSession failure means no
        // LoginEvent is sent.
        initSession(identity, application, remember);
        eventBus.optFireEvent(new LoginEvent(identity, application));
    }

    @Override
    public String logout(ApplicationType type) {
        HttpSession session = context.getHttpSession();
        if (session != null) {
            // Invalidating an existing session is the whole logout; the method always returns
            // null.
            session.invalidate();
        }
        return null;
    }

    protected Authorization createAuthorization(Identity identity) {
        // The Authorization and the identity are both stored in the session; ExternalLoginStrategy
        // extends this to add sharing access.
        Authorization authorization = authorizationProvider.get();
        authorization.storeToSession();
        authorization.storeUserIdentityToSession(identity);
        return authorization;
    }

    /**
     * Common way for user session creation.
     *
     * <p>
     * Usage of this method should be restricted to the subclasses.</p>
     */
    protected HttpSession initSession(Identity identity, ApplicationType application, boolean remember) throws LoginException {
        User user = identity.getUser();

        HttpSession httpSession = context.getHttpSession();
        if (httpSession != null) {
            // The pre-login session is discarded so the logged-in user gets a session with a new
            // ID instead of reusing the old one.
            httpSession.invalidate();
        }

        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();

        // getSession creates the new session here; setCookies calls getSession again and so works
        // on this same session.
        httpSession = request.getSession();
        httpSession.setAttribute("remember", remember);
        setCookies(request, response, user, application, remember);
        httpSession.setAttribute("application", application);
        httpSession.setAttribute("clientType", context.guesClient());
        httpSession.setAttribute("adminRole", user.getEffectiveAdminRole());
        // License expiry is sampled once at login and stays fixed in the session afterwards.
        httpSession.setAttribute("expired", licenseHolder.isLicenseExpired());
        httpSession.setAttribute("clientAddress", request.getRemoteAddr());
        httpSession.setAttribute("isSecure", request.isSecure());

        // Runs after all attributes are set; its return value is unused because the Authorization
        // stores itself in the session.
        createAuthorization(identity);

        return httpSession;
    }

    protected void setCookies(HttpServletRequest request, HttpServletResponse response, User user,
            ApplicationType application, boolean remember) {
        HttpSession session = request.getSession();
        // The CSRF token lives in the session and is mirrored in the TOKEN_WORKSPACE cookie, whose
        // lifetime follows remember.
        String token = HttpUtils.generateCSRFToken();
        session.setAttribute("csrfToken", token);

        Cookie csrfCookie = HttpUtils.createCookie(request, "TOKEN_WORKSPACE", token, remember);
        // Admin applications get a 3600-second idle timeout and neither a session nor a tenant
        // cookie, whatever remember says.
        if (ApplicationType.ADMIN.isSubTypeOf(application)) {
            session.setMaxInactiveInterval(3600);
        } else {
            // Remembered logins get a SESSION_WORKSPACE cookie with the session ID and keep the
            // container's timeout; others time out after 8 * 60 * 60 = 28,800 seconds.
            if (remember) {
                response.addCookie(HttpUtils.createCookie(request, "SESSION_WORKSPACE", session.getId(), remember));
            } else {
                session.setMaxInactiveInterval(8 * 60 * 60);
            }
            // The tenant cookie always holds "1", is created as persistent, and has its secure
            // flag cleared so it is also sent over plain HTTP.
            Cookie tenantCookie = HttpUtils.createCookie(request, "TENANT_WORKSPACE", "1", true);
            tenantCookie.setSecure(false);
            response.addCookie(tenantCookie);
        }
        // Records the effective timeout, e.g. 3600 for admin or 28,800 for a non-remembered user
        // login.
        session.setAttribute("maxInactiveInterval", session.getMaxInactiveInterval());
        response.addCookie(csrfCookie);
    }

    private static class MultitenantLogin implements MultitenantWorkUnit<Identity> {

        /**
         * Set by onError and rethrown after start; each login call builds its own instance, so
         * this field is never shared between logins.
         */
        Exception exception = null;
        final BaseLoginStrategy strategy;
        final String principalName;
        final String password;
        final ApplicationType type;
        final boolean remember;

        public MultitenantLogin(BaseLoginStrategy strategy, String principalName, String password,
                ApplicationType type, boolean remeber) {
            this.strategy = strategy;
            this.principalName = principalName;
            this.password = password;
            this.type = type;
            this.remember = remeber;
        }

        @Override
        public Identity doWork(Tenant currentTenant) throws Exception {
            final TransactionUnit tu = new TransactionUnit() {

                private Identity identity;

                @Override
                protected void process(Session session) throws Exception {
                    // Queries in this Hibernate session, including those made during
                    // authentication, see only what the notDeletedObjects filter lets through.
                    session.enableFilter("notDeletedObjects");
                    // The order is authenticate, check restrictions, then build the session; a
                    // failure at any step skips the later ones, so a restricted user never gets a
                    // session.
                    identity = strategy.authenticator.authenticate(new UserCredentials(principalName, password));
                    strategy.authorizer.checkRestrictions(identity.getUser(), type);
                    strategy.onSuccessAuthentication(identity, type, remember);
                }

                @Override
                public Object getResult() {
                    return identity;
                }

                @Override
                protected void onError(Exception ex) {
                    exception = ex;
                }
            };
            tu.start();
            if (exception != null) {
                // Errors that reached onError are rethrown here, so the caller of doWork sees the
                // failure.
                throw exception;
            }
            return (Identity) tu.getResult();
        }

    }
}
