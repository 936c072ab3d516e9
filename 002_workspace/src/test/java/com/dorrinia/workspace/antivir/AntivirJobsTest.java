package com.dorrinia.workspace.antivir;

import static com.dorrinia.workspace.RunModeFixture.ADMIN;
import static com.dorrinia.workspace.RunModeFixture.admin;
import static com.dorrinia.workspace.RunModeFixture.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.fileupload.HashFileItem;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AntivirJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** With the engine stand-in (target/libkavmodule.so) switched on, a clean upload is stored as checked, an EICAR one refused. */
    @Test
    public void uploadsAreScanned() throws Exception {
        admin(ADMIN, "Antivir.setAntivirusSetting", new JSONObject().put("setting", new JSONObject().put("useIntegrated", true)));
        try {
            long space = client(ADMIN, "Items.create", new JSONObject().put("type", "Space").put("name", "Scanned"))
                    .getJSONObject("item").getLong("id");
            long library = client(ADMIN, "Items.create", new JSONObject().put("type", "FileLibrary").put("name", "Files").put("pid", space))
                    .getJSONObject("item").getLong("id");

            assertTrue(upload(library, "clean.txt", "clean content").getBoolean("avChecked"));
            try {
                upload(library, "eicar.com", "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*");
                fail("EICAR upload stored");
            } catch (WorkspaceServerException ex) {
                assertEquals(ErrorCode.ANTIVIRUS_ALERT, ex.getErrorCode());
            }
        } finally {
            admin(ADMIN, "Antivir.setAntivirusSetting", new JSONObject().put("setting", new JSONObject().put("useIntegrated", false)));
        }
    }

    private JSONObject upload(long library, String name, String text) throws Exception {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        HashFileItem upload = new HashFileItem("file", "text/plain", false, name, 0, tmp.getRoot());
        try (OutputStream out = upload.getOutputStream()) {
            upload.setHash(HashFileItem.copyAndComputeHash(new ByteArrayInputStream(content), out, content.length));
        }
        return client(ADMIN, "Files.putFile", new JSONObject().put("parentId", library), Collections.singletonMap("file", upload));
    }
}
