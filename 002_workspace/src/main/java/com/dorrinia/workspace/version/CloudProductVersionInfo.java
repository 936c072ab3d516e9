/*
 * Supplies the cloud edition's product name, desktop client name, client package prefix and social
 * logo path as fixed strings for ProductVersionInfo's abstract getters; all version data comes
 * from the base class.
 */
package com.dorrinia.workspace.version;

public class CloudProductVersionInfo extends ProductVersionInfo {

    private static final String PRODUCT_NAME = "Samepage";
    private static final String DESKTOP_CLIENT_PRODUCT_NAME = "Samepage Client";
    private static final String DESKTOP_CLIENT_PACKAGE_PREFIX = "samepage-client";
    private static final String SOCIAL_LOGO_URL = "/assets/client/resources/images/social-logo-samepage.png";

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
