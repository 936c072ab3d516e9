package com.dorrinia.zilla.util;

/**
 * A response that could not be written as JSON.
 */
public class JsonException extends Exception {

    /**
     * Keeps the cause so the serializer's own failure stays in the stack trace.
     */
    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
