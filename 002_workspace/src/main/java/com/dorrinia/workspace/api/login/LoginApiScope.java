/*
 * Exposes the login API handlers together with the version handler, and turns certain call
 * failures from desktop clients into login errors. includeAPIHandlers builds the handler class
 * list from LoginApiServlet.HANDLERS and then adds VersionHandler. execute hands each call to the
 * superclass. When that call fails with METHOD_NOT_FOUND or INVALID_CALL and the request comes
 * from a desktop client, execute throws a LoginException that points at an outdated client. Every
 * other failure is rethrown unchanged.
 */
package com.dorrinia.workspace.api.login;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.api.APIFactory;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.api.client.ClientAPIMethodAccessChecker;
import com.dorrinia.workspace.api.client.OnPremiseAPIScope;
import com.dorrinia.workspace.api.client.VersionHandler;
import com.dorrinia.workspace.login.LoginException;

import java.util.ArrayList;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LoginApiScope extends OnPremiseAPIScope {
    @Inject
    public LoginApiScope(
                         APICallRegistry registry,
                         APIFactory apiFactory,
                         ClientAPIMethodAccessChecker securityChecker) {
        super(registry, apiFactory, securityChecker);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Class<APIHandler>[] includeAPIHandlers() {
        ArrayList<Class<? extends APIHandler>> include = new ArrayList<>();
        include.addAll(Arrays.asList(LoginApiServlet.HANDLERS));
        include.add(VersionHandler.class);
        // The typed array is built as a raw Class array, so the cast to Class<APIHandler>[] is
        // unchecked; the annotation above silences that warning.
        return include.toArray(new Class[include.size()]);
    }

    @Override
    public Object execute(APIChannel apiChannel, APICallParams params) throws WorkspaceServerException {
        try {
            return super.execute(apiChannel, params);
        } catch (WorkspaceServerException ex) {
            // Only these two error codes, and only for desktop clients, are replaced; a web client
            // that hits an unknown method still gets the original exception.
            if (HttpUtils.isDesktopClient(apiChannel.getRequest()) && (ex.getErrorCode() == ErrorCode.METHOD_NOT_FOUND || ex.getErrorCode() == ErrorCode.INVALID_CALL)) {
                throw new LoginException("Probably old desktop client version.");
            } else {
                throw ex;
            }
        }
    }
}
