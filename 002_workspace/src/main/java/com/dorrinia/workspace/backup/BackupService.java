/*
 * Interface for a service that starts and runs backups of a given BackupType, passes a cron4j
 * TaskExecutionContext to doBackup, and exposes a start time, a percentage and an in-progress
 * flag.
 */
package com.dorrinia.workspace.backup;

import com.dorrinia.workspace.Service;

import it.sauronsoftware.cron4j.TaskExecutionContext;

public interface BackupService extends Service {
    void notifyConfigurationChange();

    void start(BackupType type);

    long getStartTime();

    int getPercents();

    boolean isBackupInProgress();

    void doBackup(BackupType type, TaskExecutionContext context);
}
