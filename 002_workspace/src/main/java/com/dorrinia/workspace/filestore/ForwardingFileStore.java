/*
 * Splits storage across two disk stores. The configured data directory holds preview and Tika
 * items, and a directory named by the ExternalFileStore table's Path property holds every other
 * item type. Reads, writes, info and path lookups go to the store chosen by item type. Deletions
 * try both stores, and free-space info comes only from the local store.
 */
package com.dorrinia.workspace.filestore;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.stats.StatsCollector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ForwardingFileStore implements FileStore {
    private FileStore localFs;
    private FileStore remoteFs;

    public ForwardingFileStore(Configuration config, StatsCollector statsCollector) {
        this.localFs = new DiskFileStore(config.getDataDirectory(), statsCollector);
        // Both stores share one stats collector, and the external path is read once, at
        // construction.
        this.remoteFs = new DiskFileStore(new File(config.getProperty("ExternalFileStore", "Path")), statsCollector);
    }

    private FileStore getFileStore(FileItemParams params) {
        // Routing depends only on the params' type, so an item is read from the same store only
        // when it is requested with the type it was written under.
        if (params.getType() == FileItemParams.ItemType.PREVIEW || params.getType() == FileItemParams.ItemType.TIKA) {
            return localFs;
        } else {
            return remoteFs;
        }
    }

    @Override
    public FileStoreItem get(String tenantId, FileItemParams params) throws IOException {
        return getFileStore(params).get(tenantId, params);
    }

    @Override
    public FileStoreItem get(String tenantId, FileItemParams params, boolean cached) throws IOException {
        return getFileStore(params).get(tenantId, params, cached);
    }

    @Override
    public void put(String tenantId, FileItemParams params, InputStream stream) throws IOException {
        getFileStore(params).put(tenantId, params, stream);
    }

    @Override
    public FileStoreTmpItem put(String tenantId, FileItemParams params) throws IOException {
        return getFileStore(params).put(tenantId, params);
    }

    @Override
    public boolean delete(String tenantId, FileItemParams params) throws IOException {
        // Both deletes always run; the call succeeds if either store removed the item.
        return localFs.delete(tenantId, params) |
                remoteFs.delete(tenantId, params);

    }

    @Override
    public boolean deleteAll(String tenantId, DeleteParams params) throws IOException {
        // DeleteParams is routed as item params here, so its type chooses a single store, unlike
        // delete, which tries both.
        return getFileStore(params).deleteAll(tenantId, params);
    }

    @Override
    public FileStoreItem getInfo(String tenantId, FileItemParams params) throws IOException {
        return getFileStore(params).getInfo(tenantId, params);
    }

    @Override
    public String getPath(String tenantId, FileItemParams params) {
        return getFileStore(params).getPath(tenantId, params);
    }

    @Override
    public FileStoreInfo getFileStoreInfo() {
        // Free space in the external directory is not reflected here, so anything judging free
        // space from this info sees only the data directory's disk.
        return localFs.getFileStoreInfo();
    }
}
