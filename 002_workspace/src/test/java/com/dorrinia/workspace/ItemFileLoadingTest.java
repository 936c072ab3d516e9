/*
 * Creates a space, a page and a file library through the client API as admin. In one transaction
 * it stores a file item with a single version whose data is looked up by size and hash. In a
 * second transaction it loads that item. After the second transaction has ended, the current
 * version's data size must still be readable.
 */
package com.dorrinia.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrinia.workspace.utils.TransactionUnit;

import org.hibernate.Session;
import org.json.JSONObject;
import org.junit.Test;

public class ItemFileLoadingTest {

    /** Downloads and previews read the current version and its size after committing. */
    @Test
    public void currentFileAndItsDataAreReadAfterTheTransaction() throws Exception {
        long space = RunModeFixture.client(RunModeFixture.ADMIN, "Items.create", new JSONObject().put("type", "Space").put("name", "Loading"))
                .getJSONObject("item").getLong("id");
        long page = RunModeFixture.client(RunModeFixture.ADMIN, "Items.create", new JSONObject().put("type", "Page").put("name", "P").put("pid", space))
                .getJSONObject("item").getLong("id");
        final long library = RunModeFixture.client(RunModeFixture.ADMIN, "Items.create", new JSONObject().put("type", "FileLib").put("name", "F").put("pid", page))
                .getJSONObject("item").getLong("id");
        // One-element arrays carry the id and the loaded item out of the anonymous TransactionUnit
        // classes, which can only capture effectively final locals.
        final long[] fileId = new long[1];
        // a version stored as Files.putFile stores it
        assertTrue(new TransactionUnit() {
            @Override
            protected void process(Session session) {
                Item parent = (Item) session.get(Item.class, library);
                Item file = new Item(parent, "File", parent.getCreatedBy());
                file.setName("a.txt");
                session.save(file);
                ItemFile version = new ItemFile();
                version.setVersion(1);
                version.setName("a.txt");
                // The 5 given here is the size that the final assertion expects to read back.
                version.setFileData(FileData.getByHash(5, "aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d").fileData);
                version.setItem(file);
                // The version is added to the item's file list and also set as its current file,
                // so that the later load reaches it through getCurrentFile.
                file.getFiles().add(version);
                file.setCurrentFile(version);
                // session.save has already given the item its id, so the id can be read here,
                // before the commit.
                fileId[0] = file.getId();
            }
        }.start());
        final Item[] loaded = new Item[1];
        new TransactionUnit() {
            @Override
            protected void process(Session session) {
                // Only the item is fetched inside the transaction; its current file and data are
                // first touched by the assertion, outside it.
                loaded[0] = (Item) session.get(Item.class, fileId[0]);
            }
        }.start();

        assertEquals(5, loaded[0].getCurrentFile().getFileData().getSize());
    }
}
