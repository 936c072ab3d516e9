/*
 * Permanently purges every hidden item whose deletion time is before fromDate or missing, and
 * reports its progress through Status. The candidate list is read in one transaction unit. The
 * items are then split into batches, and each batch is started as its own DeletedItemsPurgeUnit.
 * run adds one extra unit of work for the listing step, so for 65 items the quantity reaches 66
 * and the increments (30, 30, 5 and 1) match it.
 */
package com.dorrinia.workspace.purge;

import com.dorrinia.workspace.directory.Status;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.TransactionUnit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;

/**
 * Runnable which purges deleted items irreversibly.
 */
public class DeletedItemsPurger implements Runnable {

    private Status status;
    private Date fromDate;

    public DeletedItemsPurger(Status status, Date fromDate) {
        this.status = status;
        this.fromDate = fromDate;
    }

    @Override
    public void run() {
        status.addQuantity(1);
        purgeDeletedItems();
        status.increment();
    }

    private void purgeDeletedItems() {
        // The anonymous unit keeps the query result in a field, because process returns nothing.
        // getItemsIds returns that field only when start() reports success, and null otherwise.
        List<DeletedItem> items = new TransactionUnit() {

            private List<DeletedItem> deletedItemList;

            @Override
            protected void process(Session session) throws Exception {
                SQLQuery deletedListQuery = session.createSQLQuery("select id, name, type, deleted_ts from "
                        + "{h-schema}items where is_visible=0 and (deleted_ts < :ts or deleted_ts is null)");
                deletedListQuery.setTimestamp("ts", fromDate);

                deletedItemList = DeletedItemsPurger.listDeletedItems(deletedListQuery);
            }

            public List<DeletedItem> getItemsIds() {
                if (!start()) {
                    return null;
                }
                return deletedItemList;
            }
        }.getItemsIds();

        status.addQuantity(items.size());

        // Items are processed in batches of BATCH_SIZE (30), each in its own transaction; for 65 items that
        // means ranges 0-30, 30-60 and 60-65.
        for (int i = 0; i < items.size(); i += StorePurger.BATCH_SIZE) {
            int k = i + StorePurger.BATCH_SIZE;
            if (k > items.size()) {
                k = items.size();
            }
            List<DeletedItem> subList = items.subList(i, k);
            new DeletedItemsPurgeUnit(subList).start();

            // Progress advances by the batch size after each batch, so the last partial batch
            // counts its real length.
            status.increment(subList.size());
        }

        LogService.mainLogger().info(String.format("Permanently deleted %d items", items.size()));
    }

    /**
     * The scalars are added in the order id, name, type, deleted_ts, which matches the array
     * indexes that DeletedItem reads. Any query passed in must select those columns and have no
     * scalars yet. The purge unit also uses this to list child items.
     */
    static List<DeletedItem> listDeletedItems(SQLQuery query) {
        List<Object[]> raw = query
                .addScalar("id", StandardBasicTypes.LONG)
                .addScalar("name", StandardBasicTypes.STRING)
                .addScalar("type", StandardBasicTypes.STRING)
                .addScalar("deleted_ts", StandardBasicTypes.TIMESTAMP)
                .list();

        List<DeletedItem> items = new ArrayList<>(raw.size());
        for (Object[] entry : raw) {
            items.add(new DeletedItem(entry));
        }

        return items;
    }
}
