/*
 * An UnauthorizedException that always carries ErrorCode.SESSION_EXPIRED and passes the message
 * through unchanged.
 */
package com.dorrinia.workspace.login;

import com.dorrinia.workspace.ErrorCode;

@SuppressWarnings("serial")
public class SessionExpiredException extends UnauthorizedException {
	
	public SessionExpiredException(String message, Object... messageParams) {
		super(ErrorCode.SESSION_EXPIRED, message, messageParams);
	}

}
