/*
 * Abstract base for failed access checks. APIScopeWithAccessCheck catches this type so subclasses
 * can handle it before it is rethrown.
 */
package com.dorrinia.workspace.login;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;

@SuppressWarnings("serial")
public abstract class UnauthorizedException  extends WorkspaceServerException{

	public UnauthorizedException(ErrorCode errorCode, String message, Object... messageParams) {
		super(errorCode, message, messageParams);
	}
}
