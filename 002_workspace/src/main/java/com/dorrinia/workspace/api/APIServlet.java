/*
 * Serves API calls that arrive as HTTP POST requests. doPost parses the request through the
 * subclass's parseParams, checks the server state, hands the call to the shared APIScope and
 * writes the result or error back through an APIChannel. Failures are logged with password fields
 * masked and then sent to the client as error responses, and uploaded files are disposed of
 * however the request ends.
 */
package com.dorrinia.workspace.api;

import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.HttpsRedirectFilter;
import com.dorrinia.workspace.LifecycleManager;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.login.UnauthorizedException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.utils.JSONUtils;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public abstract class APIServlet extends BaseServlet
{
    protected APIScope scope;
    protected RequestContext context;
    
    public APIServlet(APIScope scope) {
        this.scope = scope;
    }

    @Inject
    public void setContext(RequestContext context) {
        this.context = context;
    }

    @Override
    protected void doPost(
            HttpServletRequest request,
            HttpServletResponse response
    ) throws ServletException, IOException
    {
        APICallParams methodParams = null;
        APIChannel channel = createChannel(request, response);
        // Stays true when parsing fails, so errors raised before or during parsing are sent as
        // JSON; it turns false only once parsed params carry files.
        boolean sendJSONContentType = true; // content-type when sending result
        try {
            HttpsRedirectFilter.checkHttpMismatch(request); // check for HTTP mismatch error
            methodParams = parseParams(request);
            sendJSONContentType = methodParams == null || methodParams.getFiles() == null;
            logMethodParams(methodParams);
            Object result = callMethod(channel, methodParams);
            logMethodResponse(methodParams, result);
            try {
                // A null result, which APIScope.execute returns only for asynchronous methods,
                // sends nothing here; a failure to serialize the result is logged, not reported to
                // the client.
                if (result != null) {
                    channel.sendResult(result, sendJSONContentType);
                }
            } catch (JSONException ex) {
                LogService.mainLogger().error("Failed to send response JSON object", ex);
            }
        } catch (UnauthorizedException ex) {
            // UnauthorizedException is passed to handleWorkspaceException, so it is a
            // WorkspaceServerException subtype and its catch must stay before the general one. It
            // is answered without being logged.
            handleWorkspaceException(ex, channel, sendJSONContentType);
            return;
        } catch (WorkspaceServerException ex) {
            // Errors whose cause chain holds a CommonActionException are warned to the API details
            // log only, and all others to the main log. Each message carries the method name,
            // user, client and masked params.
            if (isCausedByCommonAction(ex)) {
                // CommonActionExceptions go to the API details log only
                if (LogService.apiDetailsLogger().isWarnEnabled()) {
                    String message = buildErrorMessage(methodParams, channel, ex.getMessage());
                    LogService.apiDetailsLogger().warn(message, ex);
                }
            } else {
                String message = buildErrorMessage(methodParams, channel, ex.getMessage());
                LogService.mainLogger().warn(message, ex);
            }
            handleWorkspaceException(ex, channel, sendJSONContentType);
            return;
        } finally {
            // Runs on every exit, including exceptions that are not WorkspaceServerException, so
            // uploaded files are released; methodParams is still null when parsing failed.
            if (methodParams != null) {
                methodParams.disposeUploadedFiles();
            }
        }
    }

    private String buildErrorMessage(APICallParams methodParams, APIChannel channel, String message)
    {
        JSONObject paramsJSON = methodParams != null ? methodParams.getParams() : null;
        if (paramsJSON != null) paramsJSON = hideSensitiveParams(paramsJSON);
        // The user is shown as the principal name, prefixed by the tenant's public id and a slash
        // when the current user has a tenant, as in publicId/principal.
        Tenant tenant = context.getTenantOfCurrentUser();
        return String.format("Exception when invoking method %s (user=%s, %s)\nParams: %s\nMessage: %s",
                methodParams != null ? methodParams.getName() : null,
                    Tenant.isNull(tenant)
                        ? context.getCurrentUserPrincipalName()
                        : tenant.getPublicId() + "/" + context.getCurrentUserPrincipalName(),
                context.clientInfoString(), paramsJSON, message);
    }

    boolean isCausedByCommonAction(Throwable t)
    {
        // Walks the whole cause chain, so a CommonActionException wrapped at any depth counts,
        // such as one kept as the cause by APIScope's INTERNAL_ERROR wrapping.
        while (t != null) {
            if (t instanceof CommonActionException) return true;
            t = t.getCause();
        }
        return false;
    }

    private void handleWorkspaceException(WorkspaceServerException ex, APIChannel channel,
            boolean sendJSONContentType) throws IOException
    {
        try {
            channel.sendError(ex, sendJSONContentType);
        } catch (JSONException jex) {
            LogService.mainLogger().error("Failed to send Exception JSON object", jex);
        }
        // Reached after every error response, whether or not the error JSON could be written.
        channel.finishAsync();
    }

    public Object callMethod(
            APIChannel channel,
            APICallParams methodParams
    ) throws WorkspaceServerException
    {
        // Refuses calls before they reach the scope while the server is uninitialized or its
        // configuration is broken.
        checkServerState();

        return scope.execute(channel, methodParams);
    }

    protected abstract APICallParams parseParams(HttpServletRequest request) throws WorkspaceServerException;

    public APIChannel createChannel(
            HttpServletRequest request,
            HttpServletResponse response)
    {
        return new APIChannel(request, response);
    }

    private void logMethodParams(APICallParams methodParams)
    {
        Logger logger = LogService.requestsDebugLogger();
        if (logger.isDebugEnabled()) {
            try {
                JSONObject params = methodParams.getParams();
                params = hideSensitiveParams(params);
                logger.debug("Request parameters for method call {}:\n{}", methodParams.getName(), params.toString(2));
            } catch (JSONException ex) {
                // ignore
            }
        }
    }
    
    private JSONObject hideSensitiveParams(JSONObject params)
    {
        // Masks password, oldPassword and newPassword values with asterisks. If a replacement
        // throws JSONException, the params from the last successful step are returned, so logging
        // goes on.
        try {
            // hide passwords
            params = JSONUtils.replaceKey(params, "password", "*****");
            params = JSONUtils.replaceKey(params, "oldPassword", "*****");
            params = JSONUtils.replaceKey(params, "newPassword", "*****");
            return params;
        } catch (JSONException ex) {
            // ignore
            return params;
        }
    }

    private void logMethodResponse(APICallParams methodParams, Object result)
    {
        if (result == null) return;
        Logger logger = LogService.requestsDebugLogger();
        if (!logger.isDebugEnabled()) return;
        String res = result.toString();
        // Responses over 1000 characters are cut and marked with an ellipsis; a 2500-character
        // result logs its first 1000 characters followed by the ellipsis.
        if (res.length() > 1000) {
            res = res.substring(0, 1000);
            LogService.requestsDebugLogger().debug("Response for method call {}:\n{}…", methodParams.getName(), res);
        } else {
            LogService.requestsDebugLogger().debug("Response for method call {}:\n{}", methodParams.getName(), res);
        }
    }

    protected void checkServerState() throws WorkspaceServerException
    {
        // Only these two states raise errors; every other state lets the call proceed.
        switch (LifecycleManager.getServerState()) {
            case BROKEN_CONFIG:
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                        String.format("Unexpected server state %s", LifecycleManager.getServerState()));
            case NOT_INITIALIZED:
                throw new WorkspaceServerException(ErrorCode.SERVER_NOT_INITIALIZED);
        }
    }
}
