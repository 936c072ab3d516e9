/*
 * Maps the member operations of MembersHandler to the API names "AddMembers", "DeleteMember" and
 * "UpdateMember" by overriding each one and delegating to the superclass. None of these
 * annotations sets externalShare.
 */
package com.dorrinia.workspace.api.client.legacy;

import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.client.MembersHandler;
import com.dorrinia.workspace.events.FireEventAfterCompletionFactory;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call handler for managing group or file item members, part of the older API.
 */
public class LegacyMembersHandler extends MembersHandler {

    /**
     * Only the event factory is needed, and it goes straight to MembersHandler.
     */
    @Inject
    public LegacyMembersHandler(FireEventAfterCompletionFactory fireEventFactory) {
        super(fireEventFactory);
    }

    @Override
    @APICall(method = "AddMembers")
    public JSONObject addMembersMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        return super.addMembersMethod(params);
    }

    /**
     * Returns nothing, matching the void parent method, while the other two calls return the
     * parent's JSON.
     */
    @Override
    @APICall(method = "DeleteMember")
    public void deleteMemberMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        super.deleteMemberMethod(params);
    }

    @Override
    @APICall(method = "UpdateMember")
    public JSONObject updateMemberMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        return super.updateMemberMethod(params);
    }
}
