/*
 * Reads and changes the update checker settings kept in the UpdateChecker section of the server
 * configuration. get can run a fresh check first. It then reports the stored flags, the tools
 * upgrade policy as its enum ordinal, the time since the last check split into days, hours and
 * minutes, the latest client version found by ToolsDirectoryScanner and the last check result. set
 * writes only the keys present in the request and logs the request. Moving the policy to a later
 * enum constant first expires desktop client web sessions.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.DateHelper;
import com.dorrinia.workspace.ServerStatus;
import com.dorrinia.workspace.UpdateChecker;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.app.ClientType;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.toolsUpdate.ToolsDirectoryScanner;
import com.dorrinia.workspace.toolsUpdate.ToolsUpdateServlet.ToolsUpgradePolicy;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHandler extends APIHandler {

	private final UpdateChecker updateChecker;
	private final ServerStatus serverStatus;
	private final ToolsDirectoryScanner toolsDirectoryScanner;

	@Inject
	public UpdateHandler(UpdateChecker updateChecker, ServerStatus serverStatus, ToolsDirectoryScanner toolsDirectoryScanner) {
		this.updateChecker = updateChecker;
		this.serverStatus = serverStatus;
		this.toolsDirectoryScanner = toolsDirectoryScanner;
	}

	@APICall(method = "UpdateChecker.get", adminRole=AdminRole.AUDITOR)
	public JSONObject get(JSONObject params) throws JSONException, WorkspaceServerException {
		// The optional check runs before any configuration is read, so every value below is read
		// after it.
		boolean performCheck = params.optBoolean("performCheck", false);
		if (performCheck) {
			updateChecker.performCheck(true);
		}
		JSONObject lastCheckJSON = null;
		String lastCheckString = configuration.getProperty("UpdateChecker", "LastCheckTime");
		if (lastCheckString != null) {
			Date lastCheckDate = DateHelper.parseISOZulu(lastCheckString);
			Date nowDate = new Date();
			// Whole minutes are split by repeated division: 1500 minutes gives 0 minutes, then 25
			// hours gives 1 hour, then 1 day.
			long interval = (nowDate.getTime() - lastCheckDate.getTime()) / (60 * 1000); // interval in minutes
			lastCheckJSON = new JSONObject();
			lastCheckJSON.put("minutes", interval % 60);
			interval = interval / 60;
			lastCheckJSON.put("hours", interval % 24);
			interval = interval / 24;
			lastCheckJSON.put("days", interval);
		}
		JSONObject updateInfo = new JSONObject();
		// Flags are stored as strings; Boolean.parseBoolean yields true only for 'true' in any
		// letter case, so a missing key reads as false.
		updateInfo.put("autoCheck",	Boolean.parseBoolean(configuration.getProperty("UpdateChecker", "AutoCheck")));
		updateInfo.put("checkBetaVersion", Boolean.parseBoolean(configuration.getProperty("UpdateChecker", "CheckBetaVersion")));
		updateInfo.put("sendUsageStatistics", Boolean.parseBoolean(configuration.getProperty("UpdateChecker", "SendUsageStatistics")));
		// The policy is sent as its ordinal, the same index set uses with values(); Enum.valueOf
		// throws if the stored name is missing or unknown.
		updateInfo.put("toolsUpgradePolicy", ToolsUpgradePolicy.valueOf(configuration.getProperty("UpdateChecker", "ToolsUpgradePolicy")).ordinal());
		updateInfo.put("timeFromLastCheck", lastCheckJSON);
		final Map<String, Object> latestVersion = toolsDirectoryScanner.getLatestVersion(null);
		// With no version found by the scanner, clientVersion is left out of the response.
		if (latestVersion != null) {
			updateInfo.put("clientVersion", (String)latestVersion.get("productVersion"));
		}
		updateInfo.put("updateResult", updateChecker.getLastCheckResult());
		return updateInfo;
	}

	@APICall(method = "UpdateChecker.set", adminRole=AdminRole.FULL_ADMIN)
	public void set(JSONObject params) throws JSONException, WorkspaceServerException {
		// Each flag is copied as the raw request string; keys not in the request keep their stored
		// values.
		if (params.has("autoCheck")) {
			configuration.setProperty("UpdateChecker", "AutoCheck", params.getString("autoCheck"));
		}
		if (params.has("checkBetaVersion")) {
			configuration.setProperty("UpdateChecker", "CheckBetaVersion", params.getString("checkBetaVersion"));
		}
		if (params.has("sendUsageStatistics")) {
			configuration.setProperty("UpdateChecker", "SendUsageStatistics", params.getString("sendUsageStatistics"));
		}
		if (params.has("toolsUpgradePolicy")) {
			// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException after any
			// flags above were already written.
			setToolsUpgradePolicy(ToolsUpgradePolicy.values()[params.getInt("toolsUpgradePolicy")]);
		}
		LogService.configLog("Update checker settings changed: " + params);
	}

	/**
	 * Compares policies by their declaration order in the enum. Failures in listing or expiring
	 * sessions are only logged, so the new policy is stored either way.
	 */
	private void setToolsUpgradePolicy(ToolsUpgradePolicy newToolsUpgradePolicy) {
		ToolsUpgradePolicy currentToolsUpgradePolicy = ToolsUpgradePolicy.valueOf(configuration.getProperty("UpdateChecker", "ToolsUpgradePolicy"));
		if (newToolsUpgradePolicy.compareTo(currentToolsUpgradePolicy) > 0) {
			// moving to a later policy expires all desktop client sessions
			try {
				List<ServerStatus.WebSession> webSessions = serverStatus.getWebSessions();
				for (ServerStatus.WebSession webSession : webSessions) {
					if (webSession.getClientType() == ClientType.DESKTOP_CLIENT) {
						try {
							webSession.expireSession();
						} catch (Exception ex) {
							LogService.mainLogger().warn("Couldn't expire a session " + webSession, ex);
						}
					}
				}
			} catch(Exception ex) {
				LogService.mainLogger().warn("Couldn't list web sessions.", ex);
			}
		}

		// Stored by enum name, the form valueOf reads back in get.
		configuration.setProperty("UpdateChecker", "ToolsUpgradePolicy", newToolsUpgradePolicy.toString());
	}
}
