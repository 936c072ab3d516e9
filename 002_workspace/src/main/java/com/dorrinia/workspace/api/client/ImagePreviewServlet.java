/*
 * Parses GET /imagepreview/<itemId> together with the optional version, width and height query
 * parameters. It hands them with an APIChannel to PreviewProvider.getImagePreview, which writes
 * the response. Malformed URLs get a 404, non-positive sizes a 400, and a WorkspaceServerException
 * is sent as its own HTTP code.
 */
package com.dorrinia.workspace.api.client;

import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIChannel;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class ImagePreviewServlet extends BaseServlet {
	
	/**
	 * Only a bare numeric id matches, so a trailing name segment gets a 404.
	 */
	private final static Pattern p = Pattern.compile("/([0-9]+)");
	private final PreviewProvider previewProvider;
	
	@Inject
	public ImagePreviewServlet(PreviewProvider previewProvider) {
		super(true);
		this.previewProvider = previewProvider;
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = pathFrom("/imagepreview", request);
		
		if (pathInfo == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL");
			return;
		}
		
		Matcher m = p.matcher(pathInfo);
		if (!m.matches()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL");
			return;
		}
		
		long itemId = Long.parseLong(m.group(1));
		
		int version = 0;
		// A missing or non-numeric version leaves 0.
		try { version = Integer.parseInt(request.getParameter("version")); } catch(Exception e) { };
		
		Integer width = null, height = null;
		// Width is parsed first. If it is missing or non-numeric, height is not parsed and both
		// stay null. If width parses and height does not, width keeps its value and height stays
		// null.
		try {
			width = Integer.parseInt(request.getParameter("width"));
			height = Integer.parseInt(request.getParameter("height"));
		} catch(NumberFormatException e) { }
		// Zero or negative sizes are refused; for example, width=0&height=50 yields "Invalid image
		// size: 0x50".
		if ((width != null && width <= 0) ||
			(height != null && height <= 0))
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Invalid image size: %dx%d", width, height));
			return;
		}
		
		try {
			previewProvider.getImagePreview(new APIChannel(request, response), itemId, version, width, height);
		} catch(WorkspaceServerException ex) {
			response.sendError(ex.getHttpCode(), ex.getMessage());
		}
	}
	
}
