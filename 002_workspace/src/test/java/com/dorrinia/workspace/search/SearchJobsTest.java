/*
 * Runs the search and reindexing jobs against the running server fixture as the admin. Items are
 * created through the client API and then searched by name. A full reindex is run over a tree that
 * contains a file library. A page with a text note is imported from a zip file, and the note's
 * text must lead back to the page. The store is shared between tests, so each uses words no other
 * item contains.
 */
package com.dorrinia.workspace.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrinia.workspace.RunModeFixture;
import com.dorrinia.workspace.fileupload.HashFileItem;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchJobsTest {

    private static final String ADMIN = RunModeFixture.ADMIN;

    /**
     * Holds the uploaded zip for the import test and is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newPageIsFoundByItsName() throws Exception {
        long space = RunModeFixture.client(ADMIN, "Items.create", new JSONObject().put("type", "Space").put("name", "Quokka trips"))
                .getJSONObject("item").getLong("id");

        // The query is lower case while the name is capitalised, so the test expects matching to
        // ignore case.
        JSONArray items = RunModeFixture.client(ADMIN, "Search.run", new JSONObject().put("query", "quokka")).getJSONArray("items");

        // Exactly one hit is expected, which holds only while no other item in the shared store
        // contains the word.
        assertEquals(1, items.length());
        assertEquals(space, items.getJSONObject(0).getLong("id"));
    }

    @Test
    public void fullReindexFinishesThoughFileLibrariesAreNotIndexed() throws Exception {
        long space = RunModeFixture.client(ADMIN, "Items.create", new JSONObject().put("type", "Space").put("name", "Reindexed"))
                .getJSONObject("item").getLong("id");
        long page = RunModeFixture.client(ADMIN, "Items.create", new JSONObject().put("type", "Page").put("name", "P").put("pid", space))
                .getJSONObject("item").getLong("id");
        // A file library under the page, which the reindex must get past without blocking its
        // completion.
        RunModeFixture.client(ADMIN, "Items.create", new JSONObject().put("type", "FileLib").put("name", "Files").put("pid", page));
        Reindexer reindexer = RunModeFixture.injector().getInstance(Reindexer.class);
        // Lets any run already under way end before a new full reindex is requested.
        reindexer.waitForCompletion();

        RunModeFixture.admin(ADMIN, "Store.reindex", new JSONObject());
        // waitForCompletion returns whether the run ended; the test requires true.
        assertTrue(reindexer.waitForCompletion());

        JSONObject status = RunModeFixture.admin(ADMIN, "Store.getReindexProgress", new JSONObject()).getJSONObject("status");
        assertTrue(status.getBoolean("finished"));
        // 100 percent and finished together show that the unindexed file library is not left
        // counted as outstanding.
        assertEquals(100, status.getInt("percent"));
        // a finished run lets the next one start
        RunModeFixture.admin(ADMIN, "Store.reindex", new JSONObject());
        reindexer.waitForCompletion();
    }

    /** The text notes of an imported page are indexed with the page at the end of the import. */
    @Test
    public void importedTextNoteIsFoundByItsPage() throws Exception {
        // A file item stored in the temporary folder, whose output stream receives the zip bytes.
        HashFileItem upload = new HashFileItem("file", "application/zip", false, "sample.zip", 0, tmp.getRoot());
        // Closing the zip stream writes its central directory, so the archive is complete before
        // it is imported.
        try (ZipOutputStream zip = new ZipOutputStream(upload.getOutputStream())) {
            zip.putNextEntry(new ZipEntry("data.xml"));
            // The XML nests a space, a page and a text note. The note's value is JSON whose text
            // holds the search word.
            zip.write(("<data><item id='1'><type>Space</type><name>Imported</name><children>"
                    + "<item id='2'><type>Page</type><name>Animals</name><children>"
                    + "<item id='3'><type>TextNote</type><value>{\"text\": \"numbats\"}</value></item>"
                    + "</children></item></children></item></data>").getBytes(StandardCharsets.UTF_8));
        }
        // The upload is passed in a map under "file", the same field name given to the file item.
        RunModeFixture.client(ADMIN, "Data.import", new JSONObject(), Collections.singletonMap("file", upload));

        JSONArray items = RunModeFixture.client(ADMIN, "Search.run", new JSONObject().put("query", "numbats")).getJSONArray("items");

        assertEquals(1, items.length());
        // The hit for the note's text is its page, Animals, not the note itself.
        assertEquals("Animals", items.getJSONObject(0).getString("name"));
    }
}
