/*
 * Logs in through a share key and an optional password, granting the resulting external identity
 * access to the sharing. It reuses BaseLoginStrategy's authenticator and onSuccessAuthentication
 * but skips the authorizer's restriction check. The overridden initSession either builds a fresh
 * EXTERNAL session, where the overridden createAuthorization adds the sharing access, or adds that
 * access to the Authorization already in the current session.
 */
package com.dorrinia.workspace.login;

import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.authorize.Authorization;
import com.dorrinia.workspace.login.credentials.impl.ExternalSharingCredentials;
import com.dorrinia.workspace.login.identity.ExternalIdentity;
import com.dorrinia.workspace.login.identity.Identity;
import com.dorrinia.workspace.multitenancy.Tenant;

import javax.inject.Singleton;
import javax.servlet.http.HttpSession;

@Singleton
public class ExternalLoginStrategy extends BaseLoginStrategy {

    /**
     * External login to the application, extends the basic user session with
     * external resource. Usage of this class should be somehow restricted to
     * external resources.
     *
     * <p>
     * This class supplements session with an authorization info. Unlike
     * standard login strategies it doesn't call authorizer to perform
     * additional authorization check.</p>
     */
    public boolean login(Tenant tenant, String shareKey, String password) throws LoginException {
        try {
            // Share credentials pass through the same module chain as user logins.
            Identity identity = authenticator.authenticate(new ExternalSharingCredentials(shareKey, password));
            onSuccessAuthentication(identity, ApplicationType.EXTERNAL, false);
            // Returns whether the current user, read from the request context after the session
            // was set up, is an external guest.
            return context.getCurrentUser().isExternalGuestUser();
        } catch (WrongPasswordException ex) {
            try {
                // Only a wrong password is delayed before it is rethrown.
                Thread.sleep(FAILED_LOGIN_DELAY);
            } catch (InterruptedException iex) {
                // do nothing
            }
            throw ex;
        } catch (PasswordRequiredException ex) {
            // Rethrown unchanged and without delay rather than wrapped by the last catch.
            throw ex;
        } catch (WorkspaceServerException ex) {
            // The message records only whether a password was supplied, never its value.
            throw new LoginException(String.format("External login failed for %s with key %s, password included[%s]",
                    tenant, shareKey, password != null), ex);
        }
    }

    @Override
    protected HttpSession initSession(Identity identity, ApplicationType application, boolean remember) throws LoginException {
        // Identities that are not ExternalIdentity are rejected before any session is touched.
        if (!(identity instanceof ExternalIdentity)) {
            throw new LoginException("Could not login as external user, invalid identity.");
        }
        ExternalIdentity eIdentity = (ExternalIdentity) identity;
        HttpSession session = context.getHttpSession();
        if (session == null) {
            // With no session, a full base session is built as EXTERNAL, ignoring the passed
            // application type; the base createAuthorization then dispatches to this class's
            // override.
            session = super.initSession(eIdentity, ApplicationType.EXTERNAL, remember);
        } else {
            // With an existing session, only its Authorization gains access; no new session or
            // cookies are made, and nothing is added if the session holds no Authorization.
            Authorization auth = Authorization.fromSession(session);
            if (auth != null) {
                auth.addExternalAccess(eIdentity.getSharing(), identity.getTenant());
            }
        }
        return session;
    }

    @Override
    protected Authorization createAuthorization(Identity identity) {
        Authorization a = super.createAuthorization(identity);
        // This is reached through initSession after the instanceof check, so the cast holds.
        a.addExternalAccess(((ExternalIdentity) identity).getSharing(), identity.getTenant());
        return a;
    }
}
