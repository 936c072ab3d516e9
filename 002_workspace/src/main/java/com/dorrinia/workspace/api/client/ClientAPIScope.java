/*
 * Base for client API scopes; it adds no behavior of its own and only hands the registry, factory
 * and access checker to the access-checking base class.
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.api.APIFactory;
import com.dorrinia.workspace.login.api.APIMethodAccessChecker;
import com.dorrinia.workspace.login.api.APIScopeWithAccessCheck;

public abstract class ClientAPIScope extends APIScopeWithAccessCheck
{

	public ClientAPIScope(APICallRegistry registry, APIFactory apiFactory,
	                      APIMethodAccessChecker securityChecker)
	{
		super(registry, apiFactory, securityChecker);
	}
}
