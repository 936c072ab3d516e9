/*
 * Checks that validating a DirectoryUser accepts a plain user name and an e-mail address. A name
 * with spaces and punctuation must raise InvalidParametersException with a message saying it is
 * not a valid user name.
 */
package com.dorrinia.workspace.validation;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.directory.DirectoryUser;

import org.junit.Test;

public class ValidUsernameTest {

    /**
     * Cloud users are named by their e-mail address; anything else must be a plain user name.
     */
    @Test
    public void acceptsUserNamesAndEmailAddresses() throws Exception {
        Validator.validate(user("john.smith"));
        Validator.validate(user("boss@acme.example"));
        try {
            // The spaces and the exclamation mark make the name neither a plain user name nor an
            // e-mail address.
            Validator.validate(user("not a name!"));
            fail();
        } catch (InvalidParametersException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("is not a valid user name"));
        }
    }

    /**
     * Only the user name is set, so it is the value the validator checks.
     */
    private static DirectoryUser user(String name) {
        DirectoryUser user = new DirectoryUser();
        user.setUserName(name);
        return user;
    }
}
