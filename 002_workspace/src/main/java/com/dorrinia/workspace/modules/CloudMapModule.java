/*
 * Supplies the CloudMap servlet table and the access filters for the cloud deployment.
 * configureAccessFilters registers three filters in order: a redirect for the bare root path,
 * TenantFilter for every path outside an exclusion list, and the authentication filter from
 * doAuthFilter. Guice Servlet runs filters in the order they are registered. The map is built once
 * on first use and reused by later getMap and getMapping calls.
 */
package com.dorrinia.workspace.modules;

import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.multitenancy.TenantFilter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CloudMapModule extends ServletMapModule {

    private Map map = null;

    @Override
    public Map getMap() {
        // Lazy creation means every lookup made during configuration reads the same CloudMap
        // instance.
        if (map == null) {
            map = new CloudMap();
        }
        return map;
    }

    @Override
    protected void configureAccessFilters() {
        filter("/", new String[0]) 
                .through(new Filter() { //this little Filter redirects root to the login page or the current tenant's page
                    @Override
                    public void init(FilterConfig fc) throws ServletException {
                    }
                    @Override
                    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
                        HttpServletRequest req = (HttpServletRequest) request;
                        HttpServletResponse res = (HttpServletResponse) response;
                        
                        // getSession(false) does not create a session, so a visitor without one is
                        // sent to "/login/" rather than being given an empty session.
                        HttpSession session = req.getSession(false);
                        StringBuilder redirectURI = new StringBuilder();
                        
                        if (session == null) {
                            redirectURI.append("/login/");
                        } else {
                            Tenant currentTenant = (Tenant) session.getAttribute("currentTenant");
                            
                            if (currentTenant == null) {
                                redirectURI.append("/login/");
                            } else {
                                redirectURI.append("/");
                                // A tenant whose URL name is "acme" yields "/acme/", which the
                                // tenant-prefixed patterns in CloudMap then handle.
                                redirectURI.append(currentTenant.getURLName());
                                redirectURI.append("/");
                            }
                        }
                        // chain.doFilter is never called, so the root request ends with this
                        // redirect.
                        res.sendRedirect(redirectURI.toString());
                    }
                    @Override
                    public void destroy() {
                    }
                });
        filterAllServletsWithoutStatics().through(TenantFilter.class);
        doAuthFilter();
    }

    private FilterKeyBindingBuilder filterAllServletsWithoutStatics() {
        // Produces a negative lookahead such as "^(?!/assets/|/login/|...).*". The first URL of
        // each named mapping is inserted as is, so pattern mappings act as regex alternatives
        // inside it.
        return filterRegex(buildExcludePattern(
                "/assets/",
                "/login/",
                "/admin/login/",
                "/mobile/login/",
                "/server/data",
                getMapping(ServletNames.ADMIN_LOGIN).getUrls()[0],
                getMapping(ServletNames.CLIENT_LOGIN).getUrls()[0],
                getMapping(ServletNames.DOWNLOAD).getUrls()[0],
                getMapping(ServletNames.CERTIFICATE).getUrls()[0],
                getMapping(ServletNames.UPDATE).getUrls()[0],
                getMapping(ServletNames.MIRILIO_CALLOUT).getUrls()[0]));
    }
}
