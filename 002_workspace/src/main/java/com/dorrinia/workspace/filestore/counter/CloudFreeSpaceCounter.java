/*
 * Enforces a storage quota in the cloud setup, where usage comes from the license rather than a
 * running counter. Used bytes are looked up per current tenant through a cache that keeps each
 * value for two minutes after it is loaded, so repeated quota checks avoid asking the license each
 * time. The limit is the license's maximum space, and a limit of zero disables the check. The
 * upload event handler rejects only first versions once usage exceeds the limit. The recalculation
 * and delta methods throw, because occupation is not tracked locally here.
 */
package com.dorrinia.workspace.filestore.counter;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.events.BeforeFileUploadEvent;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class CloudFreeSpaceCounter implements FreeSpaceCounter {
    private final LicenseHolder license;
	private final TenantStorage tenantStorage;
    /**
     * Keyed by tenant. The value is reloaded through OccupationInfoCallable on the first lookup
     * after expiry, so usage can lag the real size by up to two minutes.
     */
    private final Cache<Tenant, OccupationInfo> occupationInfoCache = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.MINUTES).concurrencyLevel(30).build();

    @Inject
    public CloudFreeSpaceCounter(LicenseHolder license, TenantStorage tenantStorage) {
        this.license = license;
        this.tenantStorage = tenantStorage;
    }

    @Override
    public long recalculateValue() {
        throw new UnsupportedOperationException("Not supported in cloud environment.");
    }

    @Override
    public JSONObject getStorageInfoJSON() throws JSONException {
        StorageInfo storageInfo = new StorageInfo(getOccupation(), getLimit(),
                license.getTresholdWarning(), license.getTresholdBlock());
        return storageInfo.toJson();
    }

    @Override
    public long addAndGetStorageOccupation(long delta) {
        throw new UnsupportedOperationException("Adding value to counter not supported in cloud environment.");
    }

    @Override
    public long getLimit() {
        return license.getMaxSpaceBytes();
    }

    /**
     * A failing load is logged and reported as zero usage, which makes isLimitReached return false
     * for that call.
     */
    @Override
    public long getOccupation() {
        try {
            OccupationInfo occupationInfo = occupationInfoCache.get(tenantStorage.getCurrent(), new OccupationInfoCallable(license));
            return occupationInfo.getUsedBytes();
        } catch(ExecutionException ex) {
            LogService.mainLogger().warn("Error occured when determining storage info.", ex);
            return 0;
        }
    }

    @Override
    public boolean isLimitReached() {
        long limitBytes = getLimit();
        if (limitBytes == 0) {
            return false;
        } else {
            return getOccupation() > limitBytes;
        }
    }

    @Override
    @Subscribe
    public void beforeFileUpload(BeforeFileUploadEvent event) throws WorkspaceServerException {
        // do not upload new file when limit is reached
        if (isLimitReached() && event.getNewFile().isFirstVersion()) {
            throw new WorkspaceServerException(ErrorCode.QUOTA_EXCEEDED);
        }
    }

    private static class OccupationInfo {
        private final long usedBytes;

        OccupationInfo(long usedBytes) {
            this.usedBytes = usedBytes;
        }

        public long getUsedBytes() {
            return usedBytes;
        }      
    }

    /**
     * Loads a fresh value from license.getFileStoreSize when the cache has no live entry for the
     * tenant.
     */
    private static class OccupationInfoCallable implements Callable<OccupationInfo> {
        private final LicenseHolder license;

        OccupationInfoCallable(LicenseHolder license) {
            this.license = license;
        }

        @Override
        public OccupationInfo call() throws Exception {
            return new OccupationInfo(license.getFileStoreSize());
        }
    }
}
