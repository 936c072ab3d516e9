/*
 * Holds one API call's method name, JSON parameters and uploaded files keyed by name, and can
 * release those files.
 */
package com.dorrinia.workspace.api;

import com.dorrinia.workspace.fileupload.HashFileItem;

import java.util.Map;

import org.json.JSONObject;

public class APICallParams {
    private String methodName;
    private JSONObject params;
    private Map<String, HashFileItem> files;

    public APICallParams(String methodName, JSONObject params, Map<String, HashFileItem> files) {
        this.methodName = methodName;
        this.params = params;
        this.files = files;
    }

    public Map<String, HashFileItem> getFiles() {
        return files;
    }

    public String getName() {
        return methodName;
    }

    public JSONObject getParams() {
        return params;
    }

    /**
     * A null file map skips disposal; otherwise each uploaded file goes through
     * HashFileItem.dispose, so call this only once the files are no longer needed.
     */
    public void disposeUploadedFiles() {
        if (files != null) {
            for (HashFileItem f : files.values()) {
                HashFileItem.dispose(f);
            }
        }
    }
}
