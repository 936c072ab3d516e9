package com.dorrinia.workspace.login.api;

import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.UnauthorizedException;

/**
 * Run before an API method executes; a method that needs no authentication must pass without a
 * session.
 */
public interface APIMethodAccessChecker {
	/**
	 * Checks access to given method.
	 * If authRequired is true, checks user session
	 * If admin role is specified, checks currently logged user is admin
	 * In both cases, if fails, throws suitable exception derived from UnauthorizedException
	 * @throws WorkspaceServerException
	 * @throws UnauthorizedException
	 */
	public void check(APICallRegistry.MethodRecord methodRecord, APIHandler handler) throws WorkspaceServerException, UnauthorizedException;
}
