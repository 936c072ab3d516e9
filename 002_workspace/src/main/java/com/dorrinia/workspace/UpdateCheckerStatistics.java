/*
 * Holds one snapshot of client statistics and turns it into the CSV sent to the update server. The
 * constructor keeps the given maps as references, so toCSV reads their contents as they are when
 * it is called.
 */
package com.dorrinia.workspace;

import java.util.Map;

/**
 * Client usage statistics provided to update checker server by 
 * StandardUpdateChecker.
 */
public class UpdateCheckerStatistics {

	private Map<String, Long> componentCounts;
	private int usersCount;
	private long activeFilesBytes;
	private long diskUsage;
	private long allFilesBytes;
	private long lastCreateBeforeHours;
	private Map<String, Long> remoteAccounts;
	
	public UpdateCheckerStatistics(
			Map<String, Long> componentCounts,
			int usersCount,
			long activeFilesBytes,
			long diskUsage,
			long allFilesBytes,
			long lastCreateBeforeHours,
			Map<String, Long> remoteAccounts) {
		super();
		this.componentCounts = componentCounts;
		this.usersCount = usersCount;
		this.activeFilesBytes = activeFilesBytes;
		this.diskUsage = diskUsage;
		this.allFilesBytes = allFilesBytes;
		this.lastCreateBeforeHours = lastCreateBeforeHours;
		this.remoteAccounts = remoteAccounts;
	}

	/**
	 * Visible item counts by item type.
	 */
	public Map<String, Long> getComponentCounts()
	{
		return componentCounts;
	}
	
	/**
	 * Users count
	 */
	public int getUsersCount()
	{
		return usersCount;
	}

	/**
	 * Remote account counts by directory service type.
	 */
	public Map<String, Long> getRemoteAccounts()
	{
		return remoteAccounts;
	}

	/**
	 * Transforms statistics to CSV format
	 */
	public String toCSV()
	{
		StringBuilder out = new StringBuilder();
		// Rows are TYPE,COUNT ending in CRLF: the user count, one row per component type, the four
		// storage and age values, then one row per remote account type, with map rows in each
		// map's iteration order.
		out.append("TYPE,COUNT\r\n");
		
		// For example, 12 users give the row User,12.
		out.append(String.format("%s,%d\r\n", "User", getUsersCount()));
		for (Map.Entry<String, Long> entry : getComponentCounts().entrySet())
		{
			out.append(String.format("%s,%d\r\n", entry.getKey(), entry.getValue()));
		}

		out.append(String.format("%s,%d\r\n", "ActiveFilesBytes", activeFilesBytes));
		out.append(String.format("%s,%d\r\n", "DiskUsage", diskUsage));
		out.append(String.format("%s,%d\r\n", "TotalBytes", allFilesBytes));
		out.append(String.format("%s,%d\r\n", "LastCreateBeforeHours", lastCreateBeforeHours));
		
		for (Map.Entry<String, Long> entry : getRemoteAccounts().entrySet())
		{
			out.append(String.format("%s,%d\r\n", entry.getKey(), entry.getValue()));
		}
		
		return out.toString();
	}
}
