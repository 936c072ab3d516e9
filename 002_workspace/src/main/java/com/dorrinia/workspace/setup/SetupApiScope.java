/*
 * Defines the API scope for setup calls. It exposes the setup and store-path handlers plus the
 * Server.getProductInfo method, and declares that it does not use the database.
 */
package com.dorrinia.workspace.setup;

import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.api.APIFactory;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.api.APIMethodName;
import com.dorrinia.workspace.api.APIScope;
import com.dorrinia.workspace.api.SimpleAPIMethodName;
import com.dorrinia.workspace.api.admin.StorePathHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SetupApiScope extends APIScope {

    @Inject
    public SetupApiScope(APICallRegistry registry, APIFactory apiFactory) {
        super(registry, apiFactory);
    }

    @Override
    protected Class<APIHandler>[] includeAPIHandlers() {
        // Only these two handler classes are included in this scope.
        return new Class[] {
                SetupHandler.class,
                StorePathHandler.class
        };
    }

    @Override
    protected APIMethodName[] includeApiMethods() {
        // Server.getProductInfo is the only extra method included beyond the two handlers' own
        // calls.
        return new APIMethodName[] {
            new SimpleAPIMethodName("Server.getProductInfo"),
        };
    }

    @Override
    protected boolean useDatabase() {
        // Returning false declares that calls in this scope need no database.
        return false;
    }

}
