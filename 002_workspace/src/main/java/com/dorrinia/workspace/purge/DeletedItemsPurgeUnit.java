/*
 * Permanently removes a batch of deleted items and everything that references them, using native
 * SQL inside one TransactionUnit transaction. process stores the session in a field that every
 * helper reads, so the helpers work only while process runs. deleteDeletedItem first clears the
 * dependent tables, then recurses into child items found by pid, and only then deletes the items
 * rows and logs each one. The returned sum is built from executeUpdate counts, except where a
 * helper's comment says otherwise.
 */
package com.dorrinia.workspace.purge;

import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.TransactionUnit;

import java.text.SimpleDateFormat;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;

/**
 * Transaction unit for purging deleted from {@link DeletedItemsPurger} composed of many {@link DeletedItem}s.
 */
class DeletedItemsPurgeUnit extends TransactionUnit {

    private List<DeletedItem> deletedItems;
    /**
     * This is null until process sets it from the transaction.
     */
    private Session session;

    DeletedItemsPurgeUnit(List<DeletedItem> items) {
        this.deletedItems = items;
    }

    @Override
    protected void process(Session session) throws Exception {
        this.session = session;

        deleteDeletedItem(deletedItems);
    }

    /**
     * Returns 0 on an empty list, which ends the recursion at items without children. Dependents
     * and children are removed before the items row itself, so no remaining row still points at a
     * deleted item.
     */
    protected int deleteDeletedItem(List<DeletedItem> items) {
        if (items.isEmpty()) {
            return 0;
        }

        int sum = 0;
        sum += deleteFromHistory(items);
        sum += deleteFromFavorites(items);
        sum += deleteFromDefaultFavorites(items);
        sum += deleteFromSharing(items);
        sum += deleteFromExternalSharing(items);
        sum += deleteFromLocks(items);
        sum += deleteFromFiles(items);
        sum += deleteFromActivities(items);
        sum += deleteChild(items);

        // One query object is reused with the parameter rebound for each item.
        SQLQuery deleteItemQuery = session.createSQLQuery("delete from {h-schema}items where id = :itemId");
        for (DeletedItem item : items) {
            sum += deleteItemQuery
                    .setLong("itemId", item.getId())
                    .executeUpdate();
        }

        // A new formatter is made on each call, because SimpleDateFormat keeps mutable state and
        // is not thread-safe.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss");

        for (DeletedItem item : items) {
            // Items with no deletion time are logged as unknown. The purger selects such rows as
            // well.
            String deletedTimeStr = "unknown";
            if (item.getDeletedTime() != null) {
                deletedTimeStr = dateFormatter.format(item.getDeletedTime());
            }

            LogService.mainLogger().info(String.format("Permanently deleted item id=%d, type=%s, deletedTime=%s, "
                            + "name=%s", item.getId(), item.getType(), deletedTimeStr, item.getName()));
        }

        return sum;
    }

    /**
     * History rows are removed whether the item is their owning item or their related item, which
     * takes two deletes per item.
     */
    protected int deleteFromHistory(List<DeletedItem> items) {
        int sum = 0;

        for (DeletedItem item : items) {
            sum += session.createSQLQuery("delete from {h-schema}history where owning_item = :itemId")
                    .setLong("itemId", item.getId())
                    .executeUpdate();
            sum += session.createSQLQuery("delete from {h-schema}history where related_item = :itemId")
                    .setLong("itemId", item.getId())
                    .executeUpdate();
        }

        return sum;
    }

    protected int deleteFromFavorites(List<DeletedItem> items) {
        int sum = 0;

        for (DeletedItem item : items) {
            sum += session.createSQLQuery("delete from {h-schema}users_favorites where space_id = :itemId")
                    .setLong("itemId", item.getId())
                    .executeUpdate();
        }

        return sum;
    }

    protected int deleteFromDefaultFavorites(List<DeletedItem> items) {
        int sum = 0;

        for (DeletedItem item : items) {
            sum += session.createSQLQuery("delete from {h-schema}default_favorites where item_id = :itemId")
                    .setLong("itemId", item.getId())
                    .executeUpdate();
        }

        return sum;
    }

    protected int deleteFromExternalSharing(List<DeletedItem> items) {
        int sum = 0;

        for (DeletedItem item : items) {
            sum += session.createSQLQuery("delete from {h-schema}external_sharing where item_id = :itemId")
                    .setLong("itemId", item.getId())
                    .executeUpdate();
        }

        return sum;
    }

    protected int deleteFromSharing(List<DeletedItem> items) {
        int sum = 0;

        for (DeletedItem item : items) {
            sum += session.createSQLQuery("delete from {h-schema}sharing where item_id = :itemId")
                    .setLong("itemId", item.getId())
                    .executeUpdate();
        }

        return sum;
    }

    /**
     * The item's file_id is cleared first so the files rows can be deleted; that update is not
     * added to the sum. Activity stories and replies that reference those files are removed next,
     * and then the files rows.
     */
    protected int deleteFromFiles(List<DeletedItem> items) {
        int sum = 0;
        for (DeletedItem item : items) {
            session.createSQLQuery("update {h-schema}items set file_id = NULL where id = :itemId")
                    .setLong("itemId", item.getId())
                    .executeUpdate();

            SQLQuery query = session.createSQLQuery("select id from {h-schema}files where item_id = :itemId");
            List<Long> listFiles = query.addScalar("id", StandardBasicTypes.LONG)
                    .setLong("itemId", item.getId())
                    .list();
            sum += deleteActivitiesOfFile(listFiles);

            sum += session.createSQLQuery("delete from {h-schema}files where item_id=:itemId")
                    .setLong("itemId", item.getId())
                    .executeUpdate();
        }

        return sum;
    }

    protected int deleteFromLocks(List<DeletedItem> items) {
        int sum = 0;

        for (DeletedItem item : items) {
            sum += session.createSQLQuery("delete from {h-schema}locks where item_id = :itemId")
                    .setLong("itemId", item.getId())
                    .executeUpdate();
        }

        return sum;
    }

    /**
     * Returns 0 for an empty id list, so no query with an empty IN list is built. The reply lookup
     * is also skipped when no stories match, and the empty story list is reused as the empty reply
     * list.
     */
    protected int deleteActivitiesOfFile(List<Long> ids) {
        if (ids.isEmpty())  {
            return 0;
        }

        SQLQuery query = session.createSQLQuery("select id from {h-schema}activity_stories "
                + "where related_item_file in (:id_list)");
        List<Long> listActivities = query.addScalar("id", StandardBasicTypes.LONG)
                .setParameterList("id_list", ids)
                .list();

        query = session.createSQLQuery("select id from {h-schema}activity_replies "
                + "where activity_story_id in (:id_list)");
        List<Long> listReplies =  listActivities.isEmpty() ? listActivities : query
                .addScalar("id", StandardBasicTypes.LONG)
                .setParameterList("id_list", listActivities)
                .list();

        return deleteActivities(listReplies, listActivities);
    }

    /**
     * Collects the ids of stories owned by or related to any item in the batch in one query. The
     * same id_list parameter fills both IN lists. Replies to those stories are then looked up the
     * same way as for files.
     */
    protected int deleteFromActivities(List<DeletedItem> items) {
        if (items.isEmpty())  {
            return 0;
        }

        SQLQuery query = session.createSQLQuery("select id from {h-schema}activity_stories "
                + "where owning_item in (:id_list) or related_item in (:id_list)");
        // The batch ids are copied into an array to bind them as the parameter list.
        Long[] ids = new Long[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getId();
        }
        List<Long> listActivities = query.addScalar("id", StandardBasicTypes.LONG)
                .setParameterList("id_list", ids)
                .list();

        query = session.createSQLQuery("select id from {h-schema}activity_replies "
                + "where activity_story_id in (:id_list)");
        List<Long> listReplies =  listActivities.isEmpty() ? listActivities : query
                .addScalar("id", StandardBasicTypes.LONG)
                .setParameterList("id_list", listActivities)
                .list();

        return deleteActivities(listReplies, listActivities);
    }

    /**
     * Replies are deleted before stories because replies point at stories through
     * activity_story_id. Each reply or story also has its activities_base row with the same id
     * deleted. The return counts two per id, not the affected rows: 3 replies and 2 stories give
     * 10.
     */
    private int deleteActivities(List<Long> listReplies, List<Long> listActivities) {
        for (Long id : listReplies) {
            session.createSQLQuery("delete from {h-schema}activity_replies where id = :id")
                    .setLong("id", id)
                    .executeUpdate();
            session.createSQLQuery("delete from {h-schema}activities_base where id = :id")
                    .setLong("id", id)
                    .executeUpdate();
        }
        for (Long id : listActivities) {
            session.createSQLQuery("delete from {h-schema}activity_stories where id = :id")
                    .setLong("id", id)
                    .executeUpdate();
            session.createSQLQuery("delete from {h-schema}activities_base where id = :id")
                    .setLong("id", id)
                    .executeUpdate();
        }

        return 2 * listReplies.size() + 2 * listActivities.size();
    }

    /**
     * For each item, its direct children are listed by pid with the same columns as the purger's
     * query, whatever their visibility or deletion time. They are purged recursively with the same
     * session, so a whole subtree is removed depth-first within the one transaction.
     */
    private int deleteChild(List<DeletedItem> items) {
        int sum = 0;

        for (DeletedItem item : items) {
            List<DeletedItem> list = DeletedItemsPurger.listDeletedItems(
                    (SQLQuery) session.createSQLQuery("select id, name, type, deleted_ts from {h-schema}items "
                    + "where pid = :itemId")
                            .setLong("itemId", item.getId())
            );  // child items

            sum += deleteDeletedItem(list);
        }

        return sum;
    }
}
