/*
 * Answers update checks that clients post as multipart forms. The form fields become a
 * ClientVersion. ToolsUpdaterService then supplies the latest version, the update decision and a
 * per-platform download URL. The plain-text reply has an INFO block carrying a Version flag, then
 * a version block of key='value' lines signed with Signer, with the Base64 signature placed
 * between the markers. The configured upgrade policy goes out as its enum ordinal.
 */
package com.dorrinia.workspace.toolsUpdate;

import com.google.inject.Singleton;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.IOException;
import java.io.PrintStream;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

@Singleton
public class ToolsUpdateServlet extends HttpServlet
{
	/**
	 * The ordinal is the UpgradePolicy value the client receives: OLD_CLIENTS_ONLY 0,
	 * ALL_CLIENTS_OPTIONALLY 1, ALL_CLIENTS_ALWAYS 2. Reordering the constants changes what
	 * clients see.
	 */
	public static enum ToolsUpgradePolicy
	{
		OLD_CLIENTS_ONLY, ALL_CLIENTS_OPTIONALLY, ALL_CLIENTS_ALWAYS;
	}
	
	private final Configuration configuration;
	private final ProductVersionInfo productVersionInfo;
	private final ToolsUpdaterService toolsUpdaterService;
	private final Signer signer;
	
	@Inject
	public ToolsUpdateServlet(Configuration configuration, ProductVersionInfo productVersionInfo, ToolsUpdaterService toolsUpdater, Signer signer)
	{
		this.configuration = configuration;
		this.productVersionInfo = productVersionInfo;
		this.toolsUpdaterService = toolsUpdater;
		this.signer = signer;
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// A post that is not multipart gets 400 before anything is read.
		if (!ServletFileUpload.isMultipartContent(request))
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		try
		{
			// The streaming API hands over the parts in order; each part's stream is read out
			// before moving to the next.
			ServletFileUpload upload = new ServletFileUpload();
			FileItemIterator iter = upload.getItemIterator(request);
			while (iter.hasNext())
			{
				FileItemStream item = iter.next();
                
                // only plain form fields are collected, uploaded files are skipped
                if (item.isFormField())
                {
					// Field values are decoded with the platform default charset. If a field name
					// repeats, the later value replaces the earlier one.
					params.put(item.getFieldName(), IOUtils.toString(item.openStream()));
                }
			}
		}
		catch (FileUploadException ex)
		{
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		
		// parseInt throws NumberFormatException when a prod_* field is absent or not a whole
		// number.
		int majorVersion = Integer.parseInt(params.get("prod_major"));
		int minorVersion = Integer.parseInt(params.get("prod_minor"));
		int buildVersion = Integer.parseInt(params.get("prod_build"));
		String productState = params.get("prod_state");
		String platformRaw = params.get("os_platform");
		Platform platform;
		// Any os_platform value that starts with "MACOS" selects mac; anything else, including a
		// missing field, selects windows.
		if (platformRaw != null && platformRaw.startsWith("MACOS"))
			platform = Platform.mac;
		else
			platform = Platform.windows;
		ClientVersion clientVersion = new ClientVersion(majorVersion, minorVersion, buildVersion, productState);
		
		ClientVersion latestVesion = toolsUpdaterService.getLatestVersion();
		ToolsUpdaterService.UpdateAvailable updateAvailable = toolsUpdaterService.shouldUpdate(clientVersion);
		
		response.setContentType("text/plain");
		HttpUtils.sendCacheHeaders(response);
		
		PrintStream out = new PrintStream(response.getOutputStream());
		
		out.print("--INFO--\n");
		out.print("ReminderId='1'\n");
		out.print("ReminderAuth='1'\n");
		// Version is '0' only for NO; YES and YES_OPTIONAL both send '1'.
		out.format("Version='%s'\n", updateAvailable == ToolsUpdaterService.UpdateAvailable.NO ? "0" : "1");
		
		try {
			StringBuilder versionBuilder = new StringBuilder();
			
			// valueOf throws when the configured property does not name a constant. The catch
			// below then logs it, and the reply ends after the INFO block.
			versionBuilder.append("UpgradePolicy='").append(ToolsUpgradePolicy.valueOf(configuration.getProperty("UpdateChecker", "ToolsUpgradePolicy")).ordinal()).append("'\n");
			versionBuilder.append("Description='").append(productVersionInfo.getDesktopClientName()).append("'\n");
			// PackageCode (the ClientVersion's toString) and DownloadURL are sent only when a
			// latest version is known.
			if (latestVesion != null)
			{
				versionBuilder.append("PackageCode='").append(latestVesion).append("'\n");
				versionBuilder.append("DownloadURL='").append(toolsUpdaterService.getLatestDownloadUrl(platform)).append("'\n");
			}
			// Only YES_OPTIONAL gives 1; YES and NO both give 0.
			versionBuilder.append("UpdateOptional='").append(updateAvailable == ToolsUpdaterService.UpdateAvailable.YES_OPTIONAL ? 1 : 0).append("'\n");
			
			String versionMessage = versionBuilder.toString();
			
			// The signed bytes are exactly versionMessage in the default charset, the same text
			// printed after VERSION_BEGIN. The markers are outside the signed data.
			Signature sig = signer.getSignature();
			sig.update(versionMessage.getBytes());
			byte[] signature = sig.sign();
			
			out.print("--VERSION_BEGIN--\n");
			out.print(versionMessage);
			out.print("--SIGNATURE--\n");
			// println ends the Base64 line with the platform line separator, while every other
			// line here ends with "\n".
			out.write(Base64.encodeBase64(signature));
			out.println();
			out.print("--VERSION_END--\n");
		} catch (Exception ex) {
			LogService.mainLogger().error("Cannot construct and send update checker response", ex);
		}
	}
}
