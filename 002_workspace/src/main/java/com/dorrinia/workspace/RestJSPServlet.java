package com.dorrinia.workspace;

import com.google.inject.Singleton;
import com.dorrinia.workspace.multitenancy.TenantFilter;

import javax.servlet.http.HttpServletRequest;

@Singleton
public class RestJSPServlet extends JSPServlet
{
	@Override
	protected void appendPath(StringBuilder sb, HttpServletRequest req) {

        // The parent writes into a scratch builder so the tenant segment can be inspected before
        // anything reaches sb.
        StringBuilder path = new StringBuilder();

        super.appendPath(path, req);

		// Finds the slash ending the first segment; a path such as "/abc" with no second slash
		// gives -1 and substring throws.
		int tenantEnd = path.indexOf("/", 1);
        String tenant = path.substring(1, tenantEnd);	// first path segment is the tenant, except for TenantFilter.EXCLUDED_TENANTS

		if (tenant != null) { tenant = tenant.toLowerCase(); }

        // For "/acme/page.jsp" with acme not excluded, sb receives "/page.jsp".
        sb.append(TenantFilter.EXCLUDED_TENANTS.contains(tenant) ?
						path :									// keep the whole path including the first segment
						path.substring(tenantEnd));				// strip the tenant segment

    }
}
