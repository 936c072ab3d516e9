/*
 * Wires the servlets and filters used while the server is in setup mode: the setup page, its
 * JSON-RPC API, and two filters on every path.
 */
package com.dorrinia.workspace.setup;

import com.dorrinia.workspace.HttpsRedirectFilter;
import com.dorrinia.workspace.JSPServlet;
import com.dorrinia.workspace.modules.AbstractMapModule;
import com.dorrinia.workspace.modules.Map;

public class SetupServletMapModule extends AbstractMapModule {

    @Override
    protected void configureServlets() {
        serve("/setup", "/setup/").with(JSPServlet.class);
        serve("/setup/api/jsonrpc/").with(SetupAPIServlet.class);

        // Filters run in registration order, so the setup redirect is applied before the HTTPS
        // redirect.
        filter("/*").through(SetupFilter.class);
        filter("/*").through(HttpsRedirectFilter.class);

    }

    @Override
    protected void configureFilters() {
    }

    @Override
    public Map getMap() {
        // Returns null, so this module provides no Map.
        return null;
    }

}
