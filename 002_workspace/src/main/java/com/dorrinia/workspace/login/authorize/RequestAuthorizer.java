/*
 * Supplies AbstractAuthorizer's hooks with data from the current request by delegating each one to
 * the injected RequestContext. The remaining constructor dependencies go straight to the
 * superclass. Because the class is a singleton, it keeps no per-user fields and reads all user,
 * role and tenant state from the context at call time.
 */
package com.dorrinia.workspace.login.authorize;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.licensing.LicenseTracker;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.workspace.setup.SetupAuthorization;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Authorizes current access to various resources using the request context.
 */
@Singleton
public class RequestAuthorizer extends AbstractAuthorizer {
    private final RequestContext context;

    @Inject
    public RequestAuthorizer(RequestContext context, LicenseHolder licenseHolder, Database database,
            TenantStorage storage, Provider<SetupAuthorization> setupAuthorization, LicenseTracker tracker) {
        super(licenseHolder, database, storage, setupAuthorization, tracker);

        this.context = context;
    }

    @Override
    protected User getCurrentUser() {
        return context.getCurrentUser();
    }

    @Override
    protected boolean isContentAdminMode() {
        return context.isContentAdmin();
    }

    @Override
    public Authorization getCurrentAuthorization() {
        return context.getCurrentAuthorization();
    }

    @Override
    public AdminRole getAdminRoleOfCurrentUser() {
        // The "adminRole" request attribute is optional; when absent, NONE is returned so callers
        // never receive null.
        final AdminRole role = (AdminRole) context.getAttribute("adminRole");
        return role == null ? AdminRole.NONE : role;
    }

    @Override
    protected Long getCurrentUserId() {
        return context.getCurrentUserID();
    }

    @Override
    protected boolean hasValidTenants() {
        return context.hasValidTenants();
    }

}
