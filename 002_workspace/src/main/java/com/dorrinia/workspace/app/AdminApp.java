/*
 * Application type for web administration, with the fixed login path "/admin/login/", the app path
 * "/admin/" and the SSO realm ADMIN. It passes CLIENT as its sub-authorization, so CLIENT, and
 * through it EXTERNAL, count as subtypes of ADMIN.
 */
package com.dorrinia.workspace.app;

import com.dorrinia.workspace.multitenancy.Tenant;

public class AdminApp extends ApplicationType {

    public static final String APP_ID = "ADMIN";

    public AdminApp() {
        super(CLIENT);
    }

    @Override
    public String getLoginURI(ClientType client) {
        return "/admin/login/";
    }

    @Override
    public String getSsoRealm() {
        return APP_ID;
    }

    @Override
    public String getDescription() {
        return "Web Administration";
    }

    @Override
    public String getAppURI(ClientType client, Tenant tenant) {
        // The tenant is ignored here, so this app has no per-tenant path prefix, unlike the base
        // implementation.
        return "/admin/";
    }

    @Override
    public String toString() {
        return APP_ID;
    }

}
