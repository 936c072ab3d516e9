/*
 * Wires the watcher API into the access-checked API scope, supplying the handler classes that
 * WatcherServlet lists and changing what happens when a call is not authorized. After the
 * inherited handling has run, a desktop-client channel also receives an HTTP 401 status on its
 * response, and a failure to send it is only logged.
 */
package com.dorrinia.workspace.watch;

import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.api.APIFactory;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.api.client.ClientAPIMethodAccessChecker;
import com.dorrinia.workspace.login.UnauthorizedException;
import com.dorrinia.workspace.login.api.APIScopeWithAccessCheck;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class WatcherAPIScope extends APIScopeWithAccessCheck {

    @Inject
    public WatcherAPIScope( APICallRegistry apiCallRegistry, APIFactory apiFactory,
            ClientAPIMethodAccessChecker clientAPIMethodAccessChecker )
    {
        super( apiCallRegistry, apiFactory, clientAPIMethodAccessChecker );
    }

    @Override
    protected Class<APIHandler>[] includeAPIHandlers()
    {
        // The handler list is WatcherServlet's public static array, so a handler added there is
        // also included in this scope.
        return WatcherServlet.HANDLERS;
    }

    @Override
    protected boolean handleUnauthorized( UnauthorizedException ex, APIHandler apiHandler,
            APICallParams apiCallParams )
    {
        // The inherited handling always runs first; the 401 below is added on top of it, and only
        // for desktop-client channels.
        super.handleUnauthorized( ex, apiHandler, apiCallParams );
        
        if( apiHandler.getApiChannel().isDesktopClient() )
        {
            try
            {
                apiHandler.getApiChannel().getResponse().sendError( HttpServletResponse.SC_UNAUTHORIZED );
            }
            catch( IOException ioex )
            {
                // If sendError throws IOException, the failure is logged with the API method name
                // and the method still returns false.
                LogService.mainLogger().warn( "Couldn't send error message for api method {}",
                        apiHandler.getCurrentApiMethod().getAnnotation().method(), ioex );
            }
        }
        
        // Returns false on every path, whether or not the 401 could be sent.
        return false;
    }

}
