/*
 * Decides which authorization a client API call needs. A valid CLIENT authorization always passes.
 * An EXTERNAL authorization alone reaches only methods whose APICall annotation sets
 * externalShare, such as getItemStream, postStory and postComment.
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.SessionExpiredException;
import com.dorrinia.workspace.login.UnauthorizedException;
import com.dorrinia.workspace.login.api.AbstractAPIMethodAccessChecker;
import com.dorrinia.workspace.login.authorize.Authorizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ClientAPIMethodAccessChecker extends AbstractAPIMethodAccessChecker
{

	@Inject
	public ClientAPIMethodAccessChecker(RequestContext requestContext, Authorizer authorizer)
	{
		super(requestContext, authorizer);
	}

	@Override
	protected void checkSession(APICallRegistry.MethodRecord methodRecord) throws UnauthorizedException
	{
		// A valid EXTERNAL session calling a method without externalShare must also hold CLIENT
		// authorization, or the call fails as an expired session.
		if (authorizer.hasValidAuthorization(ApplicationType.EXTERNAL)){
			if (!methodRecord.getAnnotation().externalShare()
					&& !authorizer.hasValidAuthorization(ApplicationType.CLIENT)){
				throw new SessionExpiredException("Invalid session");
			}
		}
		else if (!authorizer.hasValidAuthorization(ApplicationType.CLIENT)){
			throw new SessionExpiredException("Invalid session");
		}
	}

}
