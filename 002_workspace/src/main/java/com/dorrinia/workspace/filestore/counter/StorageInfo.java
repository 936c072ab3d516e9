/*
 * Immutable snapshot of used bytes, the byte limit and the two license thresholds. Both
 * FreeSpaceCounter implementations build it and turn it into JSON.
 */
package com.dorrinia.workspace.filestore.counter;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageInfo {
    private final long usedBytes;
    private final long limitBytes;
    private final double tresholdWarning;
    private final double tresholdBlock;

    StorageInfo(long usedBytes, long limitBytes, double tresholdWarning, double tresholdBlock) {
        this.usedBytes = usedBytes;
        this.limitBytes = limitBytes;
        this.tresholdWarning = tresholdWarning;
        this.tresholdBlock = tresholdBlock;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public long getLimitBytes() {
        return limitBytes;
    }

    public double getTresholdWarning() {
        return tresholdWarning;
    }

    public double getTresholdBlock() {
        return tresholdBlock;
    }

    /**
     * The JSON keys match the field names exactly, including the tresholdWarning and tresholdBlock
     * spelling.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("usedBytes", usedBytes)
                .put("limitBytes", limitBytes)
                .put("tresholdWarning", tresholdWarning)
                .put("tresholdBlock", tresholdBlock);
    }
}
