/*
 * Checks the initial configuration the fixture performs when it boots an empty home. workspace.cfg
 * must name the store directory under that home, and the server must be INITIALIZED. A second
 * Registration.initialConfig must be refused with SERVER_ALREADY_INITIALIZED and leave
 * workspace.cfg unchanged.
 */
package com.dorrinia.workspace.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.LifecycleManager;
import com.dorrinia.workspace.RunModeFixture;
import com.dorrinia.workspace.WorkspaceServerException;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;

public class SetupHandlerTest {

    @Test
    public void initialConfigWritesWorkspaceCfgAndStartsRunModeOnce() throws Exception {
        // the fixture boots by posting Registration.initialConfig to the setup API of an empty home
        File home = RunModeFixture.home();
        // workspace.cfg is written at the top of the home directory by the initial configuration.
        File cfg = new File(home, "workspace.cfg");
        String written = FileUtils.readFileToString(cfg, "UTF-8");
        // The file's text is the failure message, so a mismatch shows what was written.
        assertTrue(written, written.contains("<variable name=\"DataDir\">" + new File(home, "store").getPath() + "</variable>"));
        assertEquals(LifecycleManager.ServerState.INITIALIZED, LifecycleManager.getServerState());

        // a second initial configuration is refused and leaves workspace.cfg as it was
        try {
            // Every value differs from the first configuration, including the store path, so any
            // overwrite would change the file.
            RunModeFixture.admin(RunModeFixture.ADMIN, "Registration.initialConfig", new JSONObject()
                    .put("adminLoginName", "other").put("adminFullName", "Other").put("adminPassword", "Secret123")
                    .put("storePath", new File(home, "other").getPath()));
            fail();
        } catch (WorkspaceServerException ex) {
            assertEquals(ErrorCode.SERVER_ALREADY_INITIALIZED, ex.getErrorCode());
        }
        // Compared as whole text against what was read before the second call.
        assertEquals(written, FileUtils.readFileToString(cfg, "UTF-8"));
    }
}
