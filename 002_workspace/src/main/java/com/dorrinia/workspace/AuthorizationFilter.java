/*
 * A servlet filter that lets a request through only when the injected Authorizer grants access to
 * ApplicationType.EXTERNAL. Otherwise it answers with status 404 and does not call the rest of the
 * chain. It is a Guice singleton, so one instance serves all requests.
 */
package com.dorrinia.workspace;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.authorize.Authorizer;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class AuthorizationFilter implements Filter {
    protected final Authorizer authorizer;

    @Inject
    public AuthorizationFilter(Authorizer authorizer) {
        this.authorizer = authorizer;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (!authorizer.hasAccessToRecource(ApplicationType.EXTERNAL)) {
            ((HttpServletResponse) response).sendError(404);
            return;
        }

        chain.doFilter(request, response);
    }

    /**
     * init and destroy have nothing to set up or release.
     */
    @Override
    public void init(FilterConfig fc) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
