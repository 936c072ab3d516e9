/*
 * Serves picture downloads under "/userpicture". doGet matches the path against a fixed pattern,
 * checks that user and group paths carry a numeric id and external paths do not, and hands off to
 * getPictureFile. External requests and missing pictures are redirected to bundled default images
 * tagged with the build hash. Stored pictures are streamed as PNG with a weak ETag, and a server
 * exception is logged and sent back as an HTTP error with its code.
 */
package com.dorrinia.workspace.api.client;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet downloading a user, group or external picture.
 */
@Singleton
public class UserPictureServlet extends BaseServlet {
	private UserPictures userPictures;
	private ProductVersionInfo productVersionInfo;

	@Inject
	public UserPictureServlet(UserPictures userPictures, ProductVersionInfo productVersionInfo) {
		this.userPictures = userPictures;
		this.productVersionInfo = productVersionInfo;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		String pathInfo = pathFrom("/userpicture", request);
		// Example: "/user-42-small.png" yields type "user", id "42" and size "small", while
		// "/external-large.png" leaves the id group null.
		Pattern p = Pattern.compile("/(user|group|external)-(?:([0-9]+)-)?(small|large|profile|profilelarge).png");
		Matcher m = p.matcher(pathInfo);
		if(!m.matches()) {
			response.sendError(404, "Invalid URL");
			return;
		}

		String type = m.group(1);
		String userIdString = m.group(2);
		String size = m.group(3);
		boolean isExternal = type.equals("external");
		// Only external pictures may omit the id, so "/external-5-small.png" and "/user-small.png"
		// both get a 404 here.
		if((isExternal && userIdString != null) || (!isExternal && userIdString == null)) {
			response.sendError(404, "Invalid URL");
			return;
		}

		// For external requests the id is 0 but is never read, because getPictureFile redirects
		// those before any lookup.
		long userId = userIdString != null ? Long.parseLong(userIdString) : 0;
		try {
			getPictureFile(userId, type, size, request, response);
		} catch(WorkspaceServerException ex) {
			LogService.mainLogger().warn(String.format("Exception when requesting a user picture file: %s", request.getRequestURI()), ex);
			response.sendError(ex.getHttpCode(), ex.getMessage());
		}
	}

	private void getPictureFile(long userId, String type, String size, HttpServletRequest request,
		HttpServletResponse response) throws WorkspaceServerException, IOException {

		// if external, just redirect to assets/client/resources/images
		if(type.equals("external")) {
			redirectToImage("/assets/client/resources/images/user-external.png", response);
			return;
		}

		FileStoreItem picture = null;
		try {
			picture = userPictures.getUserPicture(userId, size);
			if(!picture.exists()) {
				redirectToImage(String.format("/assets/client/resources/images/%s.png", type), response);
				return;
			}

			String eTag = HttpUtils.formatWeakETag(picture.getEtag());
			// When the ETag check returns false, the method returns without writing content
			// headers or a body.
			if(!HttpUtils.checkIfNoneMatch(request, response, eTag)) {
				return;
			}

			HttpUtils.setContentHeaders(response, "image/png", picture.getContentLength(), eTag);
			ByteStreams.copy(picture.getContent(), response.getOutputStream());
		} finally {
			// Runs after the early returns and on exceptions too, so the store item is released on
			// every exit from the try block.
			Closeables.closeQuietly(picture);
		}
	}

	private void redirectToImage(String path, HttpServletResponse response) throws IOException {
		String hash = productVersionInfo.getBuildHash();
		// Uses "&" if the path already has a query string, so "/a.png" becomes "/a.png?v="
		// followed by the hash.
		String sign = path.contains("?") ? "&" : "?";
		response.sendRedirect(path + sign + "v=" + hash);
	}
}
