/*
 * Application type for initialization that supplies only an id and a description. Its login URI,
 * app URI and SSO realm methods throw UnsupportedOperationException. The inherited one-argument
 * getAppURI also throws, because it delegates to the overridden two-argument version.
 */
package com.dorrinia.workspace.app;

import com.dorrinia.workspace.multitenancy.Tenant;

public class InitApp extends ApplicationType {

    public static final String APP_ID = "INIT";

    public InitApp() {

    }

    @Override
    public String getAppURI(ClientType client, Tenant tenant) {
        throw new UnsupportedOperationException("Not supported  for INIT");
    }

    @Override
    public String getLoginURI(ClientType client) {
        throw new UnsupportedOperationException("Not supported  for INIT");
    }

    @Override
    public String getSsoRealm() {
        throw new UnsupportedOperationException("Not supported  for INIT");
    }

    @Override
    public String getDescription() {
        return "Initialization";
    }

    @Override
    public String toString() {
        return APP_ID;
    }

}
