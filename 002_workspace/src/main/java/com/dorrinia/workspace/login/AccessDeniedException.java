/*
 * Unauthorized-access exception that always carries the ACCESS_DENIED error code with a formatted
 * message.
 */
package com.dorrinia.workspace.login;

import com.dorrinia.workspace.ErrorCode;

public class AccessDeniedException extends UnauthorizedException {

    public AccessDeniedException(String message, Object... messageParams) {
        super(ErrorCode.ACCESS_DENIED, message, messageParams);
    }
}
