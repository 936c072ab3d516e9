/*
 * Counts file-store traffic per item type and per call path, and writes the counts to a CSV file
 * every hour. Each record method picks one of four maps by the item type, keys the entry by the
 * com.dorrinia stack frames above it, and adds to the byte and request counters while holding that
 * map's lock. A daemon timer calls serialize, which appends one row per entry to fs_stats.csv in
 * the data directory and then empties each map, so every row covers the time since the previous
 * dump. Errors while recording or saving are logged at debug level and are not passed to the
 * caller.
 */
package com.dorrinia.workspace.filestore.stats;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.logs.LogService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

@Singleton
public class RealStatsCollector implements StatsCollector {

	private static final String SEPARATOR = ";";

	/**
	 * Counters for one call path. A record method sets only the fields for its own operation when
	 * it creates the entry. toString prints any unset field as null and gives five
	 * semicolon-separated columns: get bytes, put bytes, get requests, put requests and getInfo
	 * requests.
	 */
	private static class StatsStruct {
		AtomicLong getBytes;
		AtomicLong putBytes;
		AtomicLong getRequests;
		AtomicLong putRequests;
		AtomicLong getInfoRequests;

		@Override
		public String toString() {
			StringBuilder bldr = new StringBuilder();
			bldr.append(getBytes).append(SEPARATOR);
			bldr.append(putBytes).append(SEPARATOR);
			bldr.append(getRequests).append(SEPARATOR);
			bldr.append(putRequests).append(SEPARATOR);
			bldr.append(getInfoRequests);
			return bldr.toString();
		}
	}

	/**
	 * Keys are the frame lists from getCallerInfo. Lists with equal contents are equal keys, so
	 * repeated calls from the same path share one entry. getMapForType picks one map per item
	 * type.
	 */
	private ConcurrentMap<List<String>, StatsStruct> fileStats = Maps.newConcurrentMap();
	private ConcurrentMap<List<String>, StatsStruct> docPreviewStats = Maps.newConcurrentMap();
	private ConcurrentMap<List<String>, StatsStruct> imgPreviewStats = Maps.newConcurrentMap();
	private ConcurrentMap<List<String>, StatsStruct> tikaStats = Maps.newConcurrentMap();

	/**
	 * The second argument makes the timer thread a daemon, so it does not keep the JVM running.
	 */
	private final Timer timer = new Timer("FS stats collector", true);

	private final File dataDir;

	@Inject
	public RealStatsCollector(Configuration config) {
		dataDir = config.getDataDirectory();
		// The first dump runs at once, then every hour (3600*1000 ms).
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					serialize();
				} catch (FileNotFoundException ex) {
					LogService.mainLogger().debug("Unable to save FS statistics", ex);
				}
			}
		}, 0, 3600*1000);
	}

	@Override
	public void recordGet(FileItemParams params, long bytes) {
		try {
			ConcurrentMap<List<String>, StatsStruct> mapForType = getMapForType(params);
			// Holding the map's monitor stops writeStats from clearing the map between the
			// putIfAbsent and the counter updates.
			synchronized (mapForType) {
				StatsStruct statsStruct = new StatsStruct();
				statsStruct.getBytes = new AtomicLong(bytes);
				statsStruct.getRequests = new AtomicLong(1);
				StatsStruct existing = mapForType.putIfAbsent(getCallerInfo(), statsStruct);
				// If an entry already exists for this path, the new struct is discarded and the
				// existing counters are incremented instead.
				if (existing != null) {
					existing.getBytes.addAndGet(bytes);
					existing.getRequests.incrementAndGet();
				}
			}
		} catch (Exception ex) {
			LogService.mainLogger().debug("Unable to record read FS operation", ex);
		}
	}

	@Override
	public void recordPut(FileItemParams params, long bytes) {
		try {
			ConcurrentMap<List<String>, StatsStruct> mapForType = getMapForType(params);
			synchronized (mapForType) {
				StatsStruct statsStruct = new StatsStruct();
				statsStruct.putBytes = new AtomicLong(bytes);
				statsStruct.putRequests = new AtomicLong(1);
				StatsStruct existing = mapForType.putIfAbsent(getCallerInfo(), statsStruct);
				if (existing != null) {
					existing.putBytes.addAndGet(bytes);
					existing.putRequests.incrementAndGet();
				}
			}
		} catch (Exception ex) {
			LogService.mainLogger().debug("Unable to record write FS operation", ex);
		}
	}

	@Override
	public void recordGetInfo(FileItemParams params) {
		try {
			ConcurrentMap<List<String>, StatsStruct> mapForType = getMapForType(params);
			synchronized (mapForType) {
				StatsStruct statsStruct = new StatsStruct();
				statsStruct.getInfoRequests = new AtomicLong(1);
				StatsStruct existing = mapForType.putIfAbsent(getCallerInfo(), statsStruct);
				if (existing != null) {
					existing.getInfoRequests.incrementAndGet();
				}
			}
		} catch (Exception ex) {
			LogService.mainLogger().debug("Unable to record getInfo FS operation", ex);
		}
	}

	public void serialize() throws FileNotFoundException {
		PrintWriter writer = null;
		try {
			// The file is opened in append mode, so each dump adds its rows after the earlier
			// ones.
			writer = new PrintWriter(new FileOutputStream(new File(dataDir, "fs_stats.csv"), true)); // true: append mode
			Date date = new Date();

			// All four maps share one timestamp, so the rows from a single dump can be matched.
			writeStats(date, FileItemParams.ItemType.FILE, fileStats, writer);
			writeStats(date, FileItemParams.ItemType.PERSISTENT_PREVIEW, docPreviewStats, writer);
			writeStats(date, FileItemParams.ItemType.PREVIEW, imgPreviewStats, writer);
			writeStats(date, FileItemParams.ItemType.TIKA, tikaStats, writer);
		} finally {
			Closeables.closeQuietly(writer);
		}
	}

	/**
	 * Writes one line per entry, for example "<date>;FILE;1024;null;2;null;null;[frameA,
	 * frameB];". Each line ends with a separator.
	 */
	private void writeStats(Date date, FileItemParams.ItemType itemType, Map<List<String>, StatsStruct> resultMap, PrintWriter output) {
		synchronized (resultMap) {
			for (Map.Entry<List<String>, StatsStruct> entry : resultMap.entrySet()) {
				StringBuilder bldr = new StringBuilder();
				bldr.append(date).append(SEPARATOR);
				bldr.append(itemType).append(SEPARATOR);
				bldr.append(entry.getValue()).append(SEPARATOR);
				bldr.append(Iterables.toString(entry.getKey())).append(SEPARATOR);
				output.println(bldr.toString());
			}
			// Clearing under the same lock as the loop makes concurrent records wait. Their counts
			// then land in the next interval and are not lost.
			resultMap.clear();
		}
	}

	/**
	 * An item type other than the four listed throws IllegalStateException, which the record
	 * methods catch and log.
	 */
	private ConcurrentMap<List<String>, StatsStruct> getMapForType(FileItemParams params) {
		switch (params.getType()) {
			case FILE:
				return fileStats;
			case PERSISTENT_PREVIEW:
				return docPreviewStats;
			case PREVIEW:
				return imgPreviewStats;
			case TIKA:
				return tikaStats;
			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * Collects com.dorrinia frames from the current stack, stopping at the first method whose name
	 * contains doFilter.
	 */
	private List<String> getCallerInfo() {
		List<String> callers = Lists.newArrayList();
		// The exception is created only to capture the current stack. Frame 0 is this method.
		StackTraceElement[] stackTrace = new RuntimeException().getStackTrace();
		for (StackTraceElement ste : stackTrace) {
			String className = ste.getClassName();
			// Frames outside com.dorrinia are dropped but still checked for the doFilter stop.
			if (className.startsWith("com.dorrinia")) {
				callers.add(ste.toString());
			}
			if (ste.getMethodName().contains("doFilter")) {
				break;
			}
		}
		// skip getCallerInfo and the record* method itself
		return callers.subList(2, callers.size());
	}

}
