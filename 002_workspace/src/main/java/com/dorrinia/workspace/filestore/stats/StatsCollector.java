package com.dorrinia.workspace.filestore.stats;

import com.dorrinia.workspace.filestore.params.FileItemParams;

/**
 * Told of every file store read, write and metadata lookup.
 */
public interface StatsCollector {

    /**
     * bytes is the content length of the item read or written.
     */
    void recordGet(FileItemParams params, long bytes);

    void recordPut(FileItemParams params, long bytes);

    void recordGetInfo(FileItemParams params);
}
