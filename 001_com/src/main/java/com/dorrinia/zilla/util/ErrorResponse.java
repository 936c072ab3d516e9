package com.dorrinia.zilla.util;

/**
 * Body of an error answer: the message and the detail of its cause.
 */
public class ErrorResponse {
    
    /**
     * Both fields are fixed at construction; either may be null.
     */
    private final String error;
    private final String detail;

    public ErrorResponse(String error, String detail) {
        this.error = error;
        this.detail = detail;
    }

    public String getError() {
        return error;
    }

    public String getDetail() {
        return detail;
    }
}
