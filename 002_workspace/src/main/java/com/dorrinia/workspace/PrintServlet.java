/*
 * Serves print pages. A GET whose path, as returned by pathFrom for /print, is a slash followed by
 * a decimal number is forwarded to the print JSP with that number as the itemId request attribute;
 * any other path gets a 404.
 */
package com.dorrinia.workspace;

import com.google.inject.Singleton;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class PrintServlet extends BaseServlet {

    /**
     * matches() must cover the whole path, so "/42" passes but "/42/" and "/abc" do not.
     */
    private static final Pattern urlPattern = Pattern.compile("/([0-9]+)");

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String pathInfo = pathFrom("/print", request);
        Matcher m = urlPattern.matcher(pathInfo);

        if (!m.matches()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL format");
        } else {
            // The id is stored as a Long; digits beyond Long.MAX_VALUE make parseLong throw
            // NumberFormatException, which is not caught here.
            request.setAttribute("itemId", Long.parseLong(m.group(1)));
            HttpUtils.forwardTo("/WEB-INF/jsp/print.jsp", request, response);
        }
    }
}
