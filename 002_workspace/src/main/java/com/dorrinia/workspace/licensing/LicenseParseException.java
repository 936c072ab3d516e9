/*
 * Raised when a license cannot be read or verified. Every constructor reports
 * ErrorCode.OPERATION_FAILED and passes the message and its parameters to
 * WorkspaceServerException.
 */
package com.dorrinia.workspace.licensing;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;

import org.json.JSONObject;

/** All exception objects that are thrown from code of this package. */
public class LicenseParseException extends WorkspaceServerException {

	public LicenseParseException(String message, JSONObject details, Object... messageParams) {
		super(ErrorCode.OPERATION_FAILED, message, details, messageParams);
	}

	/**
	 * Wraps a lower-level failure as the cause, as License.load and LicenseReader.read do.
	 */
	public LicenseParseException(String message, Throwable cause, Object... messageParams) {
		super(ErrorCode.OPERATION_FAILED, message, cause, messageParams);
	}

	public LicenseParseException(String message, Object... messageParams) {
		super(ErrorCode.OPERATION_FAILED, message, messageParams);
	}
}
