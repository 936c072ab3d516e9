/*
 * Handles the browser's return from the card form without a login check. It connects a BillingApi
 * without a tenant. verifyCreditCardCallback then checks the signed request and loads the account
 * named in it, and setFirstPaymentMethod uses that account.
 */
package com.dorrinia.workspace.billing;

import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.HttpUtils;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class CreditCardCallbackServlet extends BaseServlet {
    private MirilioProvider mirilioProvider;

    @Inject
    public void setMirilioProvider(MirilioProvider mirilioProvider) {
        this.mirilioProvider = mirilioProvider;
    }

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        BillingApi backend = null;
        try {
            backend = new BillingApi(mirilioProvider);

            // Verification must run before setFirstPaymentMethod, because only verification sets
            // the account that call reads; a failed check is answered with 401.
            if (backend.verifyCreditCardCallback(request)) {
                // The first payment method is set only when success is exactly true. The JSP is
                // shown for any verified callback, and the result of setFirstPaymentMethod is not
                // checked.
                if ((request.getParameter("success") != null) &&
                        (request.getParameter("success").equals("true"))) {
                    backend.setFirstPaymentMethod(request);
                }
                HttpUtils.forwardTo("/WEB-INF/jsp/billing/cccallback.jsp",
                        request, response);
            } else {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                        "Security check failed");
            }
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    e.getMessage());
        } finally {
            if (backend != null) {
                backend.close();
            }
        }
    }
}
