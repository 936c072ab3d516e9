/*
 * Application type for external sharing. It has no sub-authorizations and no login page, so
 * getLoginURI throws. It reuses the client SSO realm, and its app URI is the tenant prefix plus
 * "/share/", for example "/team1/share/", or "/share/" with no tenant.
 */
package com.dorrinia.workspace.app;

import com.dorrinia.workspace.multitenancy.Tenant;

public class ExternalApp extends ApplicationType {

    public static final String APP_ID = "EXTERNAL";

    public ExternalApp() {
    }

    @Override
    public String getLoginURI(ClientType client) {
        throw new UnsupportedOperationException("No login to this application type");
    }

    @Override
    public String getSsoRealm() {
        return ClientApp.SSO_REALM;
    }

    @Override
    public String getDescription() {
        return "External Sharing";
    }

    @Override
    public String getAppURI(ClientType client, Tenant tenant) {
        return super.getAppURI(client, tenant) + "/share/";
    }

    @Override
    public String toString() {
        return APP_ID;
    }
}
