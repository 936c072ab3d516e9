/*
 * Lists the backup kinds. Each carries a string form used in JSON and a one-letter prefix.
 * getValue accepts either the constant name or that string form, and prefix maps FULL to "F",
 * DIFFERENTIAL to "D" and any other constant to "C".
 */
package com.dorrinia.workspace.backup;

public enum BackupType {
    FULL("backupTypeFull"),
    DIFFERENTIAL("backupTypeDifferential"),
    MIRROR("backupTypeMirror");

    private String stringRepresentation;

    private BackupType(String alias) {
        stringRepresentation = alias;
    }

    public String getStringRepresentation() {
        return stringRepresentation;
    }

    /**
     * Matches "FULL" or "backupTypeFull" alike; null or unknown text throws
     * IllegalArgumentException.
     */
    public static BackupType getValue(String value) {
        for (BackupType type : BackupType.values()) {
            if (type.name().equals(value) || type.stringRepresentation.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("No such value %s", value));
    }

    public String prefix() {
        switch(this) {
            case FULL:
                return "F";
            case DIFFERENTIAL:
                return "D";
            default:
                // MIRROR, and any constant added later without its own case, gets "C".
                return "C";
        }
    }
}
