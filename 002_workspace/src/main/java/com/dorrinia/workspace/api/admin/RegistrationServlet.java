/*
 * Serves over GET the CAPTCHA images that `ProductRegistrationHandler.start` puts into the
 * session. The path after the servlet mapping is taken as the token, the caller is checked against
 * `AdminRole.AUDITOR`, and the stored bytes for that token are written as PNG. A missing session,
 * map or token ends in an ITEM_NOT_FOUND error, and `WorkspaceServerException`s are answered with
 * `sendError` using the exception's HTTP code.
 */
package com.dorrinia.workspace.api.admin;

import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.login.authorize.Authorizer;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@Singleton
public class RegistrationServlet extends BaseServlet {

	private Authorizer authorizer;

	@Inject
	public RegistrationServlet(Authorizer authorizer) {
		this.authorizer = authorizer;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();

		// The path must start with a slash followed by at least one character, so null, "" and "/"
		// get 404. Later slashes stay in the token, e.g. "/ab/c" gives "ab/c".
		Pattern p = Pattern.compile("/(.+)");
		Matcher m = p.matcher(pathInfo == null ? "" : pathInfo);

		if (!m.matches()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL format");
			return;
		}

		String token = m.group(1);


		try {
			// Authorization runs before any session data is read, and its failure goes through the
			// same `sendError` path.
			APIChannel ch = new APIChannel(request, response);
			authorizer.checkAdminAuthorizationOfCurrentUser(AdminRole.AUDITOR);

			getImage(ch, token);
		} catch (WorkspaceServerException ex) {
			response.sendError(ex.getHttpCode(), ex.getMessage());
			return;
		}
	}

	public void getImage(APIChannel ch, String token) throws IOException, WorkspaceServerException {
		HttpSession session = ch.getSession();

		if (session != null) {

			@SuppressWarnings("unchecked")
			Map<String, byte[]> map = (Map<String, byte[]>) session.getAttribute(ProductRegistrationHandler.REGISTRATION_CAPTHA_ATTRIBUTE);

			if (map != null) {
				byte[] imageBytes = map.get(token);

				if (imageBytes != null) {
					HttpServletResponse response = ch.getResponse();
					// Cache headers and content type are set before the body, because headers
					// cannot change once bytes are written.
					HttpUtils.sendCacheHeaders(response);
					response.setContentType("image/png");
					response.getOutputStream().write(imageBytes);
					return;
				}
			}
		}

		throw new CommonActionException(ErrorCode.ITEM_NOT_FOUND, String.format("CAPTCHA image for token %s was not found", token));
	}
}
