/*
 * Subclass that adds nothing and passes the ErrorMessages straight to its parent.
 */
package com.dorrinia.workspace.antivir.exception;

import com.dorrinia.workspace.antivir.avmodule.ErrorMessages;

public class AntivirInitFailedException extends AntivirErrorMessagesException {

    public AntivirInitFailedException(ErrorMessages errorMessages) {
        super(errorMessages);
    }

}
