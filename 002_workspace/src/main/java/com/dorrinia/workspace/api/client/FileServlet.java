/*
 * Maps GET /file/<itemId>[/<name>] requests to FileHandler.getFile, along with the query
 * parameters version and disposition. A WorkspaceServerException thrown by the handler is logged
 * and turned into an HTTP error response.
 */
package com.dorrinia.workspace.api.client;

import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.api.APIFactory;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class FileServlet extends BaseServlet {

	/**
	 * Set by injection after construction; doGet relies on it being present.
	 */
	private APIFactory apiFactory;

	public FileServlet() {
		super(true);
	}
	
	@Inject 
	public void setApiFactory(APIFactory apiFactory) {
		this.apiFactory = apiFactory;
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		//parse parameters from URL
								
		String pathInfo = pathFrom("/file", request);
		
		if (pathInfo == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL format");
			return;
		}
		
		// For "/42/report.pdf", group 1 is "42" and group 3 is "report.pdf". For "/42", group 3 is
		// null, so getFile writes the filename itself.
		Pattern p = Pattern.compile("/([0-9]+)(/(.+))?");
		Matcher m = p.matcher(pathInfo);
		if (!m.matches()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL format");
			return;
		}
		
		long itemId = Long.parseLong(m.group(1));
		
		int version = 0;
		// A missing or non-numeric version leaves 0.
		try { version = Integer.parseInt(request.getParameter("version")); } catch(Exception e) { };
		
		String disposition = request.getParameter("disposition");
		// Any value other than "inline", in any letter case, becomes "attachment".
		if ("inline".equalsIgnoreCase(disposition)) {
			disposition = "inline";
		} else {
			disposition = "attachment";
		}
		
		String suppliedName = m.group(3);
		
		try {
			FileHandler handler = apiFactory.create(FileHandler.class, new APIChannel(request, response));
			handler.getFile(itemId, version, disposition, suppliedName);
		} catch(WorkspaceServerException ex) {
			// Only WorkspaceServerException is mapped to its HTTP code; an IOException leaves
			// doGet unchanged.
			LogService.mainLogger().warn(String.format("Exception when requesting a file: %s", request.getRequestURI()), ex);
			response.sendError(ex.getHttpCode(), ex.getMessage());
		}
	}
	
}
