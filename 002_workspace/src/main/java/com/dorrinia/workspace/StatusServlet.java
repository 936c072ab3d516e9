/*
 * Serves the server status: GET forwards to the status JSP page, and POST answers with a JSON
 * object whose status field is the lifecycle manager's current server state. service sets UTF-8 on
 * request and response before dispatching, so both handlers read and write UTF-8.
 */
package com.dorrinia.workspace;

import com.google.inject.Singleton;
import com.dorrinia.workspace.api.APIChannel;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server status.
 */
@Singleton
public class StatusServlet extends HttpServlet
{
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Must run before any parameter is read, or the container decodes with its default
		// encoding.
		req.setCharacterEncoding("utf-8");
		resp.setCharacterEncoding("utf-8");
		super.service(req, resp);
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		HttpUtils.forwardTo("/WEB-INF/jsp/status.jsp", req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Use APIChannel to handle the request.
		APIChannel apiChannel = new APIChannel(req, resp);

		try {
			apiChannel.sendResult(new JSONObject()
				.put("status", LifecycleManager.getServerState().toString())
			);
		} catch (JSONException ex) {
			// If the JSON cannot be built, the client gets a bare 500 instead of a result.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
