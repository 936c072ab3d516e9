/*
 * Extends the cron4j scheduler with a record of the IDs returned by its three overridden schedule
 * methods, so descheduleAll can remove everything scheduled through them in one call. The
 * deschedule override keeps that record in step when entries are removed one by one.
 */
package com.dorrinia.workspace.backup;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.SchedulingPattern;
import it.sauronsoftware.cron4j.Task;

import java.util.HashSet;
import java.util.Set;

public class Scheduler extends it.sauronsoftware.cron4j.Scheduler {

    /**
     * A set, so adding the same ID more than once leaves a single entry.
     */
    private Set<String> ids = new HashSet<String>();

    @Override
    public void deschedule(String string) {
        super.deschedule(string);
        ids.remove(string);
    }

    @Override
    public String schedule(String string, Runnable r) throws InvalidPatternException {
        String id = super.schedule(string, r);
        ids.add(id);
        return id;
    }

    @Override
    public String schedule(String string, Task task) throws InvalidPatternException {
        String id =  super.schedule(string, task);
        ids.add(id);
        return id;
    }

    @Override
    public String schedule(SchedulingPattern sp, Task task) {
        String id = super.schedule(sp, task);
        ids.add(id);
        return id;
    }

    /**
     * Calls super.deschedule rather than the override, since removing from the set while iterating
     * over it would throw ConcurrentModificationException; the set is cleared once the loop ends.
     */
    public void descheduleAll() {
        for (String id : ids) {
            super.deschedule(id);
        }
        ids.clear();
    }
}
