/*
 * Handles the login form POST: it reads the user name, password, remember and debug fields plus an
 * optional tenant id `t`, authenticates through the injected LoginStrategy, stores the debug flag
 * in the HTTP session and redirects to the application URL for the identity's tenant. Any
 * WorkspaceServerException raised during login is logged to the security log and turned into a
 * redirect back to the login page with a reason code. The servlet is a singleton, so its two
 * injected fields are shared by all requests and are set once by setter injection.
 */
package com.dorrinia.workspace.login;

import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.HttpsRedirectFilter;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.app.ClientType;
import com.dorrinia.workspace.login.identity.Identity;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.Tenant;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class LoginServlet extends BaseServlet {
	
	private LoginStrategy loginStrategy;
	private RequestContext context;
	
	@Inject
	public void setLoginStrategy(LoginStrategy loginStrategy) {
		this.loginStrategy = loginStrategy;
	}
	
	@Inject
	public void setContext(RequestContext context){
		this.context = context;
	}
	
	/**
	 * Subclasses can override this to serve another application; doPost uses the result for the
	 * login call, the error redirect and the target application URL.
	 */
	@Override
	public ApplicationType getApplication(HttpServletRequest req) {
		return ApplicationType.CLIENT;
	}
	
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Must run before the first getParameter call, otherwise the servlet container may already
		// have decoded the parameters with its default encoding.
		request.setCharacterEncoding("UTF-8");
		HttpUtils.sendCacheHeaders(response);
		
		String userName = request.getParameter("dorrinia_username");
		String password = request.getParameter("dorrinia_password");
		String remember = request.getParameter("dorrinia_remember");
		String debug = request.getParameter("debug");
		String t = request.getParameter("t");
		ApplicationType application = getApplication(request);
		try {
			// Only the presence of "dorrinia_remember" and "debug" matters; any value, including an
			// empty one, turns the flag on.
			handleLogin(t, userName, password, application, remember != null, debug != null, request, response);
		}
		catch(WorkspaceServerException ex) {
			handleException(ex, application, request, response, t);
		}
	}
	
	protected void handleLogin(String tenantId, String userName, String password, ApplicationType application, 
			boolean remember, boolean debug, HttpServletRequest request, HttpServletResponse response)
	throws WorkspaceServerException, IOException, ServletException {
		// This runs before the parameter check, so a protocol mismatch is reported even when no
		// credentials were sent.
		HttpsRedirectFilter.checkHttpMismatch(request);
		// Only absent fields are rejected here; empty strings go on to the strategy.
		if (userName == null || password == null) throw new InvalidParametersException("Missing username or password in POST data"); 
		// A null tenant id selects the overload without a tenant.
		Identity identity = tenantId == null ? loginStrategy.login(userName, password, application, remember) 
				: loginStrategy.login(tenantId, userName, password, application, remember);
		// getSession() creates a session if none exists yet; the flag is stored as a Boolean.
		request.getSession().setAttribute("debug", debug); // store debug flag in session
		// The redirect uses the tenant of the returned identity, not the raw `t` parameter.
		sendRedirectToApp(request, response, application, identity.getTenant());
	}
	
	protected void handleException(WorkspaceServerException ex, ApplicationType application,HttpServletRequest request, 
			HttpServletResponse response, String tenantID) throws IOException {
		// Prefers the cause's message, so wrapped failures log the underlying reason.
		String reason = ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage();
		LogService.securityLogger().warn(String.format("Authentication failed from IP %s (%s) - %s", 
						request.getRemoteAddr(), application, reason));
		String redirectURI;
		// HTTPS_REQUIRED maps to reason=expired and every other code to reason=failure; both start
		// the query with "?", so later parameters use "&". Example: with token abc and t x1 the
		// redirect becomes loginURI?reason=failure&token=abc&t=x1.
		if(ex.getErrorCode() == ErrorCode.HTTPS_REQUIRED){
			redirectURI =  application.getLoginURI(context.guesClient()) + "?reason=expired";
		}else{
			redirectURI = application.getLoginURI(context.guesClient())	+ "?reason=failure";
		}
		String token = request.getParameter("token");
		if(token != null){
			redirectURI += "&token="+token;
			// The tenant id is forwarded only when a token is present.
			if(tenantID != null){
				redirectURI += "&t="+tenantID;
			}
		}

		response.sendRedirect(redirectURI);
	}
	
	protected void sendRedirectToApp(HttpServletRequest request, HttpServletResponse response, ApplicationType application, 
			Tenant tenant) throws IOException {
		// A forced full application always yields the PC client type; otherwise the guessed client
		// type picks the app URL.
		ClientType ct = HttpUtils.isForceFullApplication(request) ? ClientType.PC : context.guesClient();
		response.sendRedirect(HttpUtils.urlForApp(application.getAppURI(ct, tenant), request));
	}
	
}
