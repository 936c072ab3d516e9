/*
 * Serves the billing pages and backend calls. Every GET and POST must first pass doAuthorization.
 * After that, the path after /billing/ selects a JSP, the JSON action dispatcher for POST, or the
 * PDF download for GET. Each backend request builds a new BillingApi for the current tenant and
 * picks the action from the type parameter, ignoring letter case. The api is closed in a finally
 * block. The servlet is a singleton, so the collaborators injected into its fields are shared by
 * all requests.
 */
package com.dorrinia.workspace.billing;

import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.billing.licensing.CloudTenantLicenseProvider;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.login.UnauthorizedException;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.zilla.util.JsonErrorResponse;
import com.dorrinia.zilla.util.JsonException;
import com.dorrinia.zilla.util.JsonResponse;

import java.io.IOException;
import java.io.PrintWriter;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class BillingServlet extends BaseServlet {
    private MirilioProvider mirilioProvider;
    protected Authorizer authorizer;
    protected RequestContext context;
    /**
     * Passed to the license and upgrade-option actions, which read license data through it rather
     * than through the billing account.
     */
    private CloudTenantLicenseProvider tenantLicenseManager;

    public BillingServlet() {
        super(false);
    }

    @Inject
    public void setAuthorizer(Authorizer authorizer) {
        this.authorizer = authorizer;
    }

    @Inject
    public void setMirilioProvider(MirilioProvider mirilioProvider) {
        this.mirilioProvider = mirilioProvider;
    }

    @Inject
    public void setContext(RequestContext context) {
        this.context = context;
    }

    @Inject
    public void setTenantLicenseManager(
            CloudTenantLicenseProvider tenantLicenseManager) {
        this.tenantLicenseManager = tenantLicenseManager;
    }

    /**
     * Runs three checks in order and stops at the first failure, after already sending a redirect
     * or an error. A false return tells the caller the request is answered and nothing more should
     * be written. A user without client authorization is sent to /login/. A missing tenant, or a
     * user who is not a full admin, gets 403.
     */
    private boolean doAuthorization(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        if (!authorizer.hasValidAuthorization(ApplicationType.CLIENT)) {
            response.sendRedirect("/login/");
            return false;
        }

        if (!context.hasValidTenants()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Invalid credentials");
            return false;
        }
        try {
            authorizer.checkAdminAuthorizationOfCurrentUser(AdminRole.FULL_ADMIN);
        } catch (UnauthorizedException ex) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Invalid credentials");
            return false;
        }
        return true;
    }

    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json;charset=UTF-8");
        if (doAuthorization(request, response)) {
            String pathInfo = pathFrom("/billing/", request);
            // Matches by prefix, so any path that begins with backend is accepted.
            if (pathInfo.startsWith("backend")) {
                doJsonApi(request, response);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                        "Invalid URL");
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        if (doAuthorization(request, response)) {
            String pathInfo = pathFrom("/billing/", request);
            // Page routes also match by prefix, and pages and the backend pass through the same
            // authorization.
            if (pathInfo.startsWith("account")) {
                HttpUtils.forwardTo("/WEB-INF/jsp/billing/account.jsp", request,
                        response);
            } else if (pathInfo.startsWith("upgrade")) {
                HttpUtils.forwardTo("/WEB-INF/jsp/billing/upgrade.jsp",
                        request, response);
            } else if (pathInfo.startsWith("backend")) {
                doGetApi(request, response);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                        "Invalid URL");
            }
        }
    }

    private void doJsonApi(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        JsonResponse json;

        String type = request.getParameter("type");
        // A missing type yields a JSON error rather than an HTTP error, so the client still gets a
        // JSON reply.
        if (request.getParameter("type") == null) {
            json = new JsonErrorResponse("The parameter 'type' is not set. " +
                    "No action selected.", null);
        } else {
            BillingApi backend = null;
            try {
                // The constructor loads the tenant's billing account and throws if none is found;
                // the catch below puts that message into the JSON error.
                backend = new BillingApi(mirilioProvider, context.
                        getTenantOfCurrentUser());
                if (type.equalsIgnoreCase("GetExistingIframeSrc")) {
                    json = backend.getExistingIframeSrc(request);
                } else if (type.equalsIgnoreCase("GetLicense")) {
                    json = backend.getLicense(tenantLicenseManager);
                } else if (type.equalsIgnoreCase("GetUpgradeOptions")) {
                    json = backend.getUpgradeOptions(tenantLicenseManager);
                } else if (type.equalsIgnoreCase("PreviewChargeSummary")) {
                    json = backend.previewChargeSummary(request);
                } else if (type.equalsIgnoreCase("ProcessChargeSummary")) {
                    json = backend.processChargeSummary(request);
                } else if (type.equalsIgnoreCase("RemovePaymentMethod")) {
                    json = backend.removePaymentMethod(request);
                } else if (type.equalsIgnoreCase("UpdateContact")) {
                    json = backend.updateContact(request);
                } else if (type.equalsIgnoreCase(
                        "ChangeDefaultPaymentMethod")) {
                    json = backend.changeDefaultPaymentMethod(request);
                } else if (type.equalsIgnoreCase("GetCompleteSummary")) {
                    json = backend.getCompleteSummary(request);
                } else if (type.equalsIgnoreCase("GetPaymentMethodSummary")) {
                    json = backend.getPaymentMethodSummary(request);
                } else {
                    json = new JsonErrorResponse("The action selected ('" +
                            type + "') is not supported by the backend.", null);
                }
            } catch (Exception e) {
                // The actions turn their own failures into JSON errors, so this catch covers
                // failures from the constructor, such as a missing billing account.
                json = new JsonErrorResponse(e.getMessage(), e);
            } finally {
                // backend stays null when the constructor throws, so close is called only on an
                // api that was built.
                if (backend != null) {
                    backend.close();
                }
            }
        }
        PrintWriter out = response.getWriter();
        try {
            out.print(json.getJSON());
        } catch (JsonException e) {
            LogService.mainLogger().error("Cannot serialize billing response", e);
            // JSON that cannot be serialized is logged and answered with a 500 that carries the
            // exception message.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    e.getMessage());
        }
        out.close();
    }

    private void doGetApi(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        String type = request.getParameter("type");
        // Unlike the JSON dispatcher, the GET backend reports a missing or unknown type with HTTP
        // 404, because its replies are files rather than JSON.
        if (request.getParameter("type") == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    "The parameter 'type' is not set. No action selected.");
        } else {
            BillingApi backend = null;
            try {
                backend = new BillingApi(mirilioProvider, context.
                        getTenantOfCurrentUser());
                if (type.equalsIgnoreCase("GetLastPdf")) {
                    // getLastPdf writes the response itself, including its own text fallback when
                    // it fails.
                    backend.getLastPdf(request, response);
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND,
                            "The action selected ('" + type + "') " +
                            "is not supported by the backend.");
                }
            } catch (Exception e) {
                // Constructor failures, such as no billing account for the tenant, become a 500
                // that carries the exception message.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        e.getMessage());
            } finally {
                if (backend != null) {
                    backend.close();
                }
            }
        }
    }
}
