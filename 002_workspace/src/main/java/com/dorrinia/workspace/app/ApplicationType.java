/*
 * Base for the application kinds, exposed as four shared singletons that valueOf looks up by
 * APP_ID. Each type keeps a list of sub-authorizations. isSubTypeOf returns true when this type
 * equals the given type or appears anywhere below it in that tree. Subclasses supply the login
 * URI, SSO realm and description. The app URI defaults to a tenant path prefix.
 */
package com.dorrinia.workspace.app;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.multitenancy.TenantStorage;

public abstract class ApplicationType  {
    /**
     * The order of these fields matters: ClientApp passes EXTERNAL and AdminApp passes CLIENT to
     * the constructor, so each must already be assigned; a type listed later would arrive as null
     * and be skipped by isSubTypeOf.
     */
    public static ApplicationType INIT = new InitApp();
    public static ApplicationType EXTERNAL = new ExternalApp();
    public static ApplicationType CLIENT = new ClientApp();
    public static ApplicationType ADMIN = new AdminApp();
    
    private final ApplicationType[] subAuthorizations;

    public ApplicationType(ApplicationType...subAuthorizations) {
        this.subAuthorizations = subAuthorizations;
    }

    /**
     * Example: EXTERNAL.isSubTypeOf(ADMIN) checks ADMIN, then its sub CLIENT, then CLIENT's sub
     * EXTERNAL, which matches, so the result is true; ADMIN.isSubTypeOf(EXTERNAL) is false because
     * EXTERNAL has no subs.
     */
    public boolean isSubTypeOf(ApplicationType type) {
        return isSubTypeOf(type, this);
    }

    private static boolean isSubTypeOf(ApplicationType type, ApplicationType candidate) {
        if (type == null) {
            return false;
        }
        if (candidate.equals(type)) {
            return true;
        }
        for (int i = 0; i < type.subAuthorizations.length; i++) {
            if (isSubTypeOf(type.subAuthorizations[i], candidate)) {
                return true;
            }
        }
        return false;
    }

    public abstract String getLoginURI(ClientType client);

    public abstract String getSsoRealm();

    public abstract String getDescription();

    public String getAppURI(ClientType client) {
        // The tenant comes from the current TenantStorage entry, so the result depends on the
        // tenant bound when this runs.
        return getAppURI(client, ApplicationServiceProvider.getInstance(TenantStorage.class).getCurrent());
    }

    public String getAppURI(ClientType client, Tenant tenant) {
        // With no tenant the prefix is empty; with a tenant whose URL name is "team1" it is
        // "/team1".
        return Tenant.isNull(tenant) ? "" : "/" + tenant.getURLName();
    }

    public static ApplicationType valueOf(String value) {
        if (InitApp.APP_ID.equals(value)) {
            return INIT;
        } else if (ExternalApp.APP_ID.equals(value)) {
            return EXTERNAL;
        } else if (ClientApp.APP_ID.equals(value)) {
            return CLIENT;
        } else if (AdminApp.APP_ID.equals(value)) {
            return ADMIN;
        } else {
            // Any other string, including null, throws IllegalStateException instead of returning
            // null.
            throw new IllegalStateException("Unknown type: " + value);
        }
    }
}
