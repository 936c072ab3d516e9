/*
 * Wraps a message, plus the cause's message or an empty string when the cause is null, as a JSON
 * error response.
 */
package com.dorrinia.zilla.util;

public class JsonErrorResponse extends JsonResponse {

    public JsonErrorResponse(final String message, final Exception cause) {
        super(new ErrorResponse(message, (null != cause ? cause.getMessage() : "")));
    }

}
