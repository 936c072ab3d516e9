/*
 * Decides client updates from installer files found by ToolsDirectoryScanner and from an upgrade
 * policy named in the server configuration, taking the newest windows installer as the latest
 * version. Download links are built against the URL of the current request, so the file is served
 * from the same scheme, host and port.
 */
package com.dorrinia.workspace.toolsUpdate;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalUpdater implements ToolsUpdaterService {
	
	/** 
	 * Clients older than OLDEST_COMPATIBLE_VERSION are considered NOT compatible.
	 */
	private final ClientVersion OLDEST_COMPATIBLE_VERSION = new ClientVersion(ProductVersionInfo.OLDEST_COMPATIBLE_MAJOR_DC_VERSION, ProductVersionInfo.OLDEST_COMPATIBLE_MINOR_DC_VERSION,
			ProductVersionInfo.OLDEST_COMPATIBLE_REVISION_DC_NUMBER, ProductVersionInfo.OLDEST_COMPATIBLE_BUILD_DC_NUMBER);

	private final Configuration configuration;
	private final ToolsDirectoryScanner toolsDirectoryScanner;
	private final RequestContext requestContext;

	@Inject
	public LocalUpdater(Configuration configuration, ToolsDirectoryScanner toolsDirectoryScanner, RequestContext requestContext) {
		this.configuration = configuration;
		this.toolsDirectoryScanner = toolsDirectoryScanner;
		this.requestContext = requestContext;
	}

	@Override
	public UpdateAvailable shouldUpdate(ClientVersion clientVersion) {
		ClientVersion latestVersion = getLatestVersion();
		// No installer found means there is nothing to update to.
		if (latestVersion == null) {
			return UpdateAvailable.NO;
		}
		return shouldUpdate(clientVersion, latestVersion, OLDEST_COMPATIBLE_VERSION);
	}

	private UpdateAvailable shouldUpdate(ClientVersion clientVersion, ClientVersion availableVersion, ClientVersion oldestCompatibleVersion) {
		// Read on every call; a missing or unknown policy name makes valueOf throw.
		ToolsUpdateServlet.ToolsUpgradePolicy toolsUpgradePolicy = ToolsUpdateServlet.ToolsUpgradePolicy.valueOf(configuration.getProperty("UpdateChecker", "ToolsUpgradePolicy"));
		final UpdateAvailable shouldUpdate;
		switch (toolsUpgradePolicy) {
			case ALL_CLIENTS_ALWAYS:
				// Any difference from the installer, older or newer, forces an update.
				if (clientVersion.compareTo(availableVersion) == 0) {
					shouldUpdate = UpdateAvailable.NO;
				} else {
					shouldUpdate = UpdateAvailable.YES;
				}
				break;
			case ALL_CLIENTS_OPTIONALLY:
				// A client below the oldest compatible version is forced; any other client not
				// equal to the installer, including newer clients, is optional.
				if (clientVersion.compareTo(oldestCompatibleVersion) < 0) {
					shouldUpdate = UpdateAvailable.YES;
				} else if (clientVersion.compareTo(availableVersion) == 0) {
					shouldUpdate = UpdateAvailable.NO;
				} else {
					shouldUpdate = UpdateAvailable.YES_OPTIONAL;
				}
				break;
			case OLD_CLIENTS_ONLY:
				if (clientVersion.compareTo(oldestCompatibleVersion) >= 0 && clientVersion.compareTo(availableVersion) <= 0) {
					shouldUpdate = UpdateAvailable.NO;
				} else {
					shouldUpdate = UpdateAvailable.YES;
				}
				break;
			default:
				shouldUpdate = UpdateAvailable.NO;
		}
		return shouldUpdate;
	}

	@Override
	public ClientVersion getLatestVersion() {
		Map<String, Object> latestVersion = toolsDirectoryScanner.getLatestVersion(Platform.windows);
		
		if (latestVersion == null) {
			return null;
		}
		
		return (ClientVersion) latestVersion.get("productCode");
	}

	@Override
	public String getLatestDownloadUrl(Platform platform) {
		Map<String, Object> latestVersion = toolsDirectoryScanner.getLatestVersion(platform);
		
		if (latestVersion == null) {
			return null;
		}
		
		try {
			URI serverURI = new URI(requestContext.getRequest().getRequestURL().toString());
			URI downloadURI = serverURI.resolve("/server/static/download/" + latestVersion.get("fileName"));
			return downloadURI.toASCIIString();
		} catch (URISyntaxException ex) {
			// A malformed request URL yields null after logging.
			LogService.mainLogger().warn("Could not construct client download url", ex);
		}
		return null;
	}
}
