package com.dorrinia.workspace.filestore;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Space figures of a store, in bytes.
 */
public class FileStoreInfo {

    private final long freeSpace;
    private final File directory;

    /**
     * @param directory the store's folder, whose size is the occupied space; null for a store
     * without one
     */
    public FileStoreInfo(long freeSpace, File directory) {
        this.freeSpace = freeSpace;
        this.directory = directory;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    /**
     * Counted when asked, since the free space is wanted far more often (on every upload).
     */
    public long getOccupiedSpace() {
        // A missing folder counts as 0 bytes instead of an error.
        if (directory == null || !directory.isDirectory()) {
            return 0;
        }
        // Walks the whole tree on every call, so the cost grows with the number of stored files.
        return FileUtils.sizeOfDirectory(directory);
    }
}
