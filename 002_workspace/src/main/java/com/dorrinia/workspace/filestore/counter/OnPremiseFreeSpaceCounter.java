/*
 * Keeps an in-memory total of stored bytes and checks it against a size limit on installations
 * without a license. recalculateValue sets the total from the database, and
 * addAndGetStorageOccupation then moves it; FreeSpaceInterceptor calls that method with committed
 * deltas. The limit depends on whether a trial is registered: the constructor chooses it, and it
 * switches whenever the License/TrialID property changes. Once a license is present, getLimit
 * reports zero and the limit check always passes. The upload event handler refuses first file
 * versions while the total exceeds the limit.
 */
package com.dorrinia.workspace.filestore.counter;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.ConfigurationChangeListener;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.events.BeforeFileUploadEvent;
import com.dorrinia.workspace.licensing.License;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.logs.LogService;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONException;
import org.json.JSONObject;

public class OnPremiseFreeSpaceCounter implements ConfigurationChangeListener, FreeSpaceCounter {

    /**
     * Traced through the log line, 5368709120 / 1024 / 1024 / 1024 prints "5 GB", and the
     * registered limit prints "10 GB".
     */
    private static final long LIMIT_FOR_UNREGISTERED = 5368709120L;
    private static final long LIMIT_FOR_REGISTERED = 10737418240L;

    private long currentLimit;
    /**
     * Starts at zero, so getOccupation reports zero until recalculateValue has run.
     */
    private volatile AtomicLong storageOccupation;

    private final LicenseHolder licenseHolder;
    private final Database database;

    @Inject
    public OnPremiseFreeSpaceCounter(LicenseHolder licenseHolder, Database database, Configuration configuration) {
        this.licenseHolder = licenseHolder;
        this.database = database;
        // Registers for the TrialID key so that onPropertyChange can move the limit when a trial
        // is registered or cleared.
        configuration.registerOnPropertyChange(this, "License", "TrialID");

        storageOccupation = new AtomicLong();
        if (this.licenseHolder.isTrialRegistered()) {
            currentLimit = LIMIT_FOR_REGISTERED;
        } else {
            currentLimit = LIMIT_FOR_UNREGISTERED;
        }
        LogService.licensingDebugLogger().debug("Limit set to {} GB", currentLimit /1024 /1024 /1024);
    }

    @Override
    public long recalculateValue() {
        Session session = database.getSession();
        // Adds up the file data size of each item's current file only, so older versions do not
        // count. The result replaces any value built from deltas.
        Query createQuery = session.createQuery("select sum(fd.size) from FileData as fd, ItemFile as if, Item as i where fd = if.fileData and if = i.currentFile");
        long occupiedSpace = 0l;
        Number result = (Number) createQuery.uniqueResult();
        // SUM over no rows returns null, which leaves the occupation at zero.
        if (result != null) {
            occupiedSpace = result.longValue();
        }

        storageOccupation.set(occupiedSpace);
        LogService.licensingDebugLogger().debug("Storage occupation set to {} MB ", occupiedSpace / 1024 / 1024);
        return occupiedSpace;
    }

    @Override
    public JSONObject getStorageInfoJSON() throws JSONException {
        StorageInfo storageInfo = new StorageInfo(getOccupation(), getLimit(),
                licenseHolder.getTresholdWarning(), licenseHolder.getTresholdBlock());
        return storageInfo.toJson();
    }

    @Override
    public long getOccupation() {
        return storageOccupation.get();
    }

    @Override
    public long getLimit() {
        // Zero here means no limit applies, so JSON consumers see limitBytes 0 for licensed
        // installations.
        if (licenseHolder.getLicense() != null) {
            return 0;
        } else {
            return currentLimit;
        }
    }

    @Override
    public boolean isLimitReached() {
        License license = licenseHolder.getLicense();
        if (license != null) {
            return false;
        } else {
            return (storageOccupation.get() > currentLimit);
        }
    }

    @Override
    public long addAndGetStorageOccupation(long delta) {
        // delta may be negative, for example when an item is hidden or its current file shrinks.
        long tmp = storageOccupation.addAndGet(delta);
        LogService.licensingDebugLogger().debug("Storage occupation: {} MB (added {} bytes)", tmp / 1024 / 1024, delta);
        return tmp;
    }

    @Override
    public void onPropertiesChange(String tableName, Properties properties) {
        //configuration properties from another table -> we do not care
    }

    @Override
    public void onPropertyChange(String tableName, String property, String newValue) {
        // A cleared TrialID, null or empty, drops back to the unregistered limit; any other value
        // selects the registered one.
        if ((newValue == null) || newValue.isEmpty()) {
            currentLimit = LIMIT_FOR_UNREGISTERED;
        } else {
            currentLimit = LIMIT_FOR_REGISTERED;
        }
        LogService.licensingDebugLogger().debug("Limit set to {} GB", currentLimit /1024 /1024 /1024);
    }

    @Override
    @Subscribe
    public void beforeFileUpload(BeforeFileUploadEvent event) throws WorkspaceServerException {
        // do not upload new file when limit is reached
        if (isLimitReached() && event.getNewFile().isFirstVersion()) {
            throw new WorkspaceServerException(ErrorCode.QUOTA_EXCEEDED);
        }
    }
}
