/*
 * Stand-in for the billing service's object model (com.mirilio.api.object), which no registry serves. Every object
 * keeps its fields by name, so the in-memory service (com.mirilio.api.MirilioService) stores, filters and projects
 * them the same way for every type; the typed accessors are the ones the project calls.
 */
package com.mirilio.api.object;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ZObject implements java.io.Serializable {

    // field names are case-insensitive, as in the service's query language
    private final Map<String, Object> fields = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    public String getId() {
        return (String) getField("Id");
    }

    public void setId(String id) {
        setField("Id", id);
    }

    public Object getField(String name) {
        return fields.get(name);
    }

    /**
     * A null value leaves the field unset, so an update only changes the fields it carries.
     */
    public void setField(String name, Object value) {
        if (value == null) {
            fields.remove(name);
        } else {
            fields.put(name, value);
        }
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }
}
