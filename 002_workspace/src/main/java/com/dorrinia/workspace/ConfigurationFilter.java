/*
 * Lets requests through to the filter chain only once the lifecycle manager reports the server as
 * INITIALIZED; during any other state each request is redirected to the server status page
 * instead.
 */
package com.dorrinia.workspace;

import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class ConfigurationFilter implements Filter {
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		LifecycleManager.ServerState ss = LifecycleManager.getServerState();
		switch(ss) {
			case INITIALIZED:
				chain.doFilter(request, response);
				break;
			// Every other state redirects without calling the chain, so later filters and servlets
			// never see the request.
			default:
				HttpServletResponse res = (HttpServletResponse) response;
				res.sendRedirect("/server/status/");
		}
	}

	@Override
	public void destroy() {
		// nothing to do
	}

	@Override
	public void init(FilterConfig filterConfig) {
		// nothing to do
	}

}
