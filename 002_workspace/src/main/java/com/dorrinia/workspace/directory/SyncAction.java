/*
 * Runs one synchronization pass of a SynchronizedDS. It resets the shared status and does nothing
 * more when the directory is disabled. Otherwise it syncs entries changed since the stored last
 * sync time, or since the epoch for a full sync, then stores the new sync time and marks the
 * status finished; any exception is logged and marks the status failed.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.logs.LogService;

import java.util.Date;

public class SyncAction implements Runnable {

    private boolean fullSync;
    final private SynchronizedDS dc;
       
    public SyncAction(SynchronizedDS dc) {
        this(false, dc);
    }
    
    public SyncAction(boolean fullSync, SynchronizedDS dc) {
        super();

        this.fullSync = fullSync;
        this.dc = dc;
    }
    
    @Override
    public void run() {
        dc.getStatus().reset();
        if (dc == null || !dc.getConfig().isEnabled()) {
            return;
        }

        try {
            // Captured before the pass starts, so entries modified while it runs still satisfy the
            // >= time filter on the next pass.
            long now = System.currentTimeMillis();
            dc.syncAll(fullSync ? new Date(0) : dc.getConfig().getLastSyncTime());
            // Only reached when syncAll returns normally, so a failed pass keeps the old time and
            // the next pass covers the same window again.
            dc.getConfig().setLastSyncTime(new Date(now));
            dc.getStatus().finish();
        } catch (Exception ex) {
            LogService.mainLogger().error("Error while synchronizing imported users and groups with directory service.", ex);
            dc.getStatus().failed();
        }
    }
    
}
