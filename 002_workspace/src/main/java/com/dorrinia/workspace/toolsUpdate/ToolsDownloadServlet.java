/*
 * Serves files from the tools download directory, named by the request path after the servlet
 * mapping. A name ending in ".sig" returns a signature computed on each request over the named
 * base file, using the Signature that Signer supplies. Any other name is either redirected to the
 * URL held for it in the scanner's file-name map or streamed from disk. Both disk paths go through
 * resolveDownloadFile, which turns away names that normalize to a place outside the download
 * directory.
 */
package com.dorrinia.workspace.toolsUpdate;

import com.google.inject.Singleton;
import com.dorrinia.workspace.logs.LogService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

@Singleton
public class ToolsDownloadServlet extends HttpServlet
{
	private final ToolsDirectoryScanner toolsDirectoryScanner;
	private final Signer signer;
	
	@Inject
	public ToolsDownloadServlet(ToolsDirectoryScanner toolsDirectoryScanner, Signer signer)
	{
		this.toolsDirectoryScanner = toolsDirectoryScanner;
		this.signer = signer;
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String pathInfo = request.getPathInfo();
		// Only a path info that begins with "/" is served. A null path info, from a request on the
		// mapping root, gets 404 "Invalid URL format"; "/tool.exe" yields the name "tool.exe".
		if (pathInfo != null && pathInfo.charAt(0) == '/')
		{
			String fileName = pathInfo.substring(1);
			
			// The pattern needs at least one character before ".sig". So "/x.sig" asks for the
			// signature of "x", while "/.sig" is handled as a plain download.
			if (fileName.matches(".+\\.sig"))
			{
				// Drops the four characters of ".sig" to get the name of the file to sign.
				String baseFileName = fileName.substring(0, fileName.length() - 4);
				
				File baseFile = resolveDownloadFile(baseFileName);
				// A null here means the name resolved outside the download directory; it gets the
				// same 404 as a missing file.
				if (baseFile == null || !baseFile.exists())
				{
					response.sendError(HttpServletResponse.SC_NOT_FOUND, "Requested file not found");
					return;
				}
				
				byte[] signature;
				try {
					// The Signature comes from signer on each request and is fed the file in
					// 4096-byte chunks before sign() produces the raw bytes.
					Signature sig = signer.getSignature();
					InputStream fileStream = new BufferedInputStream(new FileInputStream(baseFile)); 
					
					byte[] buf = new byte[4096];
					
					int len;
					while ((len = fileStream.read(buf)) > 0)
						sig.update(buf, 0, len);
					
					fileStream.close();
					
					signature = sig.sign();
				} catch (GeneralSecurityException ex) {
					LogService.mainLogger().warn(String.format("Cannot compute signature of file %s", fileName), ex);
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Cannot compute signature");
					return;
				}
				
				// "private" together with an Expires date of 0 (the epoch) keeps shared caches
				// from reusing the response.
				response.setContentType("application/octet-stream");
				response.setContentLength(signature.length);
				response.setHeader("Cache-Control", "private");
				response.setDateHeader("Expires", 0);
				
				response.getOutputStream().write(signature);
			}
			else
			{
				// The map is checked before the directory, so a name found in it is always
				// redirected, even when a file of that name exists on disk.
				Map<String, String> fileNameMap = toolsDirectoryScanner.getFileNameMap();
				
				if (fileNameMap.containsKey(fileName))
				{
					response.sendRedirect(fileNameMap.get(fileName));
				}
				else
				{
					File file = resolveDownloadFile(fileName);
					if (file == null || !file.exists())
					{
						response.sendError(HttpServletResponse.SC_NOT_FOUND, "Requested file not found");
						return;
					}
					
					// Names ending in ".xpi" are sent as application/x-xpinstall; all others as
					// application/octet-stream.
					response.setContentType("application/" + (fileName.matches(".*\\.xpi") ? "x-xpinstall" : "octet-stream"));
					response.setContentLength((int) file.length());
					response.setHeader("Cache-Control", "private");
					response.setDateHeader("Expires", 0);
					
					InputStream fileStream = new FileInputStream(file);
					OutputStream out = response.getOutputStream();
					
					IOUtils.copy(fileStream, out);
					
					fileStream.close();
				}
			}
		}
		else
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL format");
		}
	}
	
	private File resolveDownloadFile(String name)
	{
		// Resolving "." against the directory makes the normalized base the directory itself.
		// Path.startsWith compares whole name elements, so "../secret" normalizes outside the base
		// and gets null, and a sibling directory whose name merely shares the prefix does not
		// match.
		File base = new File(toolsDirectoryScanner.getDownloadDirectory(), ".");
		File file = new File(toolsDirectoryScanner.getDownloadDirectory(), name);
		try {
			Path basePath = base.getAbsoluteFile().toPath().normalize();
			if (!file.getAbsoluteFile().toPath().normalize().startsWith(basePath))
				return null;
		} catch (InvalidPathException ex) {
			return null;
		}
		return file;
	}
}
