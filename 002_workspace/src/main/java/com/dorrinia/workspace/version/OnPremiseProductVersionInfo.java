/*
 * Supplies the on-premise edition's product name, desktop client name, client package prefix and
 * social logo path as fixed strings for ProductVersionInfo's abstract getters, while all version
 * and build data come from the shared base class.
 */
package com.dorrinia.workspace.version;

public class OnPremiseProductVersionInfo extends ProductVersionInfo {

    private static final String PRODUCT_NAME = "Dorrinia Workspace";
    private static final String DESKTOP_CLIENT_PRODUCT_NAME = "Dorrinia Workspace Client";
    private static final String DESKTOP_CLIENT_PACKAGE_PREFIX = "dorrinia-workspace-client";
    private static final String SOCIAL_LOGO_URL = "/assets/client/resources/images/social-logo-workspace.png";

    @Override
    public String getProductName() {
        return PRODUCT_NAME;
    }

    @Override
    public String getDesktopClientName() {
        return DESKTOP_CLIENT_PRODUCT_NAME;
    }

    @Override
    public String getDesktopClientPackagePrefix() {
        return DESKTOP_CLIENT_PACKAGE_PREFIX;
    }

    @Override
    public String getSocialLogoUrl() {
        return SOCIAL_LOGO_URL;
    }
}
