package com.dorrinia.workspace.purge;

import java.util.Date;

/**
 * Wrapper for raw data related to Item to be deleted during routine of {@link DeletedItemsPurger}.
 */
class DeletedItem {

    private Object[] raw;

    /**
     * The row order is id, name, type and deleted_ts, matching the scalars added in
     * DeletedItemsPurger.listDeletedItems.
     */
    public DeletedItem(Object[] raw) {
        this.raw = raw;
    }

    public Long getId() {
        return (Long) raw[0];
    }

    public String getName() {
        return (String) raw[1];
    }

    public String getType() {
        return (String) raw[2];
    }

    public Date getDeletedTime() {
        return (Date) raw[3];
    }
}
