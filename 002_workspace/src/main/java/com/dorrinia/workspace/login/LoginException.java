/*
 * Authentication-failure exception: every constructor fixes the error code to AUTH_FAILED and
 * passes the message, optional JSON details or cause, and format parameters to
 * CommonActionException.
 */
package com.dorrinia.workspace.login;

import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.ErrorCode;

import org.json.JSONObject;

public class LoginException extends CommonActionException {

    public LoginException(String message, JSONObject details, Object... messageParams) {
        super(ErrorCode.AUTH_FAILED, message, details, messageParams);
    }

    public LoginException(String message, Throwable cause, Object... messageParams) {
        super(ErrorCode.AUTH_FAILED, message, cause, messageParams);
    }

    public LoginException(String message, Object... messageParams) {
        super(ErrorCode.AUTH_FAILED, message, messageParams);
    }

    /**
     * Carries only the error code, with no message; httpLogin uses it for an absent or unparsable
     * header.
     */
    public LoginException() {
        super(ErrorCode.AUTH_FAILED);
    }
}
