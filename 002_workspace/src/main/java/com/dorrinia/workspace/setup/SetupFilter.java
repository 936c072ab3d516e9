/*
 * Limits the server to setup pages while it is in setup mode. Any request path outside /setup/ and
 * /assets/ is redirected to the setup page.
 */
package com.dorrinia.workspace.setup;

import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class SetupFilter implements Filter {  
    
    @Override
    public void init(FilterConfig fc) throws ServletException {
    }
    
    @Override
    public void doFilter(final ServletRequest srq, final ServletResponse sr, final FilterChain fc)
            throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) srq;
        final HttpServletResponse response = (HttpServletResponse) sr;
        
        // The path is lowercased before the check, so /Setup/api/jsonrpc/ passes like
        // /setup/api/jsonrpc/.
        final String uri = request.getRequestURI().toLowerCase();
        if (!uri.startsWith("/setup/") && !uri.startsWith("/assets/")) {
            // Example: /setup has no trailing slash, so it does not match and is redirected to
            // /setup/?redirected=true.
            response.sendRedirect(response.encodeRedirectURL("/setup/?redirected=true"));
        } else {
            fc.doFilter(srq, sr);
        }
    }
      
    @Override
    public void destroy() {
    }  

}
