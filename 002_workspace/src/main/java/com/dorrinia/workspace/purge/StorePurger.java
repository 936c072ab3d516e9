/*
 * Runs at most one purge at a time on a single background thread and reports its progress through
 * one shared Status. Each public purge method first validates its arguments, then takes the
 * one-permit semaphore without waiting, returning false if a run is already pending, and submits a
 * tenant-aware task. The task resets the status and runs DeletedItemsPurger, VersionPurger or both
 * to remove rows from the files table. Then deleteObsoleteFiles removes the file_data rows that
 * are no longer referenced, along with their stored content and derived items. The finally block
 * always finishes the status, releases the permit and recounts free space.
 */
package com.dorrinia.workspace.purge;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.directory.Status;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.filestore.counter.FreeSpaceCounter;
import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.filestore.params.TikaParams;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.TenantRunnable;
import com.dorrinia.workspace.utils.TransactionUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.annotation.PreDestroy;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;

/**
 * Service to clean file store and recover free space.
 *
 */
@Singleton
public class StorePurger implements Service {

    /** executor for async removal */
    private final ExecutorService EXECUTOR;

    /** cleaning status */
    private final Status STATUS;

    /** allows only one cleaning run at a time */
    private final Semaphore SERVICE_MUTEX;

    /** number of items deleted in one transaction unit in cleaning deleted files */
    public static final int BATCH_SIZE = 30;

    /**
    * Counts free space on store drive.
    */
    private final FreeSpaceCounter freeSpaceCounter;

    /**
    * Operations on file store.
    */
    private final FileStoreOperations operations;

    /**
    * Creates the service.
    */
    @Inject
    public StorePurger(FreeSpaceCounter freeSpaceCounter, FileStoreOperations operations) {
        this.freeSpaceCounter = freeSpaceCounter;
        this.operations = operations;
        // Submitted runs execute one after another; together with the semaphore, at most one purge
        // task is queued or running.
        EXECUTOR = Executors.newSingleThreadExecutor();
        STATUS = new Status();
        // One permit, taken by a purge method and released only by the task it submitted.
        SERVICE_MUTEX = new Semaphore(1);
        LogService.mainLogger().info("Store cleaner service started.");
    }

    /**
     * Clean deleted files older than certain date.
     * @param fromDate
     */
    public boolean purgeOldFiles(final Date fromDate) {
        // Non-blocking: a second call while a run is pending returns false at once instead of
        // waiting or queuing another task.
        if ( !SERVICE_MUTEX.tryAcquire() ) {
            return false;
        }
        EXECUTOR.submit( new TenantRunnable() {
            @Override
            public void tenantAwareRun() {
                try {
                    // Reset clears the previous run's progress before this run adds its own steps;
                    // the purgers add their quantities to the same object.
                    STATUS.reset();
                    // One step for the whole run, completed only if every step below returns
                    // normally; on an exception finish() still runs in finally.
                    STATUS.addQuantity(1);
                    (new DeletedItemsPurger(STATUS, fromDate)).run();
                    // Runs after DeletedItemsPurger because it only finds file_data rows that the
                    // files table no longer references.
                    deleteObsoleteFiles(STATUS);
                    STATUS.increment();
                } catch (Exception ex) {
                    LogService.mainLogger().error("Error occured when cleaning old files.", ex);
                } finally {
                    STATUS.finish();
                    // The permit is released before recalculate, so a new purge can already be
                    // accepted while free space is being recounted.
                    SERVICE_MUTEX.release();
                    // Runs whether or not the purge failed.
                    recalculate();
                }
            }
        } );
        return true;
    }

    /**
     * Clean deleted files and old file versions older than certain date.
     * @param fromDate
     * @param maxStoredVersions number of the newest versions to be left intact.
     * @throws InvalidParametersException if maxStoredVersions < 1
     */
    public boolean purgeOldFilesAndOldVersions(final Date fromDate, final int maxStoredVersions) throws WorkspaceServerException {
        // Checked before the semaphore is touched, so invalid input throws without taking the
        // permit.
        if (maxStoredVersions < 1) {
            throw new InvalidParametersException("Maximum stored version number must be bigger or equal 1.");
        }
        if ( !SERVICE_MUTEX.tryAcquire() ) {
            return false;
        }
        EXECUTOR.submit( new TenantRunnable() {
            @Override
            public void tenantAwareRun() {
                try {
                    STATUS.reset();
                    STATUS.addQuantity(1);
                    (new DeletedItemsPurger(STATUS, fromDate) ).run();
                    (new VersionPurger(STATUS, fromDate, maxStoredVersions)).run();
                    deleteObsoleteFiles(STATUS);
                    STATUS.increment();
                } catch (Exception ex) {
                    LogService.mainLogger().error("Error occured when cleaning old files and versions.", ex);
                } finally {
                    STATUS.finish();
                    SERVICE_MUTEX.release();
                    recalculate();
                }
            }
        } );
        return true;
    }

    /**
     * Clean old file versions older than certain date.
     * @param fromDate
     * @param maxStoredVersions number of newest version to be left intact
     * @throws InvalidParametersException if maxStoredVersions < 1
     */
    public boolean purgeOldVersions(final Date fromDate, final int maxStoredVersions) throws WorkspaceServerException {
        if (maxStoredVersions < 1) {
            throw new InvalidParametersException("Maximum stored version number must be bigger or equal 1.");
        }
        if ( !SERVICE_MUTEX.tryAcquire() ) {
            return false;
        }
        EXECUTOR.submit( new TenantRunnable() {
            @Override
            public void tenantAwareRun() {
                try {
                    STATUS.reset();
                    STATUS.addQuantity(1);
                    (new VersionPurger(STATUS, fromDate, maxStoredVersions)).run();
                    deleteObsoleteFiles(STATUS);
                    STATUS.increment();
                } catch (Exception ex) {
                    LogService.mainLogger().error("Error occured when cleaning old versions.", ex);
                } finally {
                    STATUS.finish();
                    SERVICE_MUTEX.release();
                    recalculate();
                }
            }
        } );
        return true;
    }

    /**
     * Recount the available space on store drive.
     */
    private void recalculate() {
        (new TransactionUnit() {

            @Override
            protected void process(Session session) throws Exception {
                try {
                    // Counter errors are logged and swallowed here, so they never propagate out of
                    // the finally block of a purge task.
                    freeSpaceCounter.recalculateValue();
                } catch (Exception e) {
                    LogService.mainLogger().warn("Error occured when counting free space.", e);
                }
            }
        }
        ).start();
    }

    /**
     * Wraps one row of the orphaned-data query: index 0 is the id and index 1 the size, both typed
     * Long by the addScalar calls.
     */
    private static class OrphanedFileData {

        private Object[] raw;

        OrphanedFileData(Object[] raw) {
            this.raw = raw;
        }

        public Long getId() {
            return (Long)raw[0];
        }

        public Long getSize() {
            return (Long)raw[1];
        }
    }

    /**
     * Deletes files from data store without any reference in files table.
     * We need to do this after cleaning obsolete or deleted files from files table.
     * @param status needed for updating the cleaning status.
     */
    private void deleteObsoleteFiles(Status status) {
        // Phase one, in a single transaction unit: list the unreferenced file_data rows and delete
        // them. Phase two, after the unit returns, deletes the stored data for each listed row.
        List<OrphanedFileData> filesToDelete = (new TransactionUnit() {

            private List<OrphanedFileData> fileDataList;

            @Override
            protected void process(Session session) throws Exception {
                // Hibernate replaces {h-schema} with the configured default schema.
                SQLQuery orphanedFilesQuery = session.createSQLQuery("select id, size from {h-schema}file_data where id not in (select file_data_id from {h-schema}files)");
                orphanedFilesQuery.addScalar("id", StandardBasicTypes.LONG);
                orphanedFilesQuery.addScalar("size", StandardBasicTypes.LONG);
                fileDataList = new ArrayList<>();

                for (Object entry : orphanedFilesQuery.list()) {
                    fileDataList.add( new OrphanedFileData( (Object[])entry ) );
                }

                // one step for the database row, one for the stored file
                status.addQuantity(2 * fileDataList.size());
                // One prepared statement is reused with a new id bound for each row.
                SQLQuery deleteQuery = session.createSQLQuery( "delete from {h-schema}file_data where id = :id" );

                for (OrphanedFileData fileDataItem : fileDataList) {
                    // Each row deletion adds one step; e.g. 5 orphaned rows add 10 steps, 5
                    // completed here and 5 in the store loop below.
                    deleteQuery.setLong("id", fileDataItem.getId()).executeUpdate();
                    status.increment();
                }
            }

            public List<OrphanedFileData> getFileDataList() {
                // When start() reports failure the list is not returned and null comes back
                // instead.
                if (!start()) {
                    return null;
                };
                return fileDataList;
            }
        }).getFileDataList();

        long sizeSum = 0;
        long deletedCount = 0;

        // Each listed id is handled independently; a failure for one file is logged and the loop
        // moves on.
        for ( OrphanedFileData fileDataItem : filesToDelete ) {
            Long fileId = fileDataItem.getId();
            try {
                FileStoreItem fileInfo = operations.getInfo( new FileParams(fileDataItem.getId()) );
                // A file already missing from the store is only logged; its size is not counted.
                if ( fileInfo.exists() ) {
                    // Derived data (the Tika item and both preview kinds) is removed before the
                    // main file.
                    operations.delete( new TikaParams(fileId) );
                    operations.deleteAll(new DeleteParams(FileItemParams.ItemType.PERSISTENT_PREVIEW, fileId));
                    operations.deleteAll(new DeleteParams(FileItemParams.ItemType.PREVIEW, fileId));

                    // Size and count grow only on a successful delete; e.g. two files of 100 and
                    // 250 bytes both deleted give sizeSum 350 and deletedCount 2.
                    if ( operations.delete( new FileParams(fileId) ) ) {
                        sizeSum += fileDataItem.getSize();
                        deletedCount++;
                        LogService.mainLogger().info(String.format("Permanently deleted file id=%d path=%s size=%d",
                                fileId,
                                fileInfo.getPath(),
                                fileDataItem.getSize()));
                    } else {
                        LogService.mainLogger().warn(String.format("Failed to delete file %s", fileInfo.getPath()));
                    }
                } else {
                    LogService.mainLogger().info(
                            String.format("File with id=%d is not present in the store anymore.", fileId)
                    );
                }
            } catch (IOException ex) {
                // An IOException from any store call skips the rest of that file's deletions but
                // still counts its progress step.
                LogService.mainLogger().warn(String.format("Failed to delete file with id=%d", fileId),
                        ex);
            }
            status.increment(); // the quantity for this step was added together with the database deletes
        }
        // Totals cover only files actually removed from the store, not every listed row.
        LogService.mainLogger().info(String.format("Permanently deleted file data of %d files, total size %d bytes",
                deletedCount,
                sizeSum));
    }

    @Override
    public void init() {
        // nothing to initialize
    }

    @Override
    @PreDestroy
    public void shutdown() {
        // Interrupts a running purge and drops any task still waiting in the executor.
        EXECUTOR.shutdownNow();
        LogService.mainLogger().info("Store cleaner service stopped.");
    }

    /**
     * Get current cleaning status.
     * @return status value
     */
    public Status getStatus() {
        // The same mutable object the running task updates, so callers observe progress live.
        return STATUS;
    }
}
