/*
 * Answers two version API calls that need no login. getProductDetails combines the name, build
 * type and display version from ProductVersionInfo with the API version. getApiVersion reports the
 * API version next to the oldest compatible one.
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.version.ProductVersionInfo;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call handler for getting information about the system
 */
public class VersionHandler extends APIHandler {
    private final ProductVersionInfo info;

    @Inject
    public VersionHandler(ProductVersionInfo info) {
        this.info = info;
    }

    @APICall(method = "Version.getProductDetails", authRequired = false)
    public JSONObject getProductDetails() throws JSONException {

        return new JSONObject().put("product", new JSONObject()
                .put("productName", info.getProductName())
                .put("version", getVersionJSON())
                .put("releaseType", info.getBuildType())
                .put("displayNumber", info.getVersion(false))
                );
    }

    @APICall(method = "Version.getApiVersion", authRequired = false)
    public JSONObject getApiVersion() throws JSONException {

        return new JSONObject().put("currentVersion", getVersionJSON())
                .put("latestCompatibleVersion", getLatestCompatibleVersionJSON());
    }

    /**
     * These numbers are fixed literals rather than values read from ProductVersionInfo, so they
     * change only when this code changes.
     */
    private JSONObject getVersionJSON() throws JSONException {
        return new JSONObject().put("major", 2).put("minor", 1).put("revision", 1).put("build", 1980);
    }

    /**
     * Built with the same four keys as getVersionJSON, so both objects in the getApiVersion reply
     * have the same shape.
     */
    private JSONObject getLatestCompatibleVersionJSON() throws JSONException {
        return new JSONObject().put("major", 2).put("minor", 1).put("revision", 0).put("build", 1565);
    }
}
