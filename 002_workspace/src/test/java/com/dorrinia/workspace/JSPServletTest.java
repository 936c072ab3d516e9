/*
 * Drives JSPServlet.doGet with request and dispatcher objects made by Proxy. It checks which JSP
 * path under /WEB-INF/jsp the servlet forwards to for a given servlet path and optional path info.
 */
package com.dorrinia.workspace;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class JSPServletTest {

    private String forwardedTo;

    /**
     * Runs a GET through JSPServlet and returns the path it forwards to.
     */
    private String forward(final String servletPath, final String pathInfo) throws Exception {
        // The dispatcher answers every call with null, so forwarding does nothing; only the path
        // passed to getRequestDispatcher is checked.
        final RequestDispatcher dispatcher = (RequestDispatcher) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { RequestDispatcher.class }, (proxy, method, args) -> null);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServletPath":
                            return servletPath;
                        case "getPathInfo":
                            return pathInfo;
                        case "getRequestDispatcher":
                            // The path asked for is kept in the field, which forward returns. The
                            // response is passed as null, so doGet must not use it on these paths.
                            forwardedTo = (String) args[0];
                            return dispatcher;
                        default:
                            return null;
                    }
                });
        new JSPServlet().doGet(request, null);
        return forwardedTo;
    }

    @Test
    public void forwardsToTheIndexJspOfTheRequestPath() throws Exception {
        assertEquals("/WEB-INF/jsp/index.jsp", forward("/", null));
        assertEquals("/WEB-INF/jsp/admin/login/index.jsp", forward("/admin/login", null));
        // A trailing slash on the servlet path leads to the same directory as without it.
        assertEquals("/WEB-INF/jsp/setup/index.jsp", forward("/setup/", null));
        // Path info is appended to the servlet path: /mobile plus /login gives the mobile/login
        // directory.
        assertEquals("/WEB-INF/jsp/mobile/login/index.jsp", forward("/mobile", "/login"));
        // a request for the JSP itself gives its directory's index.jsp once
        assertEquals("/WEB-INF/jsp/admin/index.jsp", forward("/admin/index.jsp", null));
    }
}
