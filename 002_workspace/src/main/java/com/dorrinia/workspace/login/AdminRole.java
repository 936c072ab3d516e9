/*
 * Lists the admin roles with their display names, parses either the constant name or the display
 * name back to a role, and orders role strings by their first letter.
 */
package com.dorrinia.workspace.login;

import java.util.Comparator;

/**
 * Possible admin roles to be revealed in the session.
 */
public enum AdminRole implements Comparator<String> {

    NONE("None"),
    AUDITOR("Auditor"),
    FULL_ADMIN("FullAdmin");
    String displayName;

    private AdminRole(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public static AdminRole getValue(String value) {
        for (AdminRole adminRole : AdminRole.values()) {
            // Accepts either form, e.g. "FULL_ADMIN" or "FullAdmin"; null or unknown text ends in
            // the IllegalArgumentException.
            if (adminRole.name().equals(value) || adminRole.toString().equals(value)) {
                return adminRole;
            }
        }
        throw new IllegalArgumentException(String.format("No such value %s", value));
    }

    @Override
    public int compare(String o1, String o2) {
        // Rank comes from the first character only: 'F' is 0, 'A' is 1 and anything else 2, so
        // "FullAdmin" sorts before "Auditor", which sorts before "None".
        int first = ordering(o1);
        int second = ordering(o2);
        if (first > second) {
            return 1;
        } else if (first < second) {
            return -1;
        } else {
            return 0;
        }
    }

    private int ordering(String value) {
        // Matching is case-sensitive; an empty string makes charAt(0) throw
        // StringIndexOutOfBoundsException.
        switch (value.charAt(0)) {
            case 'A':
                return 1;
            case 'F':
                return 0;
            default:
                return 2;
        }
    }
}
