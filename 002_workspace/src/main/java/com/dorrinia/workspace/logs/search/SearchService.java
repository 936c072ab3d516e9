/*
 * Singleton scheduled pool that runs Search tasks and tracks them by a generated id in a
 * synchronized map. search returns the id of a live search with equal arguments or starts a new
 * one. Clients poll getSearchProgress with that id, which also refreshes its activity time. A
 * cleaner runs every second, cancelling and dropping entries idle longer than LIFE_TIME. shutdown
 * cancels every search and stops the pool.
 */
package com.dorrinia.workspace.logs.search;

import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.logs.HighlightRules;
import com.dorrinia.workspace.logs.LogService;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Singleton;

@Singleton
public class SearchService extends ScheduledThreadPoolExecutor implements Service
{
	/**
	 * Idle limit in milliseconds, so 60 000 ms without a poll.
	 */
	private static final int LIFE_TIME = 60 * 1000;

	private static final int N_THREADS = 10;
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Iterating this map's views requires holding the map's own lock, which the cleaner, shutdown
	 * and search all do.
	 */
	private final Map<String, SearchProcess> searchProcesses = Collections.synchronizedMap(new HashMap<String, SearchProcess>());
	private volatile boolean shutdownRequest;

	/**
	 * Internal class binding search progress and last activity time.
	 */
	private class SearchProcess
	{
		Search search;
		/**
		 * Epoch milliseconds of the last creation or poll, compared against LIFE_TIME.
		 */
		long activityTime;
		SearchInputParams searchInputParams;

		public SearchProcess(Search search, SearchInputParams searchInputParams, long startTime)
		{
			this.search = search;
			this.activityTime = startTime;
			this.searchInputParams = searchInputParams;
		}
	}

	/**
	 * Internal class for cleaning old searches.
	 */
	private class CleaningService implements Runnable
	{
		@Override
		public void run()
		{
			long currentTime = System.currentTimeMillis();

			synchronized (searchProcesses)
			{
				Collection<SearchProcess> searchProcessesCollection = searchProcesses.values();
				Iterator<SearchProcess> iterator = searchProcessesCollection.iterator();
				while (iterator.hasNext())
				{
					SearchProcess searchProcess = iterator.next();
					// An entry last polled at time t is removed on the first cleaner run after t +
					// 60 000 ms. cancel makes its scan loop stop before the next line.
					if (currentTime - searchProcess.activityTime > LIFE_TIME)
					{
						searchProcess.search.cancel();
						iterator.remove();
					}
				}
			}
		}
	}

	public SearchService()
	{
		super(N_THREADS);

		// The cleaner runs on this same pool, taking a worker for a moment each second.
		this.scheduleAtFixedRate(new CleaningService(), 1, 1, TimeUnit.SECONDS);
		LogService.mainLogger().info("Log search service started.");
	}

	@Override
	public void init()
	{
	}

	/** {@inheritDoc} */
	@Override
	@PreDestroy
	public void shutdown()
	{
		// Set first so that search stops registering new work while the running searches are
		// cancelled.
		shutdownRequest = true;

		synchronized (searchProcesses)
		{
			Set<Map.Entry<String, SearchProcess>> entrySet = searchProcesses.entrySet();
			for(Entry<String, SearchProcess> entry : entrySet)
				entry.getValue().search.cancel();
		}
		// shutdownNow interrupts the running workers, which the scan loop also detects through
		// Thread.interrupted.
		super.shutdownNow();
		LogService.mainLogger().info("Log search service stopped.");
	}

	/**
	 * Returns null for an unknown id or for one the cleaner has already removed.
	 */
	public SearchProgress getSearchProgress(String searchId, int countLines) throws IOException
	{
		SearchProgress searchProgress = null;
		SearchProcess sp = searchProcesses.get(searchId);
		if (sp != null)
		{
			sp.activityTime = System.currentTimeMillis();
			searchProgress = sp.search.getSearchProgress(countLines);
		}
		return searchProgress;
	}

	/** Cancels the search and forgets it. */
	public void cancelSearch(String searchId)
	{
		SearchProcess sp = searchProcesses.get(searchId);
		if (sp != null)
		{
			sp.search.cancel();
			searchProcesses.remove(searchId);
		}
	}

	/**
	 *
	 * @param highlightRules
	 * @param logFile
	 * @param what
	 * @param fromLine 0 - based number of line.
	 * @param fromChar 0 - based number of character.
	 * @param toLine 0 - based number of line.
	 * @param forward
	 * @return searchId
	 * @throws Exception
	 */
	public String search(HighlightRules highlightRules,
		File logFile,
		String what,
		int fromLine,
		// 0 - based number of character
		int fromChar,
		// 0 - based number of line
		int toLine,
		boolean forward) throws Exception
	{
		// After shutdown no search is started and the caller receives null.
		if (shutdownRequest)
		{
			return null;
		}

		SearchInputParams inputParams = new SearchInputParams(logFile, what, fromLine, fromChar, toLine, forward);

		String searchId = null;

		synchronized (searchProcesses)
		{
			Set<Entry<String, SearchProcess>> searchProcessEntrySet = searchProcesses.entrySet();
			for (Entry<String, SearchProcess> searchProcessEntry : searchProcessEntrySet)
			{
				SearchProcess searchProcess = searchProcessEntry.getValue();
				// Cancelled searches are never reused, but finished ones are. Repeating the same
				// request therefore returns the earlier result until that entry expires.
				if (searchProcess.searchInputParams.equals(inputParams) && !searchProcess.search.isCanceled())
					searchId = searchProcessEntry.getKey();
			}
		}

		if (searchId == null)
		{
			searchId = generateSearchId();
			// If the Search constructor throws, nothing has been put into the map, and the
			// exception reaches the caller.
			Search search = new Search(highlightRules, inputParams);

			// Start search in background and return unique id back.
			execute(search);
			SearchProcess searchProcess = new SearchProcess(search, inputParams, System.currentTimeMillis());
			searchProcesses.put(searchId, searchProcess);
		}

		return searchId;
	}

	private String generateSearchId()
	{
		// Joins the nano-time counter and a SecureRandom double with a dot, so two ids made in the
		// same instant still differ.
		return System.nanoTime() + "." + RANDOM.nextDouble();
	}
}
