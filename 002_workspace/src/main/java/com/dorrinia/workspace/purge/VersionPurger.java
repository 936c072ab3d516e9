/*
 * Deletes rows of the files table that are old versions of visible items, leaving stored data for
 * StorePurger to remove as orphans. A first transaction lists versions at least maxStoredVersions
 * below their item's highest version and created at or before fromDate. The list is then deleted
 * in slices of StorePurger.BATCH_SIZE, each in its own VersionPurgeUnit transaction. Progress goes
 * to the shared Status: one step for the run plus one per listed version.
 */
package com.dorrinia.workspace.purge;

import com.dorrinia.workspace.directory.Status;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.TransactionUnit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;

/**
 * Service which cleans old versions of files older than specified date.
 *
 */
public class VersionPurger implements Runnable {

    /** purge status */
    private Status status;
    /** delete files older than that date */
    private Date fromDate;
    /** number of the newest versions to be left intact */
    private int maxStoredVersions;

    /**
     * Creates the service.
     * @param maxStoredVersions number of the newest versions to be left intact
     * */
    public VersionPurger(Status status, Date fromDate, int maxStoredVersions) {
        this.status = status;
        this.fromDate = fromDate;
        this.maxStoredVersions = maxStoredVersions;
    }

    @Override
    public void run() {
        // Whole-run step, completed after all batches have been attempted.
        status.addQuantity(1);
        purgeOldFileVersions();
        status.increment();
    }

    /**
     * Removes obsolete file versions (from files table only).
     */
    private void purgeOldFileVersions() {
        List<OldVersion> oldFileVersions = (new TransactionUnit() {
            private List<OldVersion> oldVersions;

            @Override
            protected void process(Session session) throws Exception {
                // Example: an item whose highest version is 7, with maxStoredVersions 2, qualifies
                // versions up to 5, so versions 6 and 7 are kept.
                List<Object[]> raw = session.createSQLQuery(
                        "select fi.id as a, fi.item_id as b, fi.name as c, fi.created_ts as d from {h-schema}files fi join {h-schema}items it on fi.item_id = it.id where (fi.version <= (select max(f.version) - :version from {h-schema}files f where f.item_id=fi.item_id )) and fi.created_ts <= :ts and it.is_visible = 1"
                        )
                        .addScalar("a", StandardBasicTypes.LONG)
                        .addScalar("b", StandardBasicTypes.LONG)
                        .addScalar("c", StandardBasicTypes.STRING)
                        .addScalar("d", StandardBasicTypes.TIMESTAMP)
                        .setInteger("version", maxStoredVersions)
                        .setTimestamp("ts", fromDate)
                        .list();
                oldVersions = new ArrayList<>(raw.size());
                for (Object[] entry : raw) {
                        oldVersions.add(new OldVersion(entry));
                }
            }

            @Override
            protected void onError(Exception ex) {
                LogService.mainLogger().error("Could not list old file versions for delete.", ex);
            }

            public List<OldVersion> getItemsIds() {
                    // Null when the listing transaction fails; onError has logged the cause.
                    if (!start()) {
                            return null;
                    };
                    return oldVersions;
            }
        }).getItemsIds();


        // One step per listed version, added before any deletion so the total is known up front.
        status.addQuantity( oldFileVersions.size() );

        // Example with 65 versions: slices 0-30, 30-60 and 60-65.
        for ( int i = 0; i < oldFileVersions.size(); i += StorePurger.BATCH_SIZE ) {
            int k = i + StorePurger.BATCH_SIZE;
            if (k > oldFileVersions.size()) {
                k = oldFileVersions.size();
            }
            List<OldVersion> subList = oldFileVersions.subList(i, k);
            // A failing batch is caught so the remaining batches still run.
            try {
                (new VersionPurgeUnit( subList ) ).start();
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                // Incremented in finally, so progress reaches its total even when a batch fails.
                status.increment( subList.size() );
            }
        }

        // Reports the number of listed versions.
        LogService.mainLogger().info(String.format("Permanently deleted %s old file versions" , oldFileVersions.size()));
    }
}
