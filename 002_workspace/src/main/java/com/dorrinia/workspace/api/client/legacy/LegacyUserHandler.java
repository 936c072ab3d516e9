/*
 * Re-exposes UserHandler's user lookup as "GetUser" with externalShare set, and its storage report
 * as "GetStorageInfo" without that flag. Both overrides just call the superclass.
 */
package com.dorrinia.workspace.api.client.legacy;

import com.google.inject.Inject;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.client.UserHandler;
import com.dorrinia.workspace.filestore.counter.FreeSpaceCounter;
import com.dorrinia.workspace.licensing.LicenseHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call handler for retrieving information about a current user or any other user, part of the older API.
 */
public class LegacyUserHandler extends UserHandler {

    /**
     * Uses Guice's own Inject annotation rather than the javax.inject one, and passes the counter
     * and license holder to UserHandler.
     */
    @Inject
    public LegacyUserHandler(FreeSpaceCounter fsc, LicenseHolder lh) {
        super(fsc, lh);
    }

    @Override
    @APICall(method = "GetUser", externalShare = true)
    public JSONObject getUserMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        return super.getUserMethod(params);
    };

    @Override
    @APICall (method = "GetStorageInfo")
    public JSONObject getStorageInfo() throws WorkspaceServerException, JSONException {
        return super.getStorageInfo();
    }

}
