/*
 * Runs a case-insensitive substring search over a log file on a worker thread, reading one line at
 * a time through the inherited line-offset index and recording status, percentage and the hit
 * position in a SearchProgress that callers poll. run turns any failure into RESULT_NOT_FOUND and
 * logs it. cancel sets a volatile flag that the scan loop checks before each further line.
 * getSearchProgress builds a highlighted viewport around the hit, and it does so only once the
 * status is RESULT_FOUND.
 */
package com.dorrinia.workspace.logs.search;

import com.dorrinia.workspace.logs.HighlightRules;
import com.dorrinia.workspace.logs.LogData;
import com.dorrinia.workspace.logs.LogReader;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;

/**
 * Internal class responsible for searching routines.
 */
public class Search extends LogReader implements Runnable
{
	private SearchProgress searchProgress = new SearchProgress();
	private SearchInputParams inputParams;
	private volatile boolean cancelRequest;


	public Search(HighlightRules highlightRules, SearchInputParams inputParams)
		throws Exception
	{
		super(inputParams.logFile, highlightRules);
		searchProgress.setStatus(SearchProgress.SearchStatus.SEARCHING);
		this.inputParams = inputParams;
	}

	/**
	 * Seeks to the byte offset stored for the line and reads it as UTF. A null read becomes "" so
	 * that the callers' toLowerCase and indexOf calls never get null.
	 */
	private String readLine(int lineNumber) throws IOException
	{
		long pos = getLineOffset(lineNumber);
		logRandomAccess.seek(pos);
		String rv = logRandomAccess.readLineUTF();
		if (rv == null)
			rv = "";
		return rv;
	}

	@Override
	public void run()
	{
		try
		{
			doSearch();
		}
		catch (Exception ex)
		{
			searchProgress.setStatus(SearchProgress.SearchStatus.RESULT_NOT_FOUND);
			LogService.mainLogger().error("Search in logs failed", ex);
		}
	}

	private void doSearch() throws Exception
	{
		int totalItems = getTotalItems();

		int fromLine = inputParams.fromLine;
		int toLine = inputParams.toLine;
		int fromChar = inputParams.fromChar;

		if (totalItems > 0)
		{
			// A value of -1 for either bound means the last line; with 100 lines it becomes 99.
			if (fromLine == -1)
				fromLine = totalItems - 1; // The END of file derived from totalItems.

			if (toLine == -1)
				toLine = totalItems - 1;  // The END of file derived from totalItems.

			if (toLine > totalItems)
				toLine = totalItems;

			// A forward search that starts past the end restarts on the last line with fromChar
			// MAX_VALUE, which the clamp below turns into that line's length.
			if (fromLine >= totalItems && inputParams.forward)
			{
				fromLine = totalItems - 1;
				fromChar = Integer.MAX_VALUE;
			}

			// The direction must agree with the line order: forward needs toLine >= fromLine and
			// backward needs toLine <= fromLine.
			if (toLine < fromLine && inputParams.forward 
				|| fromLine < toLine && !inputParams.forward
				|| fromLine < 0
				|| toLine < 0)
			{
				throw new IllegalArgumentException("fromLine = " 
					+ fromLine + ", toLine = " + toLine + ", forward = " 
					+ inputParams.forward);
			}

			searchProgress.setPercentage(0);
			searchProgress.setTotalItems(totalItems);

			int resultLine = fromLine; // 0 - based line
			int lineCounter = 0;
			String line = readLine(resultLine).toLowerCase();

			int resultChar;
			// A fromChar out of range becomes the line length, so a forward search skips the rest
			// of this line and a backward search covers the whole line.
			if (fromChar > line.length() || fromChar < 0)
				fromChar = line.length();

			// On the first line, forward matches start at or after fromChar and backward matches
			// end before it. For line "abcabc" with fromChar 3, "abc" is found at 3 forward and at
			// 0 backward.
			if (inputParams.forward)
				resultChar = line.indexOf(inputParams.what, fromChar);
			else
				resultChar = line.substring(0, fromChar).lastIndexOf(inputParams.what);

			while (resultChar == -1)
			{
				// Thread.interrupted clears the interrupt flag, so the flag is kept in
				// cancelRequest instead. Leaving with resultChar -1 ends as RESULT_NOT_FOUND.
				if (cancelRequest || Thread.interrupted())
				{
					cancelRequest = true;
					break;
				}

				if (inputParams.forward)
				{
					if (++resultLine > toLine)
						break;
				}
				else
				{
					if (--resultLine < toLine)
						break;
				}

				line = readLine(resultLine).toLowerCase();
				if (inputParams.forward)
					resultChar = line.indexOf(inputParams.what);
				else
					resultChar = line.lastIndexOf(inputParams.what);

				lineCounter++;

				// Lines scanned over the line span: from 10 to 210 with 50 lines scanned gives 25.
				// When fromLine equals toLine the loop breaks before this line is reached.
				int percentage = (int) ((float) lineCounter / (Math.abs(fromLine - toLine)) * 100F);
				searchProgress.setPercentage(percentage);

			}

			if (resultChar == -1) //not found
			{
				searchProgress.setStatus(SearchProgress.SearchStatus.RESULT_NOT_FOUND);
				return;
			}

			searchProgress.setResult(resultLine, resultChar);
			searchProgress.setStatus(SearchProgress.SearchStatus.RESULT_FOUND);
		}
		else
		{
			searchProgress.setStatus(SearchProgress.SearchStatus.RESULT_NOT_FOUND);
		}
	}

	public void cancel()
	{
		cancelRequest = true;
	}

	public boolean isCanceled()
	{
		return cancelRequest;
	}

	public SearchProgress getSearchProgress(int countLines) throws IOException
	{
		if (searchProgress.getStatus() == SearchProgress.SearchStatus.RESULT_FOUND)
		{
			int startLine = searchProgress.getResultLine();

			int linesAvailable = searchProgress.getTotalItems() - startLine;
			if (countLines > linesAvailable)
			{
				startLine -= countLines - linesAvailable;
				if (startLine < 0)
				{
					countLines += startLine;
					startLine = 0;
				}
			}

			LogData logData = getLinesWithHighlighting(startLine, countLines);
			searchProgress.setViewport(logData.getViewport());
		}
		return searchProgress;
	}
}
