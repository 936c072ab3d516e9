package com.dorrinia.workspace.db;

/**
 * Versions of the store's schema, oldest first. The name of the store's version is kept in the
 * VERSION table; BETA6 and BETA7 stores predate that table and are recognised by their columns
 * (see Database.determineStoreVersion).
 */
public enum DatabaseVersion {
    BETA6,
    BETA7,
    /**
     * New versions go last: latestVersion returns whichever constant is declared last.
     */
    V2_1;

    /**
     * @return the version of the schema this build creates
     */
    public static DatabaseVersion latestVersion() {
        // values() lists constants in declaration order, so the last index is the newest schema.
        DatabaseVersion[] versions = values();
        return versions[versions.length - 1];
    }
}
