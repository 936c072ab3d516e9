/*
 * Stand-in for the billing service's QueryResult, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

import com.mirilio.api.object.ZObject;

public class QueryResult {

    private final ZObject[] records;

    public QueryResult(ZObject[] records) {
        this.records = records;
    }

    public ZObject[] getRecords() {
        return records;
    }

    public int getSize() {
        return records.length;
    }
}
