/*
 * Guards a JSP. At the end tag it checks that the request has valid tenants and an authorization
 * for the configured application type. If not, it includes the login redirect page and stops the
 * rest of the page. A request marked by disableValidationForRequest skips the check entirely.
 * Tenant storage, request context and authorizer are resolved from the service provider when the
 * tag is created.
 */
package com.dorrinia.workspace.tags;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class ValidateAuthorization extends BaseTag {

	/**
	 * Request attribute that skips the check only when it holds Boolean.TRUE; any other value, or
	 * none, keeps the check.
	 */
	public static final String SKIP_AUTHORIZATION_ATTR = "skip_authorization";

	protected final TenantStorage storage = ApplicationServiceProvider.getInstance(TenantStorage.class);
	protected final RequestContext context = ApplicationServiceProvider.getInstance(RequestContext.class);
	protected final Authorizer authorizer = ApplicationServiceProvider.getAuthorizer();

	protected ApplicationType type;

	public void setType(ApplicationType type) {
		this.type = type;
	}

	@Override
	public Tag getParent() {
		return parent;
	}

	@Override
	public int doStartTag() throws JspException {
		params.put(REDIRECT_PAGE, "/WEB-INF/jspf/loginRedirect.jsp");
		return Tag.EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		HttpServletRequest r = getRequest();
		if (Boolean.TRUE.equals(r.getAttribute(SKIP_AUTHORIZATION_ATTR))) {
			return Tag.EVAL_PAGE;
		}
		if (!isAuhorized(r)) {
			try {
				paramsToRequest(r);

				final Tenant current = storage.getCurrent();
				// The tenant's URL name is passed to the redirect page as attribute t only for a
				// real tenant, never for the null tenant.
				if (!Tenant.NULL_TENANT.equals(current)) {
					r.setAttribute("t", current.getURLName());
				}

				include(params.get(REDIRECT_PAGE));
				return Tag.SKIP_PAGE;
			} catch (Exception ex) {
				throw new JspException("Could not properly include login page redirect", ex);
			}

		}

		return Tag.EVAL_PAGE;
	}

	@Override
	public void release() {
		// Besides clearing params, drops the page context and parent, so a released instance keeps
		// no reference to the finished page.
		super.release();
		pc = null;
		parent = null;
	}

	private boolean isAuhorized(HttpServletRequest r) {
		// Both conditions must hold, and with no valid tenants the authorizer is not asked at all.
		return context.hasValidTenants() && authorizer.hasValidAuthorization(type);
	}

	public static void disableValidationForRequest(HttpServletRequest r) {
		r.setAttribute(SKIP_AUTHORIZATION_ATTR, Boolean.TRUE);
	}
}
