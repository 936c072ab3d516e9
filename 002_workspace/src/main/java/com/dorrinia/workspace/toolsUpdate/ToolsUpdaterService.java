/*
 * Contract the update servlet uses for the latest version, the update decision and download URLs.
 */
package com.dorrinia.workspace.toolsUpdate;

public interface ToolsUpdaterService
{
	public static enum UpdateAvailable
	{
		NO, YES, YES_OPTIONAL
	}
	
	public ClientVersion getLatestVersion();
	public UpdateAvailable shouldUpdate(ClientVersion clientVersion);
	public String getLatestDownloadUrl(Platform platform);
}
