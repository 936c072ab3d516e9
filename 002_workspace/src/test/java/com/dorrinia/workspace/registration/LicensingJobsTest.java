/*
 * Runs the registration and update-check jobs as the admin through the running server fixture.
 * Registration must fail with OPERATION_FAILED, because the vendor server cannot be reached. The
 * update-check settings written with UpdateChecker.set must come back unchanged from
 * UpdateChecker.get.
 */
package com.dorrinia.workspace.registration;

import static com.dorrinia.workspace.RunModeFixture.ADMIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.RunModeFixture;
import com.dorrinia.workspace.WorkspaceServerException;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Registration and update settings; the vendor servers are out of reach here (the hosts file knows
 * only localhost).
 */
public class LicensingJobsTest {

    @Test
    public void registrationEndsAtTheUnreachableVendorServer() throws Exception {
        try {
            // Reaching fail() means registration passed, which the test must not allow.
            admin("ProductRegistration.start", "{langId: 'en'}");
            fail();
        } catch (WorkspaceServerException ex) {
            // Any WorkspaceServerException is caught, so the error code is what tells the
            // unreachable server apart from other failures.
            assertEquals(ErrorCode.OPERATION_FAILED, ex.getErrorCode());
        }
    }

    @Test
    public void updateCheckSettingsAreStored() throws Exception {
        // Each setting differs from the others, so a value stored under the wrong key would show
        // in the checks below.
        admin("UpdateChecker.set", "{autoCheck: false, checkBetaVersion: true, sendUsageStatistics: false, toolsUpgradePolicy: 2}");

        JSONObject settings = admin("UpdateChecker.get", "{}");
        assertEquals(false, settings.getBoolean("autoCheck"));
        assertTrue(settings.getBoolean("checkBetaVersion"));
        assertEquals(false, settings.getBoolean("sendUsageStatistics"));
        assertEquals(2, settings.getInt("toolsUpgradePolicy"));
    }

    private static JSONObject admin(String method, String params) throws Exception {
        // Parses the lenient JSON text into params and calls the method as the admin user; a
        // server error comes back as WorkspaceServerException.
        return RunModeFixture.admin(ADMIN, method, new JSONObject(params));
    }
}
