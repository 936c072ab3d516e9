/*
 * Maps each item's params path to a file under the root, or under root/tenantId, and serves reads,
 * writes and deletes straight from the filesystem. Reads build a FileStoreItem from the file's
 * length, modification time and content type. Writes go through a FileStoreTmpItem created in the
 * target folder, whose save moves the finished file into place. Every get and getInfo is reported
 * to the StatsCollector, and so is every completed save.
 */
package com.dorrinia.workspace.filestore;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.stats.StatsCollector;
import com.dorrinia.workspace.utils.ContentTypes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * Keeps items as files under a directory, at the params' paths (e.g. files/34/1234, which backups
 * read). On premise there is no tenant id (null) and the directory holds the one store; in cloud mode
 * each tenant's items are kept under the subdirectory named by its tenant id, as item ids repeat
 * across tenants.
 */
public class DiskFileStore implements FileStore {

    /**
     * Tenant folders and all item paths resolve under this directory, and its usable space is what
     * getFileStoreInfo reports as free.
     */
    private final File root;
    private final StatsCollector statsCollector;

    public DiskFileStore(File dataDir, StatsCollector statsCollector) {
        this.root = dataDir;
        this.statsCollector = statsCollector;
    }

    @Override
    public FileStoreItem get(String tenantId, FileItemParams params) throws IOException {
        return get(tenantId, params, false);
    }

    /**
     * The content is read from the disk anyway, so cached changes nothing.
     */
    @Override
    public FileStoreItem get(String tenantId, FileItemParams params, boolean cached) throws IOException {
        FileStoreItem item = getItem(tenantId, params);
        // Also recorded for a missing item, which reports a length of 0.
        statsCollector.recordGet(params, item.getContentLength());
        return item;
    }

    @Override
    public FileStoreItem getInfo(String tenantId, FileItemParams params) throws IOException {
        FileStoreItem item = getItem(tenantId, params);
        statsCollector.recordGetInfo(params);
        return item;
    }

    @Override
    public void put(String tenantId, FileItemParams params, InputStream stream) throws IOException {
        FileStoreTmpItem tmpItem = null;
        try {
            // The temp item's stream is obtained through getOutput. Save is marked only after the
            // whole copy, so a failed read leaves saveOnClose unset and close drops the partial
            // file.
            tmpItem = put(tenantId, params);
            ByteStreams.copy(stream, tmpItem);
            tmpItem.setSaveOnClose();
        } finally {
            // The caller's stream is closed whatever happens. The temp item is closed last, so it
            // either saves its file or deletes it.
            Closeables.closeQuietly(stream);
            if (tmpItem != null) {
                tmpItem.close();
            }
        }
    }

    /**
     * The temporary file is made beside the item, so that saving it is a rename.
     */
    @Override
    public FileStoreTmpItem put(final String tenantId, FileItemParams params) throws IOException {
        File file = getFile(tenantId, params);
        FileUtils.forceMkdir(file.getParentFile());
        // The name starts with '.' and the item's name, and createTempFile adds a random part, so
        // concurrent puts of the same item each get their own file.
        return new FileStoreTmpItem(params, File.createTempFile("." + file.getName() + ".", ".tmp", file.getParentFile())) {
            @Override
            protected void save(FileItemParams params, File content) throws IOException {
                // The length is taken before the move, since the content is no longer at this path
                // afterwards.
                long length = content.length();
                // ATOMIC_MOVE needs source and target on one filesystem, which creating the temp
                // file in the target's folder provides. The target comes from the params given to
                // save, which for a page range are each page's own params.
                java.nio.file.Files.move(content.toPath(), getFile(tenantId, params).toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                statsCollector.recordPut(params, length);
            }
        };
    }

    @Override
    public String getPath(String tenantId, FileItemParams params) {
        return getFile(tenantId, params).getPath();
    }

    @Override
    public boolean delete(String tenantId, FileItemParams params) throws IOException {
        File file = getFile(tenantId, params);
        // A false from delete still counts as success when the file is gone, e.g. it never
        // existed.
        return file.delete() || !file.exists();
    }

    @Override
    public boolean deleteAll(String tenantId, DeleteParams params) throws IOException {
        File file = getFile(tenantId, params);
        // Removes a single file or a whole folder tree, such as all previews of one file data id.
        // Errors are ignored, and success is judged only by whether the path still exists.
        FileUtils.deleteQuietly(file);
        return !file.exists();
    }

    @Override
    public FileStoreInfo getFileStoreInfo() {
        return new FileStoreInfo(root.getUsableSpace(), root);
    }

    private File getFile(String tenantId, FileItemParams params) {
        // E.g. tenant "t1" and FileParams(1234) give root/t1/files/34/1234, and a null tenant
        // gives root/files/34/1234.
        return new File(tenantId == null ? root : new File(root, tenantId), params.getPath());
    }

    private FileStoreItem getItem(String tenantId, FileItemParams params) throws IOException {
        File file = getFile(tenantId, params);
        // Anything other than a regular file at the path, including a folder, is reported as not
        // stored.
        if (!file.isFile()) {
            return new FileStoreItem(file.getPath());
        }
        String contentType = params.getContentType();
        // Only params without a fixed type cause the file to be opened and its content read to
        // tell the type.
        if (contentType == null) {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                contentType = ContentTypes.getTypeByContent(in);
            } finally {
                in.close();
            }
        }
        long length = file.length();
        // Changes when either the modification time or the size changes; e.g. a time of 255 and a
        // length of 16 give "ff-10".
        String etag = Long.toHexString(file.lastModified()) + "-" + Long.toHexString(length);
        // The supplier opens the file anew on each read, and no local copy is passed, so closing
        // this item deletes nothing.
        return new FileStoreItem(file.getPath(), length, contentType, etag, Files.newInputStreamSupplier(file), null);
    }
}
