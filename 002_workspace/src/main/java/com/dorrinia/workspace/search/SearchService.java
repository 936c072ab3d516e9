/*
 * Stores follow-up search data under generated string ids and removes entries older than five
 * minutes. The class is itself a single-thread scheduled executor: the constructor schedules
 * CleaningTask to run every minute, which walks the shared synchronized map and deletes entries by
 * their creation timestamp. setNextSearchData registers an entry and returns its id;
 * getNextSearchData looks it up and throws when the id is unknown or already cleaned. shutdown
 * stops the executor and the cleaning with it.
 */
package com.dorrinia.workspace.search;

import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.logs.LogService;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Singleton;

/**
 * Search service keeping data for follow-up searches and periodically removing expired entries.
 */
@Singleton
public class SearchService extends ScheduledThreadPoolExecutor implements Service {

	/**
	 * Lifetime in milliseconds (300000 ms = 5 minutes), compared against differences of
	 * System.currentTimeMillis().
	 */
	private static final long MAX_LIFE_TIME = 300000L;

	/**
	 * In seconds, because the schedule call passes TimeUnit.SECONDS; the first run happens one
	 * interval after construction.
	 */
	private static final long CLEANING_TASK_INTERVAL = 60L;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Individual put and get calls are synchronized by the wrapper, but iteration is not, so the
	 * cleaning task locks the map itself.
	 */
	private final Map<String, NextSearchData> nextSearches = Collections.synchronizedMap( new HashMap<String, NextSearchData>() );


	public SearchService() {
		// One core thread is enough, since the only scheduled work is the cleaning task.
		super( 1 );
		this.scheduleAtFixedRate( new CleaningTask(), CLEANING_TASK_INTERVAL, CLEANING_TASK_INTERVAL, TimeUnit.SECONDS );
		LogService.mainLogger().info( "Search service started." );
	}

	// Passes over recently registered entries and deletes expired ones
	private class CleaningTask implements Runnable {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			// Locking on the map blocks concurrent put and get calls while the iterator removes
			// entries.
			synchronized( nextSearches ) {
				Iterator<Map.Entry<String, NextSearchData>> iterator = nextSearches.entrySet().iterator();
				while( iterator.hasNext() ) {
					Map.Entry<String, NextSearchData> record = iterator.next();
					long oldness = now - record.getValue().getCreationTimestamp();
					if( oldness > MAX_LIFE_TIME ) {
						iterator.remove();
					}
				}
			}
		}
	}


	public String setNextSearchData( NextSearchData nsd ) {
		String id = generateId();
		nextSearches.put( id, nsd );
		return id;
	}


	/**
	 * Unknown ids and ids already removed by the cleaning task both end in this exception.
	 */
	public NextSearchData getNextSearchData( String id ) throws IllegalArgumentException {
		NextSearchData nsd = nextSearches.get( id );
		if( nsd == null ) {
			throw new IllegalArgumentException( String.format( "No record with id of %s found", id ) );
		}
		return nsd;
	}

	/**
	 * Generates semi-unique id for NextSearchData entities
	 *
	 * @return
	 */
	private String generateId() {
		StringBuilder sb = new StringBuilder( 50 );
		// Id format is the nanoTime value, a dot, then a 130-bit SecureRandom number in base 32
		// (at most 26 digits).
		sb.append( System.nanoTime() ).append( "." ).append( new BigInteger( 130, RANDOM ).toString( 32 ) );
		return sb.toString();
	}


	@Override
	public void init() {
	}


	@PreDestroy
	@Override
	public void shutdown() {
		// shutdownNow cancels the periodic cleaning task and interrupts it if it is running.
		this.shutdownNow();
		LogService.mainLogger().info( "Search service stopped." );
	}


}
