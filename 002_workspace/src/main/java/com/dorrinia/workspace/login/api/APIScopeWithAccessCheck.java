/*
 * Wraps each API method call in an access check. The injected checker runs first, and the
 * superclass runs the method only if the check passes. An UnauthorizedException from either step
 * goes to handleUnauthorized, which can swallow it so the call returns null, or let it be
 * rethrown; other WorkspaceServerExceptions pass through untouched.
 */
package com.dorrinia.workspace.login.api;

import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.api.APIFactory;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.api.APIScope;
import com.dorrinia.workspace.login.UnauthorizedException;
import com.dorrinia.workspace.logs.LogService;

public abstract class APIScopeWithAccessCheck extends APIScope {

	private APIMethodAccessChecker accessChecker;
	
	public APIScopeWithAccessCheck(APICallRegistry registry, APIFactory apiFactory, APIMethodAccessChecker accessChecker) {
		super(registry, apiFactory);
		this.accessChecker = accessChecker;
	}

	@Override
	protected Object executeMethod(APIHandler handler, APICallParams methodParams) throws WorkspaceServerException {
		try {
			accessChecker.check(handler.getCurrentApiMethod(), handler);
			return super.executeMethod(handler, methodParams);
		} catch (UnauthorizedException ex) {
			// A true result ends the call with a null result instead of an error.
			if (handleUnauthorized(ex, handler, methodParams)) {
				return null;
			} else {
				throw ex;
			}
		}
	}
	
	/**
	 * Gets called on missing or invalid session. Default implementation only logs the call and returns false.
	 */
	protected boolean handleUnauthorized(UnauthorizedException ex, APIHandler handler, APICallParams methodParams) {
		// Logs the method name when call parameters exist; otherwise it logs client info from the
		// request.
		LogService.requestsDebugLogger().debug("Expired or invalid session when invoking method: {}", methodParams != null?methodParams.getName():HttpUtils.clientInfoString(handler.getApiChannel().getRequest()));
		return false;
	}
	
}
