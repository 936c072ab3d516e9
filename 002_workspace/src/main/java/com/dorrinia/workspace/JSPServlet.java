/*
 * Forwards every GET request to an index.jsp under /WEB-INF/jsp, chosen from the servlet path and
 * the path info. For example, servlet path "/admin" with path info "/users" forwards to
 * /WEB-INF/jsp/admin/users/index.jsp.
 */
package com.dorrinia.workspace;

import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet forwarding requests to the index.jsp page matching the request path.
 */
@Singleton
public class JSPServlet extends BaseServlet
{
    private static final String JSP_FILE = "index.jsp";

    public JSPServlet()
    {
        super(false);
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("/WEB-INF/jsp");
        appendPath(sb, req);
        sb.append(JSP_FILE);
        HttpUtils.forwardTo(sb.toString(), req, resp);
    }

    protected void appendPath(StringBuilder sb, HttpServletRequest req)
    {
        String path = req.getServletPath();
        if (path != null) {
            // A servlet path that names index.jsp itself is cut back to its directory, so
            // "/help/index.jsp" becomes "/help/" and the file name is not appended twice.
            if (path.endsWith(JSP_FILE)) {
                path = path.substring(0, path.lastIndexOf(JSP_FILE));
            }
            sb.append(path);
        }
        path = req.getPathInfo();
        if (path != null) {
            sb.append(path);
        }
        // Guarantees a separator before the file name appended by doGet; the buffer is never empty
        // here because of the prefix.
        if (sb.charAt(sb.length() - 1) != '/') {
            sb.append("/");
        }
    }
}
