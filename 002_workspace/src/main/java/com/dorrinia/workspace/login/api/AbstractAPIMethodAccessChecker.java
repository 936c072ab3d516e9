/*
 * Base access checker for API methods whose annotation requires authentication. It checks the CSRF
 * token first, then session validity through the subclass's checkSession, then the admin role
 * through the Authorizer. Methods that do not require authentication are never checked. The CSRF
 * check compares the session's csrfToken attribute with the X-Token header, falling back to an
 * X-Token request attribute, and logs details of any mismatch before rejecting the call.
 */
package com.dorrinia.workspace.login.api;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.login.UnauthorizedException;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.logs.LogService;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class AbstractAPIMethodAccessChecker implements APIMethodAccessChecker {

	protected final RequestContext requestContext;
	protected final Authorizer authorizer;

	public AbstractAPIMethodAccessChecker(RequestContext requestContext, Authorizer authorizer) {
		this.requestContext = requestContext;
		this.authorizer = authorizer;
	}
	
	@Override
	public void check(APICallRegistry.MethodRecord methodRecord, APIHandler handler) throws WorkspaceServerException {
		if (methodRecord.getAnnotation().authRequired()) {
			// Runs before checkSession: a call without a session passes this check and is left for
			// checkSession to reject.
			checkToken(handler.getApiChannel());
			checkSession(methodRecord);
			checkAdminAuthorization(methodRecord); // if admin role specified, checks if user is in that role
		}
	}
	
	protected  void checkToken(APIChannel channel) throws WorkspaceServerException {
		HttpSession ses = channel.getSession();
		HttpServletRequest request = channel.getRequest();
		if(ses == null){
			// session not valid or expired - checked later
			return;
		}
		// A session with no stored token skips the CSRF comparison entirely.
		String csrfToken = (String) ses.getAttribute("csrfToken");
		if(csrfToken != null){
			String requestToken = request.getHeader("X-Token");
			if(requestToken == null){
				requestToken = (String) request.getAttribute("X-Token");
			}
			// equals is called on the stored token, so an absent request token counts as a
			// mismatch.
			if(!csrfToken.equals(requestToken)){
				StringBuilder message = new StringBuilder();
				// token and cookie values are secrets, only names are logged
				message.append(String.format("Missing or invalid CSRF token: url=%s, IP=%s, user=%s, requestTokenPresent=%s, requestCookies=[", 
						request.getRequestURL(), request.getRemoteAddr(), requestContext.getCurrentUserPrincipalName(), requestToken != null));
				// Only cookie names are listed. Example: cookies a and b give
				// requestCookies=[a,b]; no cookies give requestCookies=[none].
				Cookie[] cookies = request.getCookies();
				if(cookies != null){
					boolean first = true;
					for(Cookie cookie : cookies){
						if(!first){
							message.append(",");
						}
						message.append(cookie.getName());
						first = false;
					}
				}else{
					message.append("none");
				}
				message.append(String.format("], userAgent=%s", request.getHeader("User-Agent")));
				LogService.securityLogger().info(message.toString());
				// This is a plain WorkspaceServerException, not an UnauthorizedException, so
				// handleUnauthorized in APIScopeWithAccessCheck never receives it.
				throw new WorkspaceServerException (ErrorCode.INVALID_CALL, "Missing or invalid CSRF token");
			}
		}
	}
	
	/**
	 * Checks session validity. If invalid, should throw UnauthorizedException.
	 * @param methodRecord
	 * @throws UnauthorizedException
	 */
	protected abstract void checkSession(APICallRegistry.MethodRecord methodRecord) throws UnauthorizedException;
	
	protected void checkAdminAuthorization(APICallRegistry.MethodRecord methodRecord) throws UnauthorizedException{
		AdminRole adminRole = methodRecord.getAnnotation().adminRole();
		// AdminRole.NONE means the method needs no admin role.
		if (adminRole != AdminRole.NONE) {
			authorizer.checkAdminAuthorizationOfCurrentUser(adminRole);
		}
	}

}
