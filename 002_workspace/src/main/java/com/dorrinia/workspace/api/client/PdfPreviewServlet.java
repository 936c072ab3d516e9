/*
 * Serves page previews. It takes the item id from the path after /pdfpreview and reads optional
 * query parameters with defaults. It hands these to PreviewProvider, turning a
 * WorkspaceServerException into an HTTP error with that exception's code and message.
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

/**
 * Servlet for sending page previews of items.
 */
@Singleton
public class PdfPreviewServlet extends BaseServlet {
    private final PreviewProvider previewProvider;

    @Inject
    public PdfPreviewServlet(PreviewProvider previewProvider) {
	super(true);
	this.previewProvider = previewProvider;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	String pathInfo = pathFrom("/pdfpreview", request);
	Pattern p = Pattern.compile("/([0-9]+)");
	Matcher m = p.matcher(pathInfo);

	// Only a slash followed by digits matches, e.g. /42; anything else, including a trailing
	// slash, gets a 404.
	if (!m.matches()) {
	    response.sendError(404, "Invalid URL");
	    return;
	}
	long itemId = Long.parseLong(m.group(1));

	// A missing or unparsable version leaves 0.
	int version = 0;
	try {
	    version = Integer.parseInt(request.getParameter("version"));
	} catch (Exception ex) {
	}

	int width;
	int height;

	// If either dimension is missing or fails to parse, both fall back to 0.
	try {
	    width = Integer.parseInt(request.getParameter("width"));
	    height = Integer.parseInt(request.getParameter("height"));
	} catch (NumberFormatException e) {
	    width = 0;
	    height = 0;
	}

	float zoomLevel;
	// Any parse failure, including a missing parameter, gives 100.
	try {
	    zoomLevel = Float.parseFloat(request.getParameter("zoomlevel"));
	} catch (Exception ex) {
	    zoomLevel = 100;
	}

	int page;
	// Page 0 is treated as page 1, as is a missing or non-numeric value.
	try {
	    page = Integer.parseInt(request.getParameter("page"));
	    if (page == 0) {
		page = 1;
	    }
	} catch (NumberFormatException ex) {
	    page = 1;
	}

	try {
	    previewProvider.getPagePreview(new APIChannel(request, response), itemId, version, page, width, height, zoomLevel);
	} catch (WorkspaceServerException ex) {
	    response.sendError(ex.getHttpCode(), ex.getMessage());
	}
    }

}
