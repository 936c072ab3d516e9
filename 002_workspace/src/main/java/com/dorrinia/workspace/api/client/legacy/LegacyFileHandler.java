/*
 * Exposes FileHandler's upload and rename logic under the API method names "PutFile" and
 * "RenameFile", both with externalShare set. Each override only delegates to the superclass, so
 * the behaviour lives there.
 */
package com.dorrinia.workspace.api.client.legacy;

import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.antivir.AntivirService;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.client.FileHandler;
import com.dorrinia.workspace.events.FireEventAfterCompletionFactory;
import com.dorrinia.workspace.filestore.FileStoreFreeSpaceWatchDog;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.fileupload.HashFileItem;

import java.util.Map;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call handler for file manipulation: uploading and renaming, part of the older API.
 */
public class LegacyFileHandler extends FileHandler {

    /**
     * Takes the same four services as FileHandler and passes them through unchanged and in the
     * same order.
     */
    @Inject
    public LegacyFileHandler(FileStoreFreeSpaceWatchDog fileStoreFreeSpaceWatchDog,
            FireEventAfterCompletionFactory fireEventFactory,
            FileStoreOperations fileStore,
            AntivirService avService) {
        super(fileStoreFreeSpaceWatchDog, fireEventFactory, fileStore, avService);
    }

    /**
     * The override exists to carry this APICall annotation, and the params and files reach
     * FileHandler exactly as received.
     */
    @Override
    @APICall(method = "PutFile", externalShare = true)
    public JSONObject putFileMethod(JSONObject params, Map<String, HashFileItem> files) throws WorkspaceServerException, JSONException {
        return super.putFileMethod(params, files);
    }

    @Override
    @APICall(method = "RenameFile", externalShare = true)
    public JSONObject renameFileMethod(JSONObject params) throws WorkspaceServerException, JSONException {
        return super.renameFileMethod(params);
    }

}
