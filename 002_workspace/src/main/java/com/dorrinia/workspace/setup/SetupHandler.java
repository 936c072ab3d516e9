/*
 * Performs the first-time server configuration. initialConfig checks that the server is not yet
 * initialized and validates the admin fields. It then builds a full-admin user with a hashed
 * password and writes the config file from a bundled template, with the store path filled in.
 * Finally it starts the server with that admin user, reporting failure if the server does not end
 * up initialized.
 */
package com.dorrinia.workspace.setup;

import com.google.common.base.Strings;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.LifecycleManager;
import com.dorrinia.workspace.PasswordChecker;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.NoopTranslator;
import com.dorrinia.workspace.validation.Validator;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupHandler extends APIHandler {
    
    @APICall(method = "Registration.initialConfig", authRequired=false)
    public void initialConfig(final JSONObject params) throws JSONException, WorkspaceServerException {
        // Locking on the ServerState class makes concurrent setup calls run one at a time, so only
        // one can pass the state check and write the configuration.
        synchronized (LifecycleManager.ServerState.class) {
            if (LifecycleManager.getServerState() == LifecycleManager.ServerState.INITIALIZED) {
                throw new WorkspaceServerException(ErrorCode.SERVER_ALREADY_INITIALIZED,
                        NoopTranslator.ENGINE_TRANSLATE("The server has already been initialized.", "serverMessage")
                );
            }

            // getString throws JSONException when a key is missing, so adminLoginName,
            // adminFullName, adminPassword and storePath are all required keys.
            String adminLoginName = params.getString("adminLoginName");
            String adminFullName = params.getString("adminFullName");
            // The email is optional; optString returns an empty string when the key is absent.
            String adminEmail = params.optString("adminEmail");
            String adminPassword = params.getString("adminPassword");

            String storePath = params.getString("storePath");
            
            // These checks still matter because getString accepts a key that is present but holds
            // an empty string.
            if (Strings.isNullOrEmpty(adminLoginName)) {
                throw new InvalidParametersException("adminLoginName field must not be empty");
            }
            if (Strings.isNullOrEmpty(adminFullName)) {
                throw new InvalidParametersException("adminFullName field must not be empty");
            }
            if (Strings.isNullOrEmpty(adminPassword)) {
                throw new InvalidParametersException("adminPassword field must not be empty");
            }

            User adminUser = new User();
            adminUser.setUserName(adminLoginName);
            adminUser.setFullName(adminFullName);
            adminUser.setEmailAddress(adminEmail);
            // Only the hash is stored on the user object.
            adminUser.setPassword(PasswordChecker.hashPassword(adminPassword));
            adminUser.setAdminRoleEnum(AdminRole.FULL_ADMIN);

            Validator.validate(adminUser);

            // write the configuration file from the bundled template
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // The template must resolve to a file: URL, because FileUtils.toFile converts only
            // such URLs into a File.
            URL workspaceCfgUrl = classLoader.getResource("com/dorrinia/workspace/workspace.cfg.template");
            try {
                String workspaceCfgStr = FileUtils.readFileToString(FileUtils.toFile(workspaceCfgUrl), "UTF-8");
                // Replaces every occurrence of the placeholder with the given store path.
                workspaceCfgStr = workspaceCfgStr.replace("$STORE_PATH", storePath);
                
                FileUtils.writeStringToFile(configuration.getConfigFile(), workspaceCfgStr, "UTF-8");
                // The config file must be written before startup, since startup is expected to
                // read the new configuration.
                LifecycleManager.startup(new Database.InitParameters(adminUser));
                // The current state is passed as the %1 argument so that the error message shows
                // what state the server reached.
                if (LifecycleManager.getServerState() != LifecycleManager.ServerState.INITIALIZED) {
                    throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                            NoopTranslator.ENGINE_TRANSLATE("Failed to initialize the server: %1", "serverMessage"),
                            LifecycleManager.getServerState()
                    );
                }

                LogService.configLogger().info("Initial configuration performed successfully.");

            } catch (IOException ex) {
                // Only I/O errors from reading the template or writing the config file are mapped
                // here.
                throw new WorkspaceServerException(
                        ErrorCode.OPERATION_FAILED,
                        NoopTranslator.ENGINE_TRANSLATE("Error while writing to configuration file.", "serverMessage"),
                        ex);
            }
        }
    }
}
