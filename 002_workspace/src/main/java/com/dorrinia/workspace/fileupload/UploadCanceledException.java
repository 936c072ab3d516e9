/*
 * Upload failure thrown when the number of copied bytes differs from the expected length.
 */
package com.dorrinia.workspace.fileupload;

import org.apache.commons.fileupload.FileUploadException;

public class UploadCanceledException extends FileUploadException {

	public UploadCanceledException() {
	}

	public UploadCanceledException(String message) {
		super(message);
	}	
}
