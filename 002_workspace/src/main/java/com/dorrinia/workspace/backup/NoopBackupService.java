/*
 * Implements BackupService with no behaviour: every lifecycle, scheduling and backup call returns
 * immediately, and the status queries report start time 0, progress 0 and no backup in progress.
 */
package com.dorrinia.workspace.backup;

import it.sauronsoftware.cron4j.TaskExecutionContext;

public class NoopBackupService implements BackupService {

    @Override
    public void init() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void start(BackupType backupType) {
    }

    @Override
    public void notifyConfigurationChange() {
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public int getPercents() {
        return 0;
    }

    @Override
    public boolean isBackupInProgress() {
        return false;
    }

    @Override
    public void doBackup(BackupType backupType, TaskExecutionContext tec) {
    }
}
