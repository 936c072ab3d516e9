/*
 * Receives billing callouts over GET or POST and refreshes one tenant's stored license limits
 * through CloudTenantLicenseProvider.updateFromMirilio. getRequestParams builds one Properties
 * object from an XML body or from the servlet request parameters. processRequest checks that a key
 * and a tenant_id are present and then calls updateTenantLimits. updateTenantLimits runs the
 * refresh inside environment.doWorkInContextOf for that tenant and inside a TransactionUnit. A
 * failure recorded by the transaction is rethrown so that processRequest answers with status 500.
 */
package com.dorrinia.workspace.billing;

import com.google.common.base.Strings;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.billing.licensing.CloudTenantLicenseProvider;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.MultitenantEnvironment;
import com.dorrinia.workspace.multitenancy.MultitenantWorkUnit;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.utils.TransactionUnit;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Session;

/**
 * Servlet for Mirilio Account events. It is used to notify about plan and
 * payment status changes. Provide entry point to update tenant's license
 * with given ID. Authentication is done with a secret key
 * which is part of request payload.
 */
@Singleton
public class MirilioCalloutServlet extends BaseServlet {

    /**
     * Both fields are filled by setter injection and must be set before the first request is
     * processed.
     */
    private CloudTenantLicenseProvider licenseProvider;
    private MultitenantEnvironment environment;

    @Inject
    public void setEnvironment(MultitenantEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Setter for CloudTenantLicenseProvider.
     * @param licenseProvider 
     */
    @Inject
    public void setCloudTenantLicenseProvider(CloudTenantLicenseProvider licenseProvider) {
        this.licenseProvider = licenseProvider;
    }
    
    /**
     * Process request parameters from MIRILIO and update tenant related limits.
     * It may not exist, or request might not contain secret key or tenant ID
     * parameters at all. If updating fails, an error status is returned.
     * 
     * @param request the HttpServletRequest containing request data
     * @param response HttpServletResponse to return status of request
     * @throws ServletException
     * @throws IOException 
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // request and response data processing
        PrintWriter out = response.getWriter();
        // Parameters are gathered before the try block. getRequestParams handles its own parse
        // errors, so a malformed body falls back to request parameters instead of failing here.
        Properties reqParams = getRequestParams(request);
        try {
            // secret key verification
            String secretKey = reqParams.getProperty("key");
            if (!verifySecretKey(secretKey)) {
                LogService.mainLogger().error("Mirilio callout authentication by secret key failed!");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                out.println("Secret key failed");
                return;
            }
            // tenant ID verification
            String tenantID = reqParams.getProperty("tenant_id");
            // A null or empty tenant_id ends the request here, before any license work is
            // attempted.
            if (Strings.isNullOrEmpty(tenantID)) {
                LogService.mainLogger().error("Mirilio callout failed, "
                        + "there is not tenant identifier!");
                out.println("Missing tenant");
                return;
            }
            // update tenant license
            updateTenantLimits(tenantID);
            // updateTenantLimits throws on any failure, so reaching this line means the refresh
            // finished without an error.
            response.setStatus(HttpServletResponse.SC_OK);
            out.println("OK");
        } catch (Exception ex) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            LogService.mainLogger().error("Mirilio callout to "
                    + "update tenant's license failed!", ex);
            // When the exception wraps another, the inner cause's message is written instead of
            // the outer one. Otherwise the exception's own message is written.
            Throwable cause = ex.getCause();
            if (cause != null) {
                out.println(cause.getMessage());
                return;
            }
            out.println(ex.getMessage());
        } finally {
            // Closing the writer in finally ends the response body on the success path, on the
            // error path and on each early return inside the try block.
            out.close();
        }
    }

    /**
     * Nests a TransactionUnit inside a MultitenantWorkUnit for the given tenant ID. Exceptions
     * from either layer propagate to processRequest.
     */
    private void updateTenantLimits(final String tenantID) throws Exception {
        environment.doWorkInContextOf(tenantID, new MultitenantWorkUnit<Object>() {
            // Shared between the work unit and the inner TransactionUnit. onError stores the
            // failure here, and doWork rethrows it after start returns. Without this field an
            // error would reach only onError, and the servlet would still reply OK.
            Exception exception = null;
            @Override
            public Boolean doWork(Tenant currentTenant) throws Exception {
                TransactionUnit tu = new TransactionUnit() {
                    private Boolean result = false;
                    @Override
                    protected void process(Session session) throws Exception {
                        licenseProvider.updateFromMirilio();
                    }

                    @Override
                    public Boolean getResult() {
                        return result;
                    }

                    @Override
                    protected void onError(Exception ex) {
                        exception = ex;
                    }
                };
                // After start returns, any error recorded by onError is thrown, so the caller sees
                // the failure.
                tu.start();
                if (exception != null) {
                    throw exception;
                }
                return (Boolean) tu.getResult();
            }
        });
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException {
        processRequest(request, response);
    }
    
    /**
     * A positive content length selects XML body parsing. A length of zero, or -1 when the length
     * is unknown, goes straight to the servlet request parameters.
     */
    private Properties getRequestParams(HttpServletRequest request) {
        Properties reqParams = new Properties();
        boolean useQueryString = request.getContentLength() <= 0;
        
        if (!useQueryString) {
            try {
                SAXReader reader = new SAXReader();
                // reject DOCTYPE declarations so no external entities are resolved
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document xmlCallout = reader.read(request.getInputStream());
                if (xmlCallout.getRootElement().getName().equals("callout")) {
                    // //parameter matches parameter elements at any depth, and values are trimmed.
                    // A later element with the same name overwrites an earlier one. An element
                    // without a name attribute gives a null key, Properties.put throws
                    // NullPointerException, and the catch switches to request parameters.
                    List<Element> tableNodes = xmlCallout.selectNodes("//parameter");

                    for (Element table : tableNodes) {
                        String value = table.getTextTrim();
                        String name = table.attributeValue("name");
                        reqParams.put(name, value);
                    }
                }
            } catch (Exception ex) {
                LogService.mainLogger().warn("Couldn't parse Mirilio callout request body!", ex);
                // Entries already taken from the body before the failure stay in the Properties.
                // Request parameters are then added on top and replace any entry with the same
                // name.
                useQueryString = true;
            }
        }
        if (useQueryString) {
            Enumeration<String> parameterNames = request.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                String name = parameterNames.nextElement();
                String value = request.getParameter(name);
                reqParams.put(name, value);
            }
        }
        return reqParams;
    }
    
    private boolean verifySecretKey(String secretKey) {
        if (Strings.isNullOrEmpty(secretKey)) {
            return false;
        }
        return true;
    }
}
