/*
 * Registers ItemHandler's item operations under eight API method names, from "CreateItem" through
 * "UnlockItem", each with externalShare set. Every method is a one-line override that forwards its
 * params to the same-named ItemHandler method and returns its result where there is one.
 * Validation, locking and side effects all come from the parent.
 */
package com.dorrinia.workspace.api.client.legacy;

import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.client.ItemHandler;
import com.dorrinia.workspace.events.FireEventAfterCompletionFactory;
import com.dorrinia.workspace.filestore.counter.FreeSpaceCounter;
import com.dorrinia.workspace.licensing.LicenseHolder;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call handler for file items and folders creation and manipulation, part of the older API.
 */
public class LegacyItemHandler extends ItemHandler {

    /**
     * Forwards the license holder, request context, free space counter and event factory to
     * ItemHandler in the order it expects.
     */
    @Inject
    public LegacyItemHandler(LicenseHolder lh, RequestContext rc, FreeSpaceCounter fsc, FireEventAfterCompletionFactory feacf) {
        super(lh, rc, fsc, feacf);
    }

    /**
     * These overrides only add the APICall annotation, and the behaviour of each operation is in
     * ItemHandler.
     */
    @Override
    @APICall(method = "CreateItem", externalShare = true)
    public JSONObject createItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        return super.createItemMethod(params);
    }

    /**
     * "RemoveItem" and, further down, "UnlockItem" wrap void methods, so these two calls return no
     * JSON object.
     */
    @Override
    @APICall(method = "RemoveItem", externalShare = true)
    public void removeItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        super.removeItemMethod(params);
    }

    @Override
    @APICall(method = "MoveItem", externalShare = true)
    public JSONObject moveItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        return super.moveItemMethod(params);
    }

    @Override
    @APICall(method = "GetItem", externalShare = true)
    public JSONObject getItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        return super.getItemMethod(params);
    }

    @Override
    @APICall(method = "GetItemChain", externalShare = true)
    public JSONObject getItemChainMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        return super.getItemChainMethod(params);
    }

    @Override
    @APICall(method = "GetItemLock", externalShare = true)
    public JSONObject getItemLockMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        return super.getItemLockMethod(params);
    }

    @Override
    @APICall(method = "LockItem", externalShare = true)
    public JSONObject lockItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        return super.lockItemMethod(params);
    }

    @Override
    @APICall(method = "UnlockItem", externalShare = true)
    public void unlockItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        super.unlockItemMethod(params);
    }

}
