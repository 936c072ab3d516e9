/*
 * Writes the client-supplied "data" string unchanged to the statistics logger.
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.logs.LogService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles logging statistics storage on a Workspace instance.
 *
 */
public class InstrumentationHandler  extends APIHandler {
	
	@APICall(method="Instrumentations.statistics")
	public void statistics(JSONObject params) throws JSONException {
		// A missing "data" key throws JSONException.
		String data = params.getString("data");
		
		LogService.statisticsLogger().info(data);
	}
	

}
