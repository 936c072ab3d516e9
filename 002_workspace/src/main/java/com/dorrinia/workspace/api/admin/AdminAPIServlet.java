/*
 * Serves the admin API. AdminApiScope, injected into the base APIServlet, takes its handler
 * classes from HANDLERS, and parseParams turns each request body into the method name and
 * parameters the base class dispatches on. Request bodies are JSON objects with a required
 * "method" string and an optional "params" object.
 */
package com.dorrinia.workspace.api.admin;

import com.google.inject.Singleton;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.api.APIServlet;
import com.dorrinia.workspace.setup.SetupHandler;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

@Singleton
public class AdminAPIServlet extends APIServlet {
    @Inject
    public AdminAPIServlet(AdminApiScope scope) {
        super(scope);
    }

    /**
     * Returned by AdminApiScope.includeAPIHandlers as the handler set for the admin scope.
     */
    public static Class<APIHandler> HANDLERS[] = new Class[]{
        AdminHandler.class,
        UsersHandler.class,
        DirectoryServiceHandler.class,
        CertificatesHandler.class,
        UpdateHandler.class,
        BackupHandler.class,
        LogsHandler.class,
        ProductRegistrationHandler.class,
        UserVoiceHandler.class,
        ServerHandler.class,
        SessionHandler.class,
        SetupHandler.class,
        UserGroupsHandler.class,
        EmailSettingsHandler.class,
        SupportIncidentHandler.class,
        StoreHandler.class,
        AntivirHandler.class,
        StorePathHandler.class,
        ExternalSharingHandler.class,
        TechnicalSupportHandler.class
    };

    /**
     * Not part of HANDLERS, so AdminApiScope does not include these two classes.
     */
    public static Class<APIHandler> CLOUD_EXTENSIONS[] = new Class[]{
        CloudUsersHandler.class,
        CloudLicensingHandler.class
    };

    @Override
    protected APICallParams parseParams(HttpServletRequest request) throws WorkspaceServerException {
        try {
            // The whole body is read and parsed as one JSON object; getString throws when "method"
            // is absent, which the catch below turns into InvalidParametersException.
            JSONObject requestJson = new JSONObject(IOUtils.toString(request.getReader()));
            String methodName = requestJson.getString("method");
            HttpUtils.setJSONRequestId(request, requestJson);
            JSONObject methodParams;
            // isNull is true both when "params" is missing and when it is JSON null, so
            // {"method":"Settings.get"} and {"method":"Settings.get","params":null} both get an
            // empty parameter object.
            if (!requestJson.isNull("params")) {
                methodParams = requestJson.getJSONObject("params");
            } else {
                methodParams = new JSONObject();
            }
            return new APICallParams(methodName, methodParams, null);
        } catch (Exception ex) {
            // Any failure, whether an unreadable body, malformed JSON or a non-object "params",
            // becomes InvalidParametersException carrying the original message.
            throw new InvalidParametersException(ex.getMessage());
        }
    }
}
