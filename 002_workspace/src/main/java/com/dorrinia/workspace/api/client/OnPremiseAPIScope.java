/*
 * Client API scope that exposes both the client and the login handlers and, for desktop clients,
 * answers unauthorized calls with an HTTP 401 error.
 */
package com.dorrinia.workspace.api.client;

import com.google.common.collect.ObjectArrays;
import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.api.APIFactory;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.api.login.LoginApiServlet;
import com.dorrinia.workspace.login.UnauthorizedException;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OnPremiseAPIScope extends ClientAPIScope {

    @Inject
    public OnPremiseAPIScope(APICallRegistry registry, APIFactory apiFactory, ClientAPIMethodAccessChecker securityChecker) {
	super(registry, apiFactory, securityChecker);
    }

    @Override
    protected Class<APIHandler>[] includeAPIHandlers() {
	// Joins the two handler arrays into one; the third argument is the array component type
	// ObjectArrays.concat needs.
	return ObjectArrays.concat(ClientAPIServlet.HANDLERS, LoginApiServlet.HANDLERS, Class.class);
    }

    @Override
    protected boolean handleUnauthorized(UnauthorizedException ex, APIHandler handler, APICallParams methodParams) {
	// The base handling runs first; afterwards desktop clients also get a 401 response, and a
	// failure to send it is only logged. The method returns false in every case.
	super.handleUnauthorized(ex, handler, methodParams);
	if (handler.getApiChannel().isDesktopClient()) {
	    try {
		handler.getApiChannel().getResponse().sendError(401);
	    } catch (IOException e) {
		LogService.mainLogger().warn("Couldn't send error message for api method {}", handler.getCurrentApiMethod().getAnnotation().method(), e);
	    }
	}
	return false;
    }
}
