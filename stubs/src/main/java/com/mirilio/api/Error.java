/*
 * Stand-in for the billing service's call error, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

public class Error {

    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
