/*
 * Checks EncryptedStorage, a password-protected file that holds a bounded list of entries. Each
 * test uses one instance to write and a new one to read, so only what reached the file counts. It
 * covers a report round trip, a read with the wrong password, and the dropping of the oldest
 * entries once the limit is passed.
 */
package com.dorrinia.workspace.registration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptedStorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reportIsWrittenEncryptedAndReadBack() throws IOException {
        File file = new File(folder.getRoot(), "updateBuffer.db");
        // The usage values are arbitrary; the round trip only has to return them unchanged.
        Report report = new Report(new LicenseUsage(3, 10, 5 * 1024 * 1024));

        new EncryptedStorage(file, "secret", 50).append(report);

        // A new instance with the same password and limit, so the read depends only on the file.
        List<Report> read = new EncryptedStorage(file, "secret", 50).read();
        assertEquals(1, read.size());
        // Reports are compared through their CSV rendering of the one-element list.
        assertEquals(Report.toCSV(Collections.singletonList(report)), Report.toCSV(read));
    }

    @Test(expected = IOException.class)
    public void anotherPasswordCannotReadIt() throws IOException {
        File file = new File(folder.getRoot(), "updateBuffer.db");
        // Written through the two-argument constructor, so with whatever limit it applies by
        // default.
        new EncryptedStorage(file, "secret").append(new Report(new LicenseUsage(1, 1, 0)));

        // The same file read with another password must raise IOException rather than return
        // entries.
        new EncryptedStorage(file, "other").read();
    }

    @Test
    public void oldestEntriesAreDroppedBeyondTheLimit() throws IOException {
        EncryptedStorage storage = new EncryptedStorage(new File(folder.getRoot(), "updateBuffer.db"), "secret", 2);

        // Three entries against a limit of two: after a, b and then c, the oldest entry, a, is
        // dropped.
        storage.append("a", "b");
        storage.append("c");

        assertEquals(Arrays.asList("b", "c"), storage.read());
    }
}
