/*
 * A directory-layer failure; both constructors pass ErrorCode.OPERATION_FAILED to
 * WorkspaceServerException, along with a message template, optional cause and %-placeholder
 * parameters.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;

public class DirectoryServiceException extends WorkspaceServerException {
	public DirectoryServiceException(String message,
			Object... messageParameters) {
		super(ErrorCode.OPERATION_FAILED, message, messageParameters);
	}
	
	public DirectoryServiceException(String message, Throwable cause,
			Object... messageParameters) {
		super(ErrorCode.OPERATION_FAILED, message, cause, messageParameters);
	}
}
