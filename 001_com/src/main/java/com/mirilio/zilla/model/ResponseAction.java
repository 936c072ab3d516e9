package com.mirilio.zilla.model;

/**
 * Outcome of a billing action: success or the error, and the data it returns (an id or a URL).
 */
public class ResponseAction {
	private boolean success;
	private String error;
	/**
	 * Error can be set alongside success true: SApi reports a found CRM account as "Reuse".
	 */
	private String data;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
