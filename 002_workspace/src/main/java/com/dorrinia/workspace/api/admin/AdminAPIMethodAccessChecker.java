/*
 * Restricts admin API calls to requests whose authorization is valid for the ADMIN application.
 * The shared access-check flow comes from AbstractAPIMethodAccessChecker, and only the session
 * check is replaced here.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.SessionExpiredException;
import com.dorrinia.workspace.login.UnauthorizedException;
import com.dorrinia.workspace.login.api.AbstractAPIMethodAccessChecker;
import com.dorrinia.workspace.login.authorize.Authorizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AdminAPIMethodAccessChecker extends AbstractAPIMethodAccessChecker {
    @Inject
    public AdminAPIMethodAccessChecker(RequestContext requestContext, Authorizer authorizer) {
        super(requestContext, authorizer);
    }

    @Override
    protected void checkSession(APICallRegistry.MethodRecord methodRecord) throws UnauthorizedException {
        // The method record is not consulted, so every admin method gets this same check. A
        // missing or non-admin authorization is reported as an expired session.
        if (!authorizer.hasValidAuthorization(ApplicationType.ADMIN)) {
            throw new SessionExpiredException("Not enough privileges to access administration");
        }
    }
}
