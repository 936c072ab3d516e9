package com.dorrinia.workspace.backup;

import static com.dorrinia.workspace.RunModeFixture.ADMIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.RunModeFixture;
import com.dorrinia.workspace.SmtpSink;
import com.dorrinia.workspace.WorkspaceServerException;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Backups started from the admin console: the archive, its mail and the rotation.
 */
public class BackupJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fullBackupHoldsConfigAndDatabaseAndIsMailed() throws Exception {
        try (SmtpSink sink = new SmtpSink()) {
            admin("Settings.set", "{settings: {SmtpServer: '127.0.0.1', SmtpPort: " + sink.getPort() + "}}");
            setBackup(7);

            admin("Backup.start", "{backupType: 'backupTypeFull'}");

            try (ZipFile zip = new ZipFile(await("F", null))) {
                assertNotNull(zip.getEntry("workspace.cfg"));
                assertNotNull(zip.getEntry("store/db/service.properties"));
            }
            String mail = sink.next();
            assertTrue(mail, mail != null && mail.contains("RCPT:<backup@example.com>") && mail.contains("finished successfully"));
        }
    }

    @Test
    public void aNewFullBackupBeyondTheLimitRemovesOlderBackups() throws Exception {
        setBackup(1);
        admin("Backup.start", "{backupType: 'backupTypeFull'}");
        File first = await("F", null);
        admin("Backup.start", "{backupType: 'backupTypeDifferential'}");
        await("D", null);
        Thread.sleep(1100); // archives are named by the second
        admin("Backup.start", "{backupType: 'backupTypeFull'}");
        File last = await("F", first);

        assertEquals(Arrays.asList(last), Arrays.asList(folder.getRoot().listFiles()));
    }

    /** A schedule entry the code refuses leaves the list as it was, so no schedule without a day is saved. */
    @Test
    public void refusedScheduleEntryChangesNothing() throws Exception {
        String before = admin("Backup.getScheduleList", "{}").toString();
        try {
            admin("Backup.setScheduleList", "{scheduleList: [{isEnabled: true, type: 'backupTypeFull', day: 'Funday'}]}");
            fail("refused");
        } catch (WorkspaceServerException expected) {
        }
        assertEquals(before, admin("Backup.getScheduleList", "{}").toString());
    }

    private void setBackup(int rotationLimit) throws Exception {
        admin("Backup.set", "{options: {isEnabled: true, rotationLimit: " + rotationLimit
                + ", notificationEmailAddress: 'backup@example.com', paths: {backupPath: '" + folder.getRoot() + "'}}}");
    }

    /** Waits for the backup run to end with an archive of the prefix other than notThis, and returns it. */
    private File await(final String prefix, File notThis) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (!admin("Backup.getStatus", "{}").getJSONObject("status").getBoolean("backupInProgress")) {
                for (File file : folder.getRoot().listFiles()) {
                    if (file.getName().startsWith(prefix) && file.getName().endsWith(".zip") && !file.equals(notThis)) {
                        return file;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no backup " + prefix);
    }

    private static JSONObject admin(String method, String params) throws Exception {
        return RunModeFixture.admin(ADMIN, method, new JSONObject(params));
    }
}
