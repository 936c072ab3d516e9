/*
 * Base exception whose message is the internal text of an ErrorMessages; the external text is not
 * kept.
 */
package com.dorrinia.workspace.antivir.exception;

import com.dorrinia.workspace.antivir.avmodule.ErrorMessages;

public abstract class AntivirErrorMessagesException extends AntivirException {

    public AntivirErrorMessagesException(ErrorMessages errorMessages) {
        super(errorMessages.getInternal());
    }

}
