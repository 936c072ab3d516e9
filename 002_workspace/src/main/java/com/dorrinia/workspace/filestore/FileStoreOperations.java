/*
 * Wraps a FileStore so callers need not name a tenant. Each method asks TenantStorage for the
 * current tenant and forwards its arguments together with that tenant's file store id.
 * getFileStoreInfo is the only method that passes no tenant, so it reports the store as a whole.
 * The class holds no state of its own besides its two injected dependencies.
 */
package com.dorrinia.workspace.filestore;

import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileStoreOperations {

    private final FileStore fileStore;
    private final TenantStorage tenantStorage;

    @Inject
    public FileStoreOperations(FileStore fileStore, TenantStorage tenantStorage) {
        this.fileStore = fileStore;
        this.tenantStorage = tenantStorage;
    }

    public FileStoreItem get(FileItemParams params) throws IOException {
        return fileStore.get(getCurrentTenantId(), params);
    }

    /**
     * The cached flag is handed to the store unchanged.
     */
    public FileStoreItem get(FileItemParams params, boolean cached) throws IOException {
        return fileStore.get(getCurrentTenantId(), params, cached);
    }

    public void put(FileItemParams params, InputStream stream) throws IOException {
        fileStore.put(getCurrentTenantId(), params, stream);
    }

    /**
     * Unlike the other put, this one takes no stream and returns the store's temporary item.
     */
    public FileStoreTmpItem put(FileItemParams params) throws IOException {
        return fileStore.put(getCurrentTenantId(), params);
    }

    public boolean delete(FileItemParams params) throws IOException {
        return fileStore.delete(getCurrentTenantId(), params);
    }

    public boolean deleteAll(DeleteParams params) throws IOException {
        return fileStore.deleteAll(getCurrentTenantId(), params);
    }

    public FileStoreItem getInfo(FileItemParams params) throws IOException {
        return fileStore.getInfo(getCurrentTenantId(), params);
    }

    public String getPath(FileItemParams params) {
        return fileStore.getPath(getCurrentTenantId(), params);
    }

    public FileStoreInfo getFileStoreInfo() {
        return fileStore.getFileStoreInfo();
    }

    /**
     * The tenant is looked up on every call rather than fixed at construction, so one singleton
     * serves whichever tenant is current at the moment of each call.
     */
    private String getCurrentTenantId() {
        Tenant tenant = tenantStorage.getCurrent();
        // With no current tenant, null is passed on as the tenant id.
        return tenant == null ? null : tenant.getFileStoreId();
    }
}
