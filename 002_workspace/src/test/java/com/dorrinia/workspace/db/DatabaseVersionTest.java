package com.dorrinia.workspace.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DatabaseVersionTest {

    @Test
    public void legacyVersionsAreOlderThanTheLatest() {
        DatabaseVersion latest = DatabaseVersion.latestVersion();
        assertTrue(DatabaseVersion.BETA6.compareTo(DatabaseVersion.BETA7) < 0);
        assertTrue(DatabaseVersion.BETA7.compareTo(latest) < 0);
        // no version is newer than the latest, so an upgrade always starts below it
        for (DatabaseVersion version : DatabaseVersion.values()) {
            assertTrue(version.compareTo(latest) <= 0);
        }
        // the name Database writes to the VERSION table reads back as the same version
        assertTrue(latest.toString().length() <= 20);
        assertEquals(latest, DatabaseVersion.valueOf(latest.toString()));
    }
}
