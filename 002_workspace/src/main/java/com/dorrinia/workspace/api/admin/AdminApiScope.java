/*
 * Defines the admin API scope. It combines the shared registry and factory with
 * AdminAPIMethodAccessChecker, so admin calls pass the ADMIN authorization check, and limits
 * handlers to AdminAPIServlet.HANDLERS.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.api.APIFactory;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.api.APIScopeWithAccessCheck;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AdminApiScope extends APIScopeWithAccessCheck {
    @Inject
    public AdminApiScope(APICallRegistry registry, APIFactory apiFactory, AdminAPIMethodAccessChecker securityChecker) {
        super(registry, apiFactory, securityChecker);
    }

    @Override
    protected Class<APIHandler>[] includeAPIHandlers() {
        return AdminAPIServlet.HANDLERS;
    }
}
