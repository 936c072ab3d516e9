/*
 * Exposes administrator API calls that read, replace and test the directory-service connection
 * settings and that start or report directory synchronization. get and set both work on the
 * configuration the manager has stored. set applies the request's "domain" object to that stored
 * object, validates it, hands it back to the manager and logs it without the password.
 * testConnection builds a separate configuration from the request, may borrow the stored password,
 * runs its test, and turns any failure into one error entry in the response instead of throwing.
 * The sync calls act on the running SynchronizedDS that the manager returns, and getDs fails when
 * there is none.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.directory.DirectoryServiceConfig;
import com.dorrinia.workspace.directory.DirectoryServiceException;
import com.dorrinia.workspace.directory.DirectoryServiceManager;
import com.dorrinia.workspace.directory.SynchronizedDS;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.NoopTranslator;
import com.dorrinia.workspace.utils.Status;
import com.dorrinia.workspace.validation.Validator;

import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.naming.PartialResultException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.CommunicationException;

public class DirectoryServiceHandler extends APIHandler {
    /**
     * Source of both the stored configuration and the running synchronized service; injected once
     * and shared by every call.
     */
    private DirectoryServiceManager manager;

    @Inject
    public DirectoryServiceHandler(DirectoryServiceManager manager) {
        this.manager = manager;
    }

    @APICall(method = "DirectoryService.get", adminRole = AdminRole.AUDITOR)
    public JSONObject get() throws JSONException, WorkspaceServerException {
        JSONObject rv = new JSONObject();
        // The stored configuration goes under the "domain" key, the same key that set and
        // testConnection read from their parameters.
        rv.put("domain", manager.getStoredConfiguration().toJSON());
        return rv;
    }

    @APICall(method = "DirectoryService.set", adminRole = AdminRole.FULL_ADMIN)
    public void set(JSONObject params) throws JSONException, WorkspaceServerException {
        // getJSONObject throws JSONException when the request has no "domain" object.
        JSONObject directoryService = params.getJSONObject("domain");
        DirectoryServiceConfig dsc = manager.getStoredConfiguration();
        // The request values go onto the stored configuration object itself, not onto a fresh one
        // as in testConnection.
        dsc.applyJSON(directoryService);
        // Validation runs before applyConfiguration, so a failure raised here stops the change
        // before the manager sees it.
        Validator.validate(dsc);
        manager.applyConfiguration(dsc);
        // The password is removed from the request object only after applyJSON has used it, so the
        // log line below never carries it.
        directoryService.remove("password");
        LogService.configLog(String.format("Directory service configuration updated: %s", directoryService));
    }

    @APICall(method = "DirectoryService.testConnection", adminRole = AdminRole.AUDITOR)
    public JSONObject testConnection(JSONObject params) throws JSONException, WorkspaceServerException {
        // Holds the mapped failure; staying null means the test passed and the reply gets an empty
        // errors array.
        WorkspaceServerException exception = null;
        JSONObject domainProperties = params.getJSONObject("domain");
        try {
            // A new configuration keeps the test from touching the stored one.
            DirectoryServiceConfig dirConfig = new DirectoryServiceConfig();
            dirConfig.applyJSON(domainProperties);
            // A null or empty password both count as not given.
            if (dirConfig.getPasswordUnscrambled() == null || dirConfig.getPasswordUnscrambled().length() == 0) {
                String currentPassword = null;
                // if a password was not specified, let's try to find current password
                DirectoryServiceConfig currentConfig = manager.getStoredConfiguration();
                if (currentConfig != null) {
                    currentPassword = currentConfig.getPasswordUnscrambled();
                }
                if (currentPassword != null && currentPassword.length() != 0) {
                    // the stored password goes only to a host that a full administrator tests
                    authorizer.checkAdminAuthorizationOfCurrentUser(AdminRole.FULL_ADMIN);
                    dirConfig.setPasswordUnscrambled(currentPassword);
                } else if (dirConfig.getUsername() != null && dirConfig.getUsername().length() > 0) {
                    // Thrown inside the try, so the catch below handles it; unless it carries one
                    // of the causes matched there, it ends in the last branch and its message
                    // becomes the reported error.
                    throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("No password was specified", "serverMessage"));
                }
            }
            dirConfig.test();
        } catch (DirectoryServiceException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof CommunicationException) {
                // Walks two levels below the CommunicationException, for example
                // DirectoryServiceException, then CommunicationException, then innerCause, then an
                // SSLHandshakeException that picks the SSL message.
                Throwable innerCause = ex.getCause().getCause();
                if (innerCause != null && innerCause.getCause() != null) {
                    Throwable innermostCause = innerCause.getCause();
                    if (innermostCause instanceof SSLHandshakeException) {
                        exception = new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Remote host does not support SSL connections", "serverMessage"));
                    } else if (innermostCause instanceof UnknownHostException) {
                        // The messages of both innerCause and innermostCause are passed as
                        // arguments to the host-not-found text.
                        exception = new WorkspaceServerException(
                            ErrorCode.OPERATION_FAILED,
                            NoopTranslator.ENGINE_TRANSLATE("Test of connection to %1 failed: host not found", "serverMessage"),
                            innerCause.getMessage(), innermostCause.getMessage());
                    } else {
                        exception = new WorkspaceServerException(
                            ErrorCode.OPERATION_FAILED,
                            NoopTranslator.ENGINE_TRANSLATE("Test of connection to %1 failed: %2", "serverMessage"),
                            innermostCause, innerCause.getMessage(), innermostCause.getMessage());
                    }
                } else {
                    // When the chain is shorter than three levels there is nothing deeper to
                    // classify, so a generic message is used.
                    exception = new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                            NoopTranslator.ENGINE_TRANSLATE("Connection test failed", "serverMessage"), ex);
                }
            } else if (cause instanceof AuthenticationException) {
                exception = new WorkspaceServerException(
                    ErrorCode.OPERATION_FAILED,
                    NoopTranslator.ENGINE_TRANSLATE("The login name or the password is wrong", "serverMessage"), ex);
            } else if (cause instanceof PartialResultException) {
                exception = new WorkspaceServerException(
                    ErrorCode.OPERATION_FAILED,
                    NoopTranslator.ENGINE_TRANSLATE("The domain name is wrong", "serverMessage"), ex);
            } else if (cause instanceof UnknownHostException) {
                exception = new WorkspaceServerException(
                    ErrorCode.OPERATION_FAILED,
                    NoopTranslator.ENGINE_TRANSLATE("Test of connection to %1 failed: host not found", "serverMessage"), ex, cause.getMessage());
            } else {
                // Any other cause, including none, reports the exception's own message.
                exception = new WorkspaceServerException(ErrorCode.OPERATION_FAILED, ex.getMessage(), ex);
            }
        }
        if (exception != null) {
            // Only failures are logged, at debug level, with the full mapped exception.
            LogService.directoryDebugLogger().debug("Connection test failed.", exception);
        }
        // The call itself succeeds either way; callers check whether "errors" holds zero entries
        // or one.
        return new JSONObject().put("errors", exception == null ? new JSONArray()
            : new JSONArray().put(exception.toJSON()));
    }

    @APICall(method = "DirectoryService.scheduleIncSync", adminRole = AdminRole.AUDITOR)
    public void scheduleIncrementalSync() throws WorkspaceServerException {
        // getDs throws when no directory service is running, so nothing is scheduled then.
        SynchronizedDS ds = getDs();
        ds.scheduleIncrementalSync();
    }

    @APICall(method = "DirectoryService.scheduleFullSync", adminRole = AdminRole.AUDITOR)
    public void scheduleFullSync() throws WorkspaceServerException {
        SynchronizedDS ds = getDs();
        ds.schedulefullSync();
    }

    @APICall(method = "DirectoryService.currentSyncStatus", adminRole = AdminRole.AUDITOR)
    public JSONObject getSyncStatus() throws WorkspaceServerException, JSONException {
        SynchronizedDS ds = manager.get();
        // Unlike the scheduling calls, a missing service is not an error here; it reports
        // Status.IDDLE.
        return new JSONObject().put("status", (ds == null ? Status.IDDLE : ds.getStatus()).toJSON());
    }

    /**
     * Shared lookup for the scheduling calls, turning a null service into an OPERATION_FAILED
     * error.
     */
    private SynchronizedDS getDs() throws WorkspaceServerException {
        SynchronizedDS ds = manager.get();
        if (ds == null) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Directory service is not running.", "serverMessage"));
        }
        return ds;
    }
}
