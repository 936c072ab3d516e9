/*
 * Serves the JSON-RPC endpoint used during initial setup. The request body is read as one JSON
 * object, its method name and params are taken out, and they are passed on as APICallParams. Calls
 * are refused once the server reports that it is initialized, so this endpoint only works before
 * setup completes.
 */
package com.dorrinia.workspace.setup;

import com.google.inject.Singleton;
import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.LifecycleManager;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.api.APIServlet;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

@Singleton
public class SetupAPIServlet extends APIServlet {

    @Inject
    public SetupAPIServlet(SetupApiScope scope) {
        super(scope);
    }

    /**
     * Lists SetupHandler as this servlet's handler class.
     */
    public static Class<APIHandler> HANDLERS[] = new Class[] {
            SetupHandler.class
    };

    @Override
    protected APICallParams parseParams(final HttpServletRequest request) throws WorkspaceServerException {
        APICallParams params;
        try {
            // The whole request body must be one JSON object, and its method member is required.
            JSONObject requestJson = new JSONObject(IOUtils.toString(request.getReader()));
            String methodName = requestJson.getString("method");

            HttpUtils.setJSONRequestId(request, requestJson);

            JSONObject methodParams;
            // A missing or JSON-null params member becomes an empty object, so handlers always
            // receive a non-null parameter object.
            if (!requestJson.isNull("params")) {
                methodParams = requestJson.getJSONObject("params");
            } else {
                methodParams = new JSONObject();
            }

            params = new APICallParams(methodName, methodParams, null);

        } catch (Exception ex) {
            // Any failure, including malformed JSON or a params value that is not an object, is
            // reported as invalid parameters with the original message.
            throw new InvalidParametersException(ex.getMessage());            
        }
        return params;
    }

    @Override
    protected void checkServerState() throws WorkspaceServerException {
        // Once the state is INITIALIZED, every setup call is refused with ACCESS_DENIED.
        if (LifecycleManager.getServerState() == LifecycleManager.ServerState.INITIALIZED) {
            throw new CommonActionException(ErrorCode.ACCESS_DENIED, "Sever already initialized.");
        }
    }


}
