/*
 * Unchecked root of these exceptions, so callers need not declare them.
 */
package com.dorrinia.workspace.antivir.exception;

public abstract class AntivirException extends RuntimeException {

    public AntivirException(String message) {
        super(message);
    }

    public AntivirException() {
        super();
    }

}
