/*
 * Mutable state of one search: the result position, the rows around it, the line count, the status
 * and the percentage done. The search thread writes it while request threads read it, and every
 * accessor except toString synchronizes on the instance. toJson produces the form sent to clients,
 * with the status sent as its enum ordinal.
 */
package com.dorrinia.workspace.logs.search;

import com.dorrinia.workspace.logs.LogRow;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchProgress
{
	// search result
	private List<LogRow> viewport = Collections.EMPTY_LIST;
	private int resultLine;
	private int resultChar;

	// stats
	private int totalItems;
	private SearchStatus status;
	private int percentage;

	/**
	 * toJson sends the ordinal, so reordering these changes the numbers that clients receive:
	 * RESULT_FOUND 0, SEARCHING 1, CANCELLED 2, RESULT_NOT_FOUND 3.
	 */
	public enum SearchStatus
	{
		RESULT_FOUND,
		SEARCHING,
		CANCELLED,
		RESULT_NOT_FOUND
	}

	public synchronized JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		JSONArray viewport = new JSONArray();
		for (LogRow logRow : this.viewport)
		{
			viewport.put(logRow.toJson());
		}
		json.put("viewport", viewport);
		// The hit position is published under the keys firstLine and firstChar.
		json.put("firstLine", resultLine);
		json.put("firstChar", resultChar);
		json.put("totalItems", totalItems);
		// The status must be set before this call, or ordinal() throws a NullPointerException.
		// Search sets SEARCHING in its constructor.
		json.put("status", status.ordinal());
		json.put("percentage", percentage);
		return json;
	}
	
	/**
	 * Text dump for logging: the row count and counters on one line, then each row's content on
	 * its own line.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("viewPort = " + viewport.size()
			+ ", firstLine = " + resultLine
			+ ", firstChar = " + resultChar
			+ ", status = " + status		
			+ ", percentage = " + percentage
			+ "\n");
		
		for (LogRow logRow : viewport)
		{
			sb.append(logRow.getContent() + "\n");
		}
		
		return sb.toString(); 
	}
	

	public synchronized int getPercentage()
	{
		return percentage;
	}

	public synchronized void setPercentage(int percentage)
	{
		this.percentage = percentage;
	}

	public synchronized int getResultChar()
	{
		return resultChar;
	}

	public synchronized void setResult(int resultLine, int resultChar)
	{
		this.resultChar = resultChar;
		this.resultLine = resultLine;
	}

	public synchronized int getResultLine()
	{
		return resultLine;
	}

	public synchronized SearchStatus getStatus()
	{
		return status;
	}

	public synchronized void setStatus(SearchStatus status)
	{
		this.status = status;
	}

	public synchronized int getTotalItems()
	{
		return totalItems;
	}

	public synchronized void setTotalItems(int totalItems)
	{
		this.totalItems = totalItems;
	}

	public synchronized List<LogRow> getViewport()
	{
		return viewport;
	}

	public synchronized void setViewport(List<LogRow> viewport)
	{
		// Stores a synchronized view backed by the given list rather than a copy, so later changes
		// to that list show through.
		this.viewport = Collections.synchronizedList(viewport);
	}
}
