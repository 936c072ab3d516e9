/*
 * Reports a failed JSON call as an error code, a message and an optional JSON details object; the
 * code is CALL_ERROR when only a cause or only a message and details are given.
 */
package com.dorrinia.workspace.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONCallException extends JSONException {
	private String code;
	private String message;
	private JSONObject details;
	
	public JSONCallException(Throwable cause) {
		super(cause);
		this.code = "CALL_ERROR";
	}
	
	public JSONCallException(String message, JSONObject details) {
		this("CALL_ERROR", message, details);
	}
	
	public JSONCallException(String code, String message, JSONObject details) {
		super(message);
		this.code = code;
		this.message = message;
		this.details = details;
	}
	
	public JSONCallException(String code) {
		this(code, null, null);
	}
	
	public String getCode()
	{
		return this.code;
	}
	
	public JSONObject getDetails()
	{
		return details;
	}

	/**
	 * Returns the stored message, not the superclass one, so the cause-only constructor yields
	 * null here.
	 */
	@Override
	public String getMessage() {
		return this.message;
	}
}
