package com.dorrinia.workspace.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrinia.workspace.RunModeFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SearchJobsTest {

    private static final String ADMIN = RunModeFixture.ADMIN;

    @Test
    public void newPageIsFoundByItsName() throws Exception {
        long space = RunModeFixture.client(ADMIN, "Items.create", new JSONObject().put("type", "Space").put("name", "Quokka trips"))
                .getJSONObject("item").getLong("id");

        JSONArray items = RunModeFixture.client(ADMIN, "Search.run", new JSONObject().put("query", "quokka")).getJSONArray("items");

        assertEquals(1, items.length());
        assertEquals(space, items.getJSONObject(0).getLong("id"));
    }

    @Test
    public void fullReindexFinishesThoughFileLibrariesAreNotIndexed() throws Exception {
        long space = RunModeFixture.client(ADMIN, "Items.create", new JSONObject().put("type", "Space").put("name", "Reindexed"))
                .getJSONObject("item").getLong("id");
        long page = RunModeFixture.client(ADMIN, "Items.create", new JSONObject().put("type", "Page").put("name", "P").put("pid", space))
                .getJSONObject("item").getLong("id");
        RunModeFixture.client(ADMIN, "Items.create", new JSONObject().put("type", "FileLib").put("name", "Files").put("pid", page));
        Reindexer reindexer = RunModeFixture.injector().getInstance(Reindexer.class);
        reindexer.waitForCompletion();

        RunModeFixture.admin(ADMIN, "Store.reindex", new JSONObject());
        assertTrue(reindexer.waitForCompletion());

        JSONObject status = RunModeFixture.admin(ADMIN, "Store.getReindexProgress", new JSONObject()).getJSONObject("status");
        assertTrue(status.getBoolean("finished"));
        assertEquals(100, status.getInt("percent"));
        // a finished run lets the next one start
        RunModeFixture.admin(ADMIN, "Store.reindex", new JSONObject());
        reindexer.waitForCompletion();
    }
}
