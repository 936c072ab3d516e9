/*
 * Login endpoint for the admin application: it reuses LoginServlet and reports ADMIN as the
 * application for every request.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.LoginServlet;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;

@Singleton
public class AdminLoginServlet extends LoginServlet {
    @Override
    public ApplicationType getApplication(HttpServletRequest request) {
        return ApplicationType.ADMIN;
    }
}
