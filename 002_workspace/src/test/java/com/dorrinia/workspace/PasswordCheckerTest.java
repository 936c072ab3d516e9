/*
 * Checks that a hash made by hashPassword matches only the exact password, with case counting, and
 * that a stored value not in hash form never matches, even the text it holds.
 */
package com.dorrinia.workspace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordCheckerTest {

    @Test
    public void hashedPasswordMatchesOnlyItself() {
        PasswordChecker checker = new PasswordChecker(PasswordChecker.hashPassword("s3cret"));
        assertTrue(checker.checkPassword("s3cret"));
        assertFalse(checker.checkPassword("S3cret"));
    }

    @Test
    public void malformedHashNeverMatches() {
        assertFalse(new PasswordChecker("SHA1:s3cret").checkPassword("s3cret"));
    }
}
