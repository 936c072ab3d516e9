/*
 * Answers GET requests by forwarding the request and response to the mobile page JSP under
 * WEB-INF; Guice keeps a single servlet instance.
 */
package com.dorrinia.workspace;

import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class MobilePageServlet extends BaseServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpUtils.forwardTo("/WEB-INF/jsp/mobilepage.jsp", request, response);
    }
}
