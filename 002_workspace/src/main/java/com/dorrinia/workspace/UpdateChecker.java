package com.dorrinia.workspace;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks for updates.
 */
public interface UpdateChecker extends Service
{
	
	/**
	 * Gets last update check result.
	 * @return Last update check result as JSONObject, or zero result if no check was performed.
	 */
	JSONObject getLastCheckResult();
	
	/**
	 * Gets info URL of most recent (found by last update check) release of Dorrinia Workspace.
	 * @return Info URL of most recent (found by last update check) Dorrinia Workspace.
	 */
	String getNewVersionInfoURL();
	
	/**
	 * Performs update check.
	 * @param isManual Whether the check was requested manually
	 * @throws JSONException Unknown error while performing check.
	 * @throws WorkspaceServerException Check failed
	 */
	void performCheck(boolean isManual) throws JSONException, WorkspaceServerException;
}
