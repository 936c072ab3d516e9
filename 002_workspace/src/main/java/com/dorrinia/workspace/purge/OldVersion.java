package com.dorrinia.workspace.purge;

import java.util.Date;

/**
 * Wrapper for raw data related to file versions to be cleared.
 */
class OldVersion {

    private Object[] raw;

    public OldVersion(Object[] raw) {
        this.raw = raw;
    }

    /**
     * The row order is id, item id, name and creation time.
     */
    public Long getId() {
        return (Long) raw[0];
    }

    public Long getItemId() {
        return (Long) raw[1];
    }

    public String getName() {
        return (String) raw[2];
    }

    public Date getCreatedTime() {
        return (Date) raw[3];
    }
}
