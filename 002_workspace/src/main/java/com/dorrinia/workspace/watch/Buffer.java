/*
 * Collects values for waiting asynchronous requests and writes them out later. buffer(id, value)
 * finds the mapper's record for that id and stores the value for each AsyncContext in it, merged
 * by the subclass's insertValue. populate then has the subclass write each stored value and,
 * unless reuse is set, completes the context.
 */
package com.dorrinia.workspace.watch;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.AsyncContext;

public abstract class Buffer<T> {

    private final Mapper mapper;
    private boolean modified;
    private Map<AsyncContext, Object> store = new HashMap<AsyncContext, Object>();

    public Buffer(Mapper mapper) {
        this.mapper = mapper;
        this.modified = false;
    }

    public void buffer(long id, T value) {
        // Set even when no record exists for the id, so a later flush still treats the buffer as
        // modified.
        modified = true;

        Record record = mapper.find(id);
        if (record != null) {
            synchronized (record) {
                for (AsyncContext context : record) {
                    this.buffer(context, value);
                }
            }
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void buffer(AsyncContext context, T value) {
        insertValue(store, context, value);
    }

    protected abstract void insertValue(Map<AsyncContext, Object> store, AsyncContext context, T value);

    public void populate() throws IOException {
        populate(false);
    }

    public void populate(boolean reuse) throws IOException {
        Set<Map.Entry<AsyncContext, Object>> entrySet = store.entrySet();
        for (Map.Entry<AsyncContext, Object> entry : entrySet) {
            try {
                // A context that throws IllegalStateException is skipped without stopping the loop
                // over the remaining contexts.
                populate(entry.getKey(), entry.getValue());

                if (!reuse) {
                    entry.getKey().complete();
                }
            } catch (IllegalStateException e) {
                // AsyncContext is already completed
            }
        }
    }

    protected abstract void populate(AsyncContext context, Object value) throws IOException;
}
