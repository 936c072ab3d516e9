/*
 * Application type for the web client, with the SSO realm CLIENT and EXTERNAL as its
 * sub-authorization. Its login and app URIs depend on the client type. MOBILE gets the mobile
 * paths and every other client type gets the default paths.
 */
package com.dorrinia.workspace.app;

import com.dorrinia.workspace.multitenancy.Tenant;

public class ClientApp extends ApplicationType {
    public static final String SSO_REALM = "CLIENT";
    public static final String APP_ID = "CLIENT";

    public ClientApp() {
        super(EXTERNAL);
    }

    @Override
    public String getLoginURI(ClientType client) {
        // A null client throws NullPointerException from the switch.
        switch (client) {
            case MOBILE :
                return "/mobile/login/";
            default:
                return "/login/";
        }
    }

    @Override
    public String getSsoRealm() {
        return SSO_REALM;
    }

    @Override
    public String getDescription() {
        return "Web client";
    }

    @Override
    public String getAppURI(ClientType client, Tenant tenant) {
        // The tenant prefix comes first: tenant "team1" on MOBILE gives "/team1/mobile/", and no
        // tenant on any other client gives "/".
        String t = super.getAppURI(client, tenant);
        switch (client) {
            case MOBILE:
                return t + "/mobile/";
            default:
                return t + "/";
        }
    }

    @Override
    public String toString() {
        return APP_ID;
    }
}
