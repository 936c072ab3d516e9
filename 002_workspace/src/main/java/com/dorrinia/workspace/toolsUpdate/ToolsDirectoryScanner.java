/*
 * Scans the client folder under the configured home directory for desktop installers whose names
 * begin with the product package prefix. getFileNameMap maps a fixed per-platform name to an
 * actual file. getLatestVersion parses version numbers from file names and returns the newest one
 * as a map with productCode, productVersion and fileName entries.
 */
package com.dorrinia.workspace.toolsUpdate;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.filefilter.RegexFileFilter;

@Singleton
public class ToolsDirectoryScanner {

	private final ProductVersionInfo productVersionInfo;

	@Inject
	public ToolsDirectoryScanner(ProductVersionInfo productVersionInfo) {
		this.productVersionInfo = productVersionInfo;
	}

	public File getDownloadDirectory() {
		return new File(ApplicationServiceProvider.getConfiguration().getHomeDirectory(), "client");
	}

	public Map<String, String> getFileNameMap() {
		Map<String, String> fileNameMap = new HashMap<>();
		String[] nameList = getDownloadDirectory().list(new RegexFileFilter(".*\\.(dmg|exe)"));
		// list returns null when the folder is missing, which gives an empty map.
		if (nameList != null) {
			for (String name : nameList) {
				if (name.matches(productVersionInfo.getDesktopClientPackagePrefix() + "-.*-win32\\.exe")) {
					// When several files match, the last one listed wins, and File.list gives no
					// set order.
					fileNameMap.put(productVersionInfo.getDesktopClientPackagePrefix()+ "-win32.exe", name);
				} else if (name.matches(productVersionInfo.getDesktopClientPackagePrefix() + "-.*-mac\\.dmg")) {
					fileNameMap.put(productVersionInfo.getDesktopClientPackagePrefix() + "-mac.dmg", name);
				}
			}
		}
		return fileNameMap;
	}
	
	public Map<String, Object> getLatestVersion(Platform platform) {
		Map<String, Object> latestVersion = null;
		// A null platform falls back to windows.
		platform = platform == null? Platform.windows : platform;
		
		Pattern namePattern =
			Pattern.compile(
				productVersionInfo.getDesktopClientPackagePrefix()
				+ "-([0-9]+)\\.([0-9]+)\\"
				+ ".([0-9]+)-([0-9]+)(-([abpr])([0-9]+))?-" + platform.getNameSuffix()
			);
		
		String[] nameList = getDownloadDirectory().list(new RegexFileFilter(platform.getNameGlob()));
		if (nameList != null) {
			for (String fileName : nameList) {
				Matcher m = namePattern.matcher(fileName);
				if (m.matches()) {
					int majorVersion = Integer.parseInt(m.group(1));
					int minorVersion = Integer.parseInt(m.group(2));
					int revisionNumber = Integer.parseInt(m.group(3));
					int buildNumber = Integer.parseInt(m.group(4));
					String state = "T";
					int stateVersion = 0;
					// For example, <prefix>-1.2.3-456-b2-win32.exe yields 1.2.3 build 456, state
					// B, state version 2. Without the optional part the state stays T with version
					// 0, and P is also stored as T.
					if (m.group(5) != null) {
						state = m.group(6).toUpperCase();
						if (state.equals("P")) {
							state = "T";
						}
						stateVersion = Integer.parseInt(m.group(7));
					}
					ClientVersion availableClientVersion =
							new ClientVersion(
							majorVersion, minorVersion, revisionNumber, state, stateVersion, buildNumber);
					// The product version string gets the state letter and number joined, e.g. B2.
					String productVersion = ApplicationServiceProvider.getInstance(ProductVersionInfo.class).getVersion(
						majorVersion, minorVersion, revisionNumber, String.format("%s%d", state, stateVersion), buildNumber, true
					);
					// Keeps the newest by ClientVersion ordering; since it must be strictly
					// greater, equal versions keep the file seen first.
					if (latestVersion == null || availableClientVersion.compareTo((ClientVersion)latestVersion.get("productCode")) > 0) {
						latestVersion = new HashMap<>();
						latestVersion.put("productCode", availableClientVersion);
						latestVersion.put("productVersion", productVersion);
						latestVersion.put("fileName", fileName);
					}
				}
			}
		}
		// Null when the folder is missing or no file matches.
		return latestVersion;
	}
}
