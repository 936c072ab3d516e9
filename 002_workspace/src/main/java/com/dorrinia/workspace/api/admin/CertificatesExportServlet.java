/*
 * Serves a file from the configured certificate directory as a forced download, with the file
 * named by the request's path info. doGet first requires the current user to hold the auditor
 * admin role and then lets exportFile resolve and stream the file. A WorkspaceServerException from
 * either step is turned into an HTTP error carrying its code and message.
 */
package com.dorrinia.workspace.api.admin;

import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.login.authorize.Authorizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

@Singleton
public class CertificatesExportServlet extends BaseServlet {
	private final Authorizer authorizer;
	private final Configuration configuration;
	
	@Inject
	public CertificatesExportServlet(Authorizer authorizer, Configuration configuration) {
		this.authorizer = authorizer;
		this.configuration = configuration;
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			authorizer.checkAdminAuthorizationOfCurrentUser(AdminRole.AUDITOR);
			exportFile(request, response);
		} catch (WorkspaceServerException ex) {
			response.sendError(ex.getHttpCode(), ex.getMessage());
		}
	}

	void exportFile(HttpServletRequest request, HttpServletResponse response)
			throws WorkspaceServerException, IOException {
		response.setContentType("application/force-download");
		// Path info is the part after the servlet mapping, such as "/server.crt"; when it is null,
		// nothing beyond the content type is sent.
		String fileName = request.getPathInfo();
		if (fileName != null) {
			// Both paths are made canonical, so ".." segments are resolved before the prefix
			// check, and "/../x" ends outside and gets 404; appending the separator keeps a
			// sibling directory such as certs2 from matching certs.
			File certDirectory = new File(configuration.getCertDirectory(), ".").getCanonicalFile();
			File certFile = new File(configuration.getCertDirectory(), fileName).getCanonicalFile();
			// Only files inside the certificate directory may be exported
			if (!certFile.getPath().startsWith(certDirectory.getPath() + File.separator)) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			OutputStream out = response.getOutputStream();
			InputStream is = new FileInputStream(certFile);
			
			try {
				IOUtils.copy(is, out);
			} finally {
				// The finally block closes both streams even when the copy throws.
				out.close();
				is.close();
			}
		}
	}
}
