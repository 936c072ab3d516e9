/*
 * Provides admin API methods for antivirus settings: reading and saving the Antivir section of the
 * configuration, reporting the engine status, and starting an engine update or reading its
 * progress. Saving starts from a copy of the stored properties and overlays only the fields
 * present in the request, so partial updates keep the other values. Errors from applying the new
 * properties become OPERATION_FAILED. JSON field names differ from property keys; for example,
 * updatePeriod is stored as UpdateInterval.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.antivir.AntivirService;
import com.dorrinia.workspace.antivir.exception.AntivirInitFailedException;
import com.dorrinia.workspace.antivir.exception.AntivirLicenseException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.util.Properties;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class AntivirHandler extends APIHandler {
    private final AntivirService antivirService;

    /**
     * Status reported by getAntivirusSetting; NoAntivirus covers both a disabled integrated engine
     * and one the service does not allow.
     */
    private enum AntivirusStatus {
        AntivirusOk, NoAntivirus, InternalFailure
    }

    @Inject
    public AntivirHandler(AntivirService antivirService) {
        this.antivirService = antivirService;
    }

    @APICall(method = "Antivir.setAntivirusSetting", adminRole = AdminRole.FULL_ADMIN)
    public void setAntivirusSetting(JSONObject params) throws WorkspaceServerException, JSONException {
        // Everything below reads from the nested "setting" object; getJSONObject throws
        // JSONException if it is missing.
        params = params.getJSONObject("setting");

        // get current antivir settings
        Properties currentProperties = configuration.getProperties("Antivir");
        // Copying into a new Properties object keeps the stored value of every key the request
        // does not mention and leaves the object from getProperties unchanged here.
        Properties newProperties = new Properties();
        for (String key : currentProperties.stringPropertyNames()) {
            newProperties.setProperty(key, currentProperties.getProperty(key));
        }

        if (params.has("useIntegrated")) {
            newProperties.setProperty("UseIntegrated", Boolean.toString(params.getBoolean("useIntegrated")));
        }

        // update fields
        JSONObject engine = params.optJSONObject("engine");
        if (engine != null) {
            if (engine.has("checkForUpdates")) {
                newProperties.setProperty("CheckForUpdates", Boolean.toString(engine.getBoolean("checkForUpdates")));
            }
            // A missing, zero or negative updatePeriod leaves UpdateInterval unchanged.
            int updatePeriod = engine.optInt("updatePeriod", 0);
            if (updatePeriod > 0) {
                newProperties.setProperty("UpdateInterval", Integer.toString(updatePeriod));
            }
        }

        JSONObject virusReaction = params.optJSONObject("virusReaction");
        if (virusReaction != null) {
            JSONObject forwardOriginal = virusReaction.optJSONObject("forwardOriginal");
            if (forwardOriginal != null) {
                if (forwardOriginal.has("enabled")) {
                    newProperties.setProperty("SendAlert", Boolean.toString(forwardOriginal.getBoolean("enabled")));
                }

                // An empty string is stored as is; only a missing or null value is skipped.
                String value = forwardOriginal.optString("value", null);
                if (value != null) {
                    newProperties.setProperty("SendAlertEmail", value);
                }
            }
        }

        // The change is logged before it is applied, so the entry is written even when saving
        // fails below.
        LogService.configLog(String.format("Antivirus settings changed: %s", params));

        // update properties
        try {
            // Only the initialization failure passes the original exception on as the cause; the
            // license failure reports just the message.
            configuration.setProperties("Antivir", newProperties);
        } catch (AntivirLicenseException ex) {
            throw  new WorkspaceServerException(
                    ErrorCode.OPERATION_FAILED,
                    NoopTranslator.ENGINE_TRANSLATE("Antivirus engine failed to start: License not present or expired.", "serverMessage")
            );
        } catch (AntivirInitFailedException ex) {
            throw  new WorkspaceServerException(
                    ErrorCode.OPERATION_FAILED,
                    NoopTranslator.ENGINE_TRANSLATE("Antivirus engine initialization failed.", "serverMessage"),
                    ex
            );
        }
    }

    @APICall(method = "Antivir.getAntivirusSetting", adminRole = AdminRole.AUDITOR)
    public JSONObject getAntivirusSetting() throws WorkspaceServerException, JSONException {
        Properties antivirProperties = configuration.getProperties("Antivir");
        JSONObject setting = new JSONObject();

        // get fields
        boolean useIntegrated = Boolean.parseBoolean(antivirProperties.getProperty("UseIntegrated", "true"));
        setting.put("useIntegrated", useIntegrated);

        AntivirusStatus status;
        // Integrated engine off gives NoAntivirus. On and running gives AntivirusOk. On but not
        // running gives InternalFailure when the service allows antivirus, and NoAntivirus
        // otherwise.
        if (!useIntegrated) {
            status = AntivirusStatus.NoAntivirus;
        }
        else if (antivirService.isRunning()) {
            status = AntivirusStatus.AntivirusOk;
        }
        else {
            status = antivirService.isAvAllowed() ? AntivirusStatus.InternalFailure : AntivirusStatus.NoAntivirus;
        }
        setting.put("status", status);

        JSONObject virusReaction = new JSONObject();
        JSONObject forwardOriginal = new JSONObject();
        forwardOriginal.put("enabled", Boolean.parseBoolean(antivirProperties.getProperty("SendAlert", "false")));
        forwardOriginal.put("value", antivirProperties.getProperty("SendAlertEmail", ""));
        virusReaction.put("forwardOriginal", forwardOriginal);
        setting.put("virusReaction", virusReaction);

        // The engine object from the service is extended with the two update settings from the
        // configuration.
        JSONObject engine = antivirService.getEngineInfo();
        engine.put("checkForUpdates", Boolean.parseBoolean(antivirProperties.getProperty("CheckForUpdates", "true")));
        engine.put("updatePeriod", Integer.parseInt(antivirProperties.getProperty("UpdateInterval", "4")));
        setting.put("engine", engine);

        JSONObject result = new JSONObject();
        result.put("setting", setting);
        return result;

    }

    @APICall(method = "Antivir.updateIntegratedAntivirus", adminRole = AdminRole.FULL_ADMIN)
    public void updateIntegratedAntivirus() throws WorkspaceServerException, JSONException {
        LogService.configLog("Antivirus update requested");
        // Logged before the update call, so the request is recorded even if update throws.
        antivirService.update(true);
    }

    @APICall(method = "Antivir.updateAntivirusStatus", adminRole = AdminRole.AUDITOR)
    public JSONObject updateAntivirusStatus() throws WorkspaceServerException, JSONException {
        JSONObject result = new JSONObject();
        // Returns whatever the service reports as its update status, under "status".
        result.put("status", antivirService.getUpdateStatus());
        return result;
    }
}
