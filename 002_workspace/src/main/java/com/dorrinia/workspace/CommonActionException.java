/*
 * A general-purpose WorkspaceServerException; its four public constructors pass the error code,
 * message, cause, JSON details and message parameters unchanged to the superclass.
 */
package com.dorrinia.workspace;

import org.json.JSONObject;

public class CommonActionException extends WorkspaceServerException {

    public CommonActionException(ErrorCode code) {
        super(code);
    }

    public CommonActionException(ErrorCode errorCode, String message, Object... messageParams) {
        super(errorCode, message, messageParams);
    }

    public CommonActionException(ErrorCode errorCode, String message, Throwable cause, Object... messageParams) {
        super(errorCode, message, cause, messageParams);
    }

    public CommonActionException(ErrorCode errorCode, String message, JSONObject details, Object... messageParams) {
        super(errorCode, message, details, messageParams);
    }
}
