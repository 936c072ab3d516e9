/*
 * Implements StatsCollector with empty methods, so a file store can report every read, write and
 * lookup without anything being counted.
 */
package com.dorrinia.workspace.filestore.stats;

import com.dorrinia.workspace.filestore.params.FileItemParams;

/**
 * Used when file store statistics are off.
 */
public class NoopStatsCollector implements StatsCollector {

    @Override
    public void recordGet(FileItemParams params, long bytes) {
    }

    @Override
    public void recordPut(FileItemParams params, long bytes) {
    }

    @Override
    public void recordGetInfo(FileItemParams params) {
    }
}
