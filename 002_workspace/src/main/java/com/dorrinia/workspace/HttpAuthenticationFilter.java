package com.dorrinia.workspace;

import com.google.inject.Singleton;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.LoginStrategy;
import com.dorrinia.workspace.login.auth.NoLoginModuleException;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP basic authentication for the client site.
 */
@Singleton
public class HttpAuthenticationFilter implements Filter
{
	private Authorizer authorizer;
	private LoginStrategy loginStrategy;

	@Inject
	public HttpAuthenticationFilter(Authorizer authorizer, LoginStrategy loginStrategy)
	{
		this.authorizer = authorizer;
		this.loginStrategy = loginStrategy;
	}

	@Override
	public void destroy() {}
	@Override
	public void init(FilterConfig fc) throws ServletException {}

	/**
	 * Try to validate user's request against authenticator
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;

		// A request already authorized for EXTERNAL passes through. Otherwise a CLIENT HTTP login
		// is attempted before the chain continues.
		if (authorizer.hasValidAuthorization(ApplicationType.EXTERNAL))
		{
			chain.doFilter(request, response);
		}
		else
		{
			// Try to find authentication information in HTTP headers
			if (!tryAuthenticate(request, response))
			{
				// Unable to authenticate -> the error response is sent in tryAuthenticate
				return;
			}
			else
			{
				chain.doFilter(request, response);
			}
		}
	}

	/**
	 * Try to authenticate user from HTTP header
	 *
	 * @param request
	 * @param response
	 * @return true / false
	 * @throws IOException
	 */
	protected boolean tryAuthenticate(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		boolean authResult = httpAuthenticate(ApplicationType.CLIENT, request);

		if (!authResult)
		{
			// The Basic challenge makes clients resend the request with credentials. After
			// sendError, the filter chain is not continued.
			response.setHeader("WWW-Authenticate", "BASIC");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Session invalid or expired");
		}
		return authResult;
	}

	/**
	 * Authenticate user by HTTP request
	 *
	 * @param application
	 * @param req
	 * @return true if the login succeeded
	 */
	protected boolean httpAuthenticate(ApplicationType application, HttpServletRequest req)
	{
		try
		{
			// httpLogin reads the credentials itself. The request is used here only to log the
			// remote address.
			loginStrategy.httpLogin(application);
			return true;
		}
		catch (LoginException ex)
		{
			if (ex instanceof NoLoginModuleException)
			{	
				// A NoLoginModuleException that is not loggable fails silently. All other login
				// failures are written to the security log with the client IP.
				if (!((NoLoginModuleException)ex).isLoggable()) return false;
			}
			
			String reason = ex.getMessage();
			LogService.securityLogger().warn(String.format("Authentication failed from IP %s (%s[http]) - %s", req.getRemoteAddr(), application, reason));
			return false;
		}
	}
}
