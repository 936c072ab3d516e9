/*
 * Supplies the ServletMap to AbstractMapModule and registers servlet filters in a fixed order.
 * ConfigurationFilter is attached to the regex built by buildExcludePattern, then the HTTPS
 * redirect to every path, then the access filters from the overridable hooks, and finally HTTP
 * authentication on the file, calendar and data-export servlets.
 */
package com.dorrinia.workspace.modules;

import com.google.inject.servlet.ServletModule;
import com.dorrinia.workspace.AuthorizationFilter;
import com.dorrinia.workspace.ConfigurationFilter;
import com.dorrinia.workspace.HttpAuthenticationFilter;
import com.dorrinia.workspace.HttpsRedirectFilter;

public class ServletMapModule extends AbstractMapModule {

    private Map map = null;

    @Override
    public Map getMap() {
        // The map is built on the first call and cached in the field, so later calls return the
        // same ServletMap instance.
        if (map == null) {
            map = new ServletMap();
        }
        return map;
    }

    @Override
    protected void configureFilters() {
        // filters
        filterRegex(buildExcludePattern("/assets/", "/server/status")).through(ConfigurationFilter.class);
        filter("/*").through(HttpsRedirectFilter.class);
        // Extension point: subclasses override configureAccessFilters or doAuthFilter to change which servlets
        // get authorization.
        configureAccessFilters();
        filter(
                ServletNames.FILE,
                ServletNames.CALENDAR,
                ServletNames.DATA_EXPORT
        ).through(HttpAuthenticationFilter.class);
    }

    /**
     * Returns the builder without a filter attached, so the caller chooses one with through(); the
     * regex comes from buildExcludePattern over these four prefixes.
     */
    public ServletModule.FilterKeyBindingBuilder filterAllServlets() {
        return filterRegex(buildExcludePattern(
                "/assets/",
                "/login/",
                "/admin/login/",
                "/mobile/login/"
        ));
    }

    protected void doAuthFilter() {
        // AuthorizationFilter secures the preview and user picture servlets
        filter(
                ServletNames.PREVIEW,
                ServletNames.PDF_PREVIEW,
                ServletNames.IMAGE_PREVIEW,
                ServletNames.USER_PICTURE
        ).through(AuthorizationFilter.class);
    }

    protected void configureAccessFilters() {
        doAuthFilter();
    }
}
