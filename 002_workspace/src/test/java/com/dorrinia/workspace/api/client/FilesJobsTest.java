package com.dorrinia.workspace.api.client;

import static com.dorrinia.workspace.RunModeFixture.ADMIN;
import static com.dorrinia.workspace.RunModeFixture.client;
import static org.junit.Assert.assertEquals;

import com.dorrinia.workspace.RunModeFixture;
import com.dorrinia.workspace.fileupload.HashFileItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A file uploaded into a file library is stored under the data directory and described by its item. */
    @Test
    public void uploadedFileIsStoredAndDescribed() throws Exception {
        long space = client(ADMIN, "Items.create", new JSONObject().put("type", "Space").put("name", "Uploads"))
                .getJSONObject("item").getLong("id");
        long library = client(ADMIN, "Items.create", new JSONObject().put("type", "FileLibrary").put("name", "Files").put("pid", space))
                .getJSONObject("item").getLong("id");

        byte[] content = "uploaded content".getBytes(StandardCharsets.UTF_8);
        HashFileItem upload = new HashFileItem("file", "text/plain", false, "notes.txt", 0, tmp.getRoot());
        try (OutputStream out = upload.getOutputStream()) {
            upload.setHash(HashFileItem.copyAndComputeHash(new ByteArrayInputStream(content), out, content.length));
        }
        long id = client(ADMIN, "Files.putFile", new JSONObject().put("parentId", library),
                Collections.singletonMap("file", upload)).getJSONObject("item").getLong("id");

        JSONObject file = client(ADMIN, "Items.get", new JSONObject().put("id", id)).getJSONObject("item").getJSONObject("file");
        assertEquals("notes.txt", file.getString("name"));
        assertEquals(content.length, file.getLong("size"));
        assertEquals(upload.getHash(), file.getString("hash"));

        int stored = 0;
        for (File f : FileUtils.listFiles(new File(RunModeFixture.home(), "store/files"), null, true)) {
            if (FileUtils.readFileToString(f, "UTF-8").equals("uploaded content")) {
                stored++;
            }
        }
        assertEquals(1, stored);
    }
}
