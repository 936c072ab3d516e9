/*
 * Describes one item as a store found it: its path, length, type and etag, plus a supplier that
 * opens its content. The full constructor marks the item as present. The path-only constructor
 * builds a missing item with length 0 and a supplier that always throws FileNotFoundException, so
 * reading a missing item fails with a clear error even when exists() was not checked.
 */
package com.dorrinia.workspace.filestore;

import com.google.common.io.InputSupplier;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An item as the store found it. getContent() opens a new stream on each getInput(), which the
 * caller closes; close() releases a local copy the store may have made.
 */
public class FileStoreItem implements Closeable {

    private final String path;
    private final boolean exists;
    private final long contentLength;
    private final String contentType;
    private final String etag;
    private final InputSupplier<? extends InputStream> content;
    /**
     * A temporary file owned by this item; only close removes it.
     */
    private final File localCopy;

    /**
     * @param localCopy file deleted on close, or null
     */
    public FileStoreItem(String path, long contentLength, String contentType, String etag,
            InputSupplier<? extends InputStream> content, File localCopy) {
        this.path = path;
        this.exists = true;
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.etag = etag;
        this.content = content;
        this.localCopy = localCopy;
    }

    /**
     * An item that is not stored.
     */
    public FileStoreItem(final String path) {
        this.path = path;
        this.exists = false;
        this.contentLength = 0;
        this.contentType = null;
        this.etag = null;
        this.content = new InputSupplier<InputStream>() {
            @Override
            public InputStream getInput() throws IOException {
                // Thrown on every getInput, naming the path that was looked up.
                throw new FileNotFoundException(path);
            }
        };
        this.localCopy = null;
    }

    public boolean exists() {
        return exists;
    }

    /**
     * True both for a missing item and for a stored empty one, since both have length 0.
     */
    public boolean isEmpty() {
        return contentLength == 0;
    }

    public InputSupplier<? extends InputStream> getContent() {
        return content;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public String getEtag() {
        return etag;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void close() throws IOException {
        // A copy that is already gone is skipped, so calling close again does no harm; only a
        // failed delete of an existing file is reported.
        if (localCopy != null && localCopy.exists() && !localCopy.delete()) {
            throw new IOException("Cannot delete " + localCopy);
        }
    }
}
