/*
 * Turns a request's JSON body into APICallParams for APIServlet subclasses. The body must be a
 * JSON object whose "method" names the call and whose "params" object holds its arguments. The
 * third APICallParams argument is always null here.
 */
package com.dorrinia.workspace.watch;

import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APIScope;
import com.dorrinia.workspace.api.APIServlet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public abstract class AsyncServlet extends APIServlet {

	public AsyncServlet(APIScope scope) {
		super(scope);
	}

	@Override
	protected APICallParams parseParams(HttpServletRequest req) throws WorkspaceServerException {
		JSONObject input = parseInput(req);
		String method = validateMethod(input);
		JSONObject params = validateParams(input);
		return new APICallParams(method, params, null);
	}

	private JSONObject parseInput(HttpServletRequest request) throws WorkspaceServerException {
		try {
			String in = IOUtils.toString(request.getReader());
			// An empty body becomes an empty object, which then fails validateParams for lacking
			// params; an unreadable or malformed body becomes an INVALID_CALL error.
			return StringUtils.isEmpty(in) ? new JSONObject() : new JSONObject(in);
		} catch (Exception ex) {
			throw new CommonActionException(ErrorCode.INVALID_CALL, "Request parse error", ex);
		}
	}
	
	private String validateMethod(JSONObject obj) throws WorkspaceServerException {
		String method = obj.optString("method");
		if (method == null) {
			throw new CommonActionException(ErrorCode.INVALID_CALL, "Parameter method is missing");
		}
		return method;
	}
	
	private JSONObject validateParams(JSONObject obj) throws WorkspaceServerException {
		// optJSONObject gives null both when params is absent and when it is not an object, such
		// as an array or a string, so both cases are rejected.
		JSONObject params = obj.optJSONObject("params");
		if (params == null) {
			throw new InvalidParametersException("Parameter params is required");
		}
		return params;
	}
}
