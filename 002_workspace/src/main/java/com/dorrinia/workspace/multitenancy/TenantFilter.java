/*
 * Servlet filter that binds a tenant to each request thread for the rest of the chain. The tenant
 * is found by looking up the first servlet-path segment as a URL id. When there is no segment, or
 * the segment names a reserved path, the current user's tenant is used instead. The chain then
 * runs inside MultitenantEnvironment, and lookup or binding failures become a 500 response.
 */
package com.dorrinia.workspace.multitenancy;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class TenantFilter implements Filter {

	/**
	 * First path segments that are never treated as tenant ids; matching is case-sensitive.
	 */
	public static final Set<String> EXCLUDED_TENANTS = ImmutableSet.copyOf(new String[] {
			"assets", "meta-inf", "web-inf", "favicon.ico", "robots.txt", "update", "admin", "login", "server", "netbeans-tomcat-status-test", "manager", "mobile"});

	private MultitenantEnvironment environment;
	private TenantSelector selector;
	private RequestContext context;

	@Inject
	public void setSelector(TenantSelector selector) {
		this.selector = selector;
	}

	@Inject
	public void setEnvironment(MultitenantEnvironment environment) {
		this.environment = environment;
	}

	@Inject
	public void setContext(RequestContext context) {
		this.context = context;
	}

	@Override
	public void init(FilterConfig fc) throws ServletException {
	}

	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		try {
			Tenant tenant = computeTenant(req);
			environment.doWorkInContextOf(tenant, new MultitenantWorkUnit() {
				@Override
				public Object doWork(Tenant currentTenant) throws Exception {
					chain.doFilter(request, response);
					return null;
				}
			});
		} catch (WorkspaceServerException ex) {
			// Exceptions from later filters or servlets are also wrapped by the environment and
			// arrive here. An error is sent only if the response is not yet committed.
			LogService.mainLogger().error("Failed to execute in multi-tenant environment: {} ({})", req.getRequestURI(), ex.getMessage());

			if (!res.isCommitted()) {
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	@Override
	public void destroy() {
	}

	private String parseTenant(HttpServletRequest req) {
		String servletPath = req.getServletPath();
		if (servletPath == null) {
			return null;
		}
		// Searching from index 1 skips the leading slash: /acme/docs gives acme, /acme gives acme,
		// and / gives null.
		int index = servletPath.indexOf("/", 1);
		String tenant = index < 0 ? servletPath.substring(1) : servletPath.substring(1, index);
		return tenant.length() == 0 ? null : tenant;
	}

	private Tenant computeTenant(HttpServletRequest req) throws WorkspaceServerException {
		String urlTenant = parseTenant(req);
		// The user's tenant is read first and serves as the fallback whenever the path carries no
		// tenant id.
		Tenant tenant = context.getTenantOfCurrentUser();
		if (urlTenant == null) {
			return tenant;
		}

		if (EXCLUDED_TENANTS.contains(urlTenant)) {
			return tenant;
		}
		return selector.selectByUrlId(urlTenant);
	}
}
