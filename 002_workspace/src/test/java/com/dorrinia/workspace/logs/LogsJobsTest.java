/*
 * Calls the admin JSON-RPC methods through RunModeFixture as ADMIN. The first test creates a user
 * so that a line naming it reaches the config log, adds a highlight rule for that name, runs an
 * asynchronous search, polls its progress and fetches the found line. The second test switches a
 * debug topic on and off and sets rotation for the activity log, reading both back.
 */
package com.dorrinia.workspace.logs;

import static com.dorrinia.workspace.RunModeFixture.ADMIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrinia.workspace.RunModeFixture;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The admin console's log viewer and log settings.
 */
public class LogsJobsTest {

    @Test
    public void searchFindsAConfigLogLineWhichIsHighlightedByARule() throws Exception {
        // Creating the user writes a config log line naming "lg-zed", which the rule and the
        // search below look for.
        admin("Users.create", "{userProperties: {userName: 'lg-zed', fullName: 'Zed', password: 'Zedpass12'}}");
        admin("Logs.setHighlightRules", "{rules: [{id: '', enabled: true, description: 'zed', condition: 'lg-zed', isRegex: false, color: 'ccffcc'}]}");

        // The upper-case query must still find the lower-case name, so the search ignores case.
        String searchId = admin("Logs.search", "{logName: 'config', fromLine: 0, toLine: -1, what: 'LG-ZED', forward: true}").getString("searchId");
        JSONObject progress;
        // Sleeps before each poll and stops once the status is no longer SEARCHING.
        do {
            Thread.sleep(50);
            progress = admin("Logs.getSearchProgress", "{countLines: 1, searchId: '" + searchId + "'}");
        } while (progress.getInt("status") == 1); // SEARCHING

        assertEquals(0, progress.getInt("status")); // RESULT_FOUND
        // The found line's number is used as the start, with a count of 1, to fetch exactly the
        // matching row.
        JSONObject row = admin("Logs.get", "{logName: 'config', fromLine: " + progress.getInt("firstLine") + ", countLines: 1}")
                .getJSONArray("viewport").getJSONObject(0);
        assertTrue(row.getString("content"), row.getString("content").contains("user lg-zed"));
        // The rule's condition "lg-zed" matches the row, so the row carries the rule's color.
        assertEquals("ccffcc", row.getString("highlight"));
    }

    @Test
    public void debugTopicsAndRotationAreSet() throws Exception {
        admin("Logs.setMessages", "{messages: [{id: 'LICENSING', enabled: true}]}");
        // The LICENSING topic drives the debug level of the licensing logger.
        assertTrue(LogService.licensingDebugLogger().isDebugEnabled());
        admin("Logs.setMessages", "{messages: [{id: 'LICENSING', enabled: false}]}");
        assertFalse(LogService.licensingDebugLogger().isDebugEnabled());

        admin("Logs.setSettings", "{logName: 'activity', newSettings: {rotation: {period: 'RotateWeekly', rotateCount: 3, maxLogSize: 0}}}");
        // Read back through getSettings to show the rotation was stored, not only accepted.
        JSONObject rotation = admin("Logs.getSettings", "{logName: 'activity'}").getJSONObject("currentSettings").getJSONObject("rotation");
        assertEquals("RotateWeekly", rotation.getString("period"));
        assertEquals(3, rotation.getInt("rotateCount"));
    }

    /**
     * The parameters are written in lenient JSON, with unquoted keys and single quotes, which the
     * org.json parser accepts.
     */
    private static JSONObject admin(String method, String params) throws Exception {
        return RunModeFixture.admin(ADMIN, method, new JSONObject(params));
    }
}
