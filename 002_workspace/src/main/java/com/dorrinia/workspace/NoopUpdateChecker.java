/*
 * An update checker that never checks: check, init and shutdown do nothing, no new-version URL is
 * given, and the last result is always a fixed object holding result 0.
 */
package com.dorrinia.workspace;

import com.google.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class NoopUpdateChecker implements UpdateChecker {

    private static final JSONObject result;
    static {
        // Built once and shared by every call; if put threw JSONException, the shared result would
        // be null.
        JSONObject r = null;
        try {
            r = new JSONObject().put("result", 0);
        } catch (JSONException ex) {
            // ignore
        }
        result = r;
    }

    @Override
    public JSONObject getLastCheckResult() {
        return result;
    }

    @Override
    public String getNewVersionInfoURL() {
        return null;
    }

    @Override
    public void performCheck(boolean isManual) throws JSONException, WorkspaceServerException {
        // do nothing
    }

    @Override
    public void init() throws Exception {
        // do nothing
    }

    @Override
    public void shutdown() {
        // do nothing
    }

}
