/*
 * Base cron4j Task whose canBeStopped returns true, so the scheduler may stop any backup task
 * built on it.
 */
package com.dorrinia.workspace.backup;

import it.sauronsoftware.cron4j.Task;

public abstract class BackupTask extends Task {
    @Override
    public boolean canBeStopped() {
        return true;
    }
}
