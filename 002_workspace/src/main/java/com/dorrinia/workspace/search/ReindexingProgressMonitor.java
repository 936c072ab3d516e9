/*
 * Tracks Hibernate Search mass-indexing progress in three atomic counters and derives a percentage
 * as added documents divided by the total count. Each counter callback refreshes the percentage,
 * and documentsAdded and addToTotalCount also log it whenever its integer part changes.
 * indexingCompleted counts built-but-not-added documents as added, then shares checkFinished with
 * documentsAdded. Once completion was reported and the percentage reaches 100, checkFinished
 * stores the index version in the configuration, calls finish() and clears the static in-progress
 * flag. toJSON adds the counters and the elapsed time to the superclass status.
 */
package com.dorrinia.workspace.search;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.Status;

import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.search.batchindexing.MassIndexerProgressMonitor;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report progress of the reindexing process and save the index version to the configuration when finished.
 */
public class ReindexingProgressMonitor extends Status implements MassIndexerProgressMonitor
{
	/**
	 * Static flag shared across instances; checkFinished clears it when reindexing is detected as
	 * finished.
	 */
	public static volatile Boolean reindexingInProgress = false;

	/**
	 * Set once at construction; both the elapsed time in toJSON and the finish log are measured
	 * from it.
	 */
	private final long starTime;

	private long endTime;

	/**
	 * Grows through addToTotalCount; while it is zero no percentage is computed and checkFinished
	 * skips the 100% check.
	 */
	private final AtomicLong totalCount;

	private final AtomicLong documentsBuilt;

	private final AtomicLong documentsAdded;

	/**
	 * Last whole percentage logged, so the debug log gets one line per integer step rather than
	 * one per callback.
	 */
	private int oldPercentage = 0;

	/**
	 * Set only by indexingCompleted; checkFinished never reports completion before this is true.
	 */
	private boolean indexingCompletedReported = false;

	public ReindexingProgressMonitor()
	{
		super();
		this.starTime = System.currentTimeMillis();
		this.endTime = System.currentTimeMillis();
		this.totalCount = new AtomicLong( 0 );
		this.documentsBuilt = new AtomicLong( 0 );
		this.documentsAdded = new AtomicLong( 0 );
	}


	@Override
	public JSONObject toJSON() throws JSONException
	{
		JSONObject progress = super.toJSON();
		// Refreshed on every call, so elapsedTime is the time from construction up to this
		// serialization.
		endTime = System.currentTimeMillis();

		progress.put( "totalCount", totalCount.get() );
		progress.put( "documentsBuilt", documentsBuilt.get() );
		progress.put( "documentsAdded", documentsAdded.get() );
		progress.put( "elapsedTime", endTime - starTime );

		return progress;
	}


	@Override
	public void documentsBuilt( final int number )
	{
		documentsBuilt.addAndGet( number );
		LogService.searchDebugLogger().trace( "documentsBuilt({})", number );
	}


	@Override
	public void addToTotalCount( final long count )
	{
		totalCount.addAndGet( count );

		if( totalCount.get() != 0 ) {
			// Example: 50 added out of 200 gives 50 / 200f * 100 = 25.0; the float cast avoids
			// integer division, which would give 0.
			setProgressRate( ( documentsAdded.get() / (float) totalCount.get() ) * ( 100.0f ) );
			logProgress();
		}

		LogService.searchDebugLogger().trace( "addToTotalCount({})", count );
	}


	@Override
	public void indexingCompleted()
	{
		indexingCompletedReported = true;
		// Items the ItemIndexingInterceptor skips are built but never added; after the final flush
		// they count as added, as the filtering backend counts the documents it drops.
		long skipped = documentsBuilt.get() - documentsAdded.get();
		// Example: 100 built and 90 added gives 10 skipped, so added becomes 100 and the rate is
		// recomputed to 100% before checkFinished runs.
		if( skipped > 0 && totalCount.get() != 0 ) {
			documentsAdded.addAndGet( skipped );
			setProgressRate( ( documentsAdded.get() / (float) totalCount.get() ) * ( 100.0f ) );
		}
		checkFinished();
		LogService.searchDebugLogger().trace( "Indexing completed reported" );
	}


	@Override
	public void documentsAdded( final long increment )
	{
		documentsAdded.addAndGet( increment );

		if( totalCount.get() != 0 ) {
			setProgressRate( ( documentsAdded.get() / (float) totalCount.get() ) * ( 100.0f ) );
			logProgress();
		}

		checkFinished();

		LogService.searchDebugLogger().trace( "documentsAdded({})", increment );
	}


	@Override
	public void entitiesLoaded( final int size )
	{
		LogService.searchDebugLogger().trace( "entitiesLoaded({})", size );
	}


	private void checkFinished()
	{
		boolean reallyFinished = indexingCompletedReported;
		if( totalCount.get() != 0 ) {
			// With a zero total only the completion flag decides; otherwise the percentage must
			// also be at least 100.
			reallyFinished &= getPercentage() >= 100.0f;
		}

		if( reallyFinished ) {
			ApplicationServiceProvider.getConfiguration().setProperty( "Properties", "IndexVersion", "3" );
			endTime = System.currentTimeMillis();
			long time = ( endTime - starTime ) / 1000;
			String units;

			// Elapsed times under 120 seconds are logged in seconds; otherwise in whole minutes,
			// e.g. 150 s becomes 2 minutes.
			if( time < 120 ) {
				units = "seconds";
			} else {
				time = time / 60;
				units = "minutes";
			}

			finish();
			reindexingInProgress = false;
			LogService.mainLogger().info( "Data reindexing finished on {}% in {} {}", getPercentage(), time, units );
		}
	}


	private void logProgress()
	{
		// Comparing truncated integers means 25.3 and 25.9 both count as 25 and produce no new log
		// line.
		if( oldPercentage != (int) getPercentage() ) {
			oldPercentage = (int) getPercentage();
			LogService.searchDebugLogger().debug( "Data reindexing...{}%", oldPercentage );
		}
	}


}
