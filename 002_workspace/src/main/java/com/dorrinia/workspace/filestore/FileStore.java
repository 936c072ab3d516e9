package com.dorrinia.workspace.filestore;

import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps file contents, previews, extracted text and user pictures, per tenant. An item that is
 * not stored comes back as a FileStoreItem whose exists() is false.
 */
public interface FileStore {

    /**
     * A null tenant id is the on-premise store; in the cloud the id selects that tenant's items.
     */
    FileStoreItem get(String tenantId, FileItemParams params) throws IOException;

    /**
     * @param cached true when the content is going to be read more than once
     */
    FileStoreItem get(String tenantId, FileItemParams params, boolean cached) throws IOException;

    /**
     * Like get, for callers that want to know whether the item exists, its size or type.
     */
    FileStoreItem getInfo(String tenantId, FileItemParams params) throws IOException;

    /**
     * Stores the stream's content and closes the stream.
     */
    void put(String tenantId, FileItemParams params, InputStream stream) throws IOException;

    /**
     * @return a temporary item to write to; it replaces the stored item when closed after
     * setSaveOnClose, and is dropped otherwise
     */
    FileStoreTmpItem put(String tenantId, FileItemParams params) throws IOException;

    /**
     * @return where the item is kept, for messages
     */
    String getPath(String tenantId, FileItemParams params);

    /**
     * @return true if the item is not stored any more (also when it was not there)
     */
    boolean delete(String tenantId, FileItemParams params) throws IOException;

    /**
     * Deletes everything of the params' type kept for its id.
     * @return true if nothing of it is stored any more
     */
    boolean deleteAll(String tenantId, DeleteParams params) throws IOException;

    /**
     * Covers the whole store; for the disk store, the entire root folder.
     */
    FileStoreInfo getFileStoreInfo();
}
