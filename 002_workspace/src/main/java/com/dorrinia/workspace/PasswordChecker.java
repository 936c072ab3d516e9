/*
 * Checks a candidate password against a stored value whose prefix selects the scheme: TEXT: holds
 * plain text, and SHA1: holds a hash parsed by PasswordHash. hashPassword produces the SHA1: form,
 * which checkPassword can then verify.
 */
package com.dorrinia.workspace;

import com.dorrinia.common.crypto.PasswordHash;

public class PasswordChecker {

    private String storedPassword;

    public PasswordChecker(String password) {
        storedPassword = password;
    }

    public boolean checkPassword(String password) {
        // With no stored password, every candidate fails.
        if (storedPassword == null) {
            return false;
        }

        if (storedPassword.startsWith("TEXT:")) {
            // Plain comparison after the 5-character prefix: a stored "TEXT:abc" matches only
            // "abc", and a null candidate never matches.
            return storedPassword.substring(5).equals(password);
        }

        if (storedPassword.startsWith("SHA1:")) {
            String passwordHash = storedPassword.substring(5);
            try {
                PasswordHash hash = PasswordHash.fromString(passwordHash);
                return hash.matches(password);
            } catch (IllegalArgumentException ex) {
                // malformed hash never matches
            }
        }

        // Stored values with any other prefix never match here.
        return false;
    }

    public static boolean isLocalPassword(String storedPassword) {
        return storedPassword != null && (storedPassword.startsWith("TEXT:") ||
                storedPassword.startsWith("SHA1:"));
    }

    public static String hashPassword(String password) {
        PasswordHash hash = new PasswordHash(password);
        return "SHA1:" + hash.toString();
    }

}
