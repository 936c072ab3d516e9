/*
 * Contract shared by the cloud and on-premise storage counters: report occupation and limit, say
 * whether the limit is exceeded, veto uploads, and, where supported, rebuild or adjust the stored
 * total.
 */
package com.dorrinia.workspace.filestore.counter;

import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.events.BeforeFileUploadEvent;

import org.json.JSONException;
import org.json.JSONObject;

public interface FreeSpaceCounter {
    long recalculateValue();

    JSONObject getStorageInfoJSON() throws JSONException;

    long addAndGetStorageOccupation(long delta);

    void beforeFileUpload(BeforeFileUploadEvent event) throws WorkspaceServerException;

    long getLimit();

    boolean isLimitReached();

    long getOccupation();
}
