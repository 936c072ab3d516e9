/*
 * Watches free space in the file store against two byte thresholds, read from the configuration's
 * Properties table and kept current through change listeners. After each upload it checks the soft
 * limit and asks the notificator to send one warning. The flag that stops repeat warnings is
 * cleared when an upload or deletion finds free space above the limit, or when the table changes.
 * The hard limit is checked only when a caller asks through isHardLimitReached, and
 * handleHardLimit sends its notice without checking it.
 */
package com.dorrinia.workspace.filestore;

import com.google.common.eventbus.Subscribe;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.ConfigurationChangeListener;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.events.FileDeletedEvent;
import com.dorrinia.workspace.events.FileUploadedEvent;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class FileStoreFreeSpaceWatchDog implements ConfigurationChangeListener, Service {
    public static final String WATCH_DOG_SOFT_LIMIT = "watchdogSoftLimit";
    public static final String WATCH_DOG_HARD_LIMIT = "watchdogHardLimit";
    public static final String WATCH_DOG_NOTIFICATION_EMAIL = "notificationEmail";
    public static final String TABLE = "Properties";
    /**
     * Defaults are in bytes: 1073741824 is 1 GiB of free space for the soft limit, and 52428800
     * below is 50 MiB for the hard limit.
     */
    public static final String WATCH_DOG_SOFT_LIMIT_DEFAULT = new Long(1073741824L).toString();
    public static final String WATCH_DOG_HARD_LIMIT_DEFAULT = new Long(52428800L).toString();

    private FileStore fileStore;
    private Configuration configuration;
    private Provider<WatchDogNotificator> watchNotificator;
    /**
     * True while a soft-limit warning counts as delivered; while it is true, later uploads send no
     * further warning.
     */
    private AtomicBoolean softLimmitMessageSent = new AtomicBoolean(false);
    private volatile long softlimit;
    private volatile long hardLimit;

    @Inject
    public FileStoreFreeSpaceWatchDog(FileStore fileStore, Configuration configuration, Provider<WatchDogNotificator> watchNotificator) {
        this.fileStore = fileStore;
        this.configuration = configuration;
        this.watchNotificator = watchNotificator;
        // Stored values must parse as a long, or construction throws NumberFormatException.
        this.softlimit = Long.parseLong(configuration.getProperty(TABLE, WATCH_DOG_SOFT_LIMIT, WATCH_DOG_SOFT_LIMIT_DEFAULT));
        this.hardLimit = Long.parseLong(configuration.getProperty(TABLE, WATCH_DOG_HARD_LIMIT, WATCH_DOG_HARD_LIMIT_DEFAULT));
    }

    @PostConstruct
    @Override
    public void init() throws Exception {
        // The table-wide listener only resets the warning flag; the two per-property listeners
        // update the limits themselves.
        this.configuration.registerOnPropertiesChange(this, TABLE);
        this.configuration.registerOnPropertyChange(this, TABLE, WATCH_DOG_SOFT_LIMIT);
        this.configuration.registerOnPropertyChange(this, TABLE, WATCH_DOG_HARD_LIMIT);
    }

    @Override
    public void onPropertiesChange(String tableName, Properties properties) {
        softLimmitMessageSent.set(false);
    }

    @Override
    public void onPropertyChange(String tableName, String property, String newValue) {
        if(WATCH_DOG_SOFT_LIMIT.equals(property)) {
            // A non-numeric new value throws NumberFormatException here, and the previous limit
            // stays in effect.
            softlimit = Long.parseLong(newValue);
        } else if(WATCH_DOG_HARD_LIMIT.equals(property)) {
            hardLimit = Long.parseLong(newValue);
        }
    }

    private boolean isSoftLimitReached(FileStoreInfo info) {
        // A negative limit turns the check off, and equality counts as reached: a limit of
        // 1073741824 with exactly 1073741824 bytes free is reached.
        return softlimit >= 0 && softlimit >= info.getFreeSpace();
    }

    public boolean isHardLimitReached() {
        FileStoreInfo info = fileStore.getFileStoreInfo();
        return isHardLimitReached(info);
    }

    public boolean isHardLimitReached(FileStoreInfo info) {
        return hardLimit >= 0 && hardLimit >= info.getFreeSpace();
    }

    @Subscribe
    public void onFileUpload(FileUploadedEvent event) {
        FileStoreInfo info = fileStore.getFileStoreInfo();
        if (isSoftLimitReached(info)) {
            // compareAndSet lets only one of several concurrent uploads send the warning; the flag
            // then takes the send result, so a failed send is retried on the next upload.
            if(softLimmitMessageSent.compareAndSet(false, true)) {
                boolean sent = watchNotificator.get().notifyOnSoftLimitReached(info);
                softLimmitMessageSent.set(sent);
            }
        } else {
            softLimmitMessageSent.set(false);
        }
    }

    @Subscribe
    public void onFileDeleted(FileDeletedEvent event) {
        FileStoreInfo info = fileStore.getFileStoreInfo();

        // Deletions can only clear the flag and never send a warning.
        if (!isSoftLimitReached(info)) {
            softLimmitMessageSent.set(false);
        }

    }

    @Override
    public void shutdown() {
    }

    public void handleHardLimit() {
        watchNotificator.get().notifyOnHardLimitReached(fileStore.getFileStoreInfo());
    }
}
