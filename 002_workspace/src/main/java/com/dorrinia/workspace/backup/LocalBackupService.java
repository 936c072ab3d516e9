/*
 * Runs scheduled and on-demand backups that pack the config file, a Derby hot backup of the
 * database, stored files, certificates, the license key and user pictures into one ZIP archive in
 * the configured backup directory. notifyConfigurationChange, called from init and by callers
 * after settings change, rebuilds the cron4j schedules; each schedule launches the cached task for
 * its backup type, and every such task calls doBackup. doBackup writes into a ".part" archive
 * through TrueZIP, unmounts it and renames it to ".zip". It then records the status, last file ID
 * and elapsed time in the Backup configuration section, prunes old archives and sends a
 * notification. The volatile fields backupInProgress, percents, startTime and shutdownRequest are
 * shared between scheduler worker threads and callers polling progress.
 */
package com.dorrinia.workspace.backup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.DateHelper;
import com.dorrinia.workspace.FileData;
import com.dorrinia.workspace.PasswordScrambler;
import com.dorrinia.workspace.Utf8ZipDriver;
import com.dorrinia.workspace.logs.LogService;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TConfig;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsOutputOption;
import de.schlichtherle.truezip.fs.FsSyncWarningException;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;
import it.sauronsoftware.cron4j.TaskExecutor;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Provider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;
import org.hibernate.jdbc.Work;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.Search;

@Singleton
public class LocalBackupService implements BackupService {

    /*
     * Backup config values
     */
    public static final String CNF_BACKUP_TABLE = "Backup";                                 // name of Backup section in config file
    public static final String CNF_BACKUP_PATH = "BackupPath";                              // Directory where backup archives are created
    public static final String CNF_LAST_BACKUP_STATUS = "LastBackupStatus";                 // Last backup status string
    public static final String CNF_ELAPSED_TIME = "ElapsedTime";                            // Time spent on performing last successful backup
    public static final String CNF_ENABLED = "Enabled";                                     // Boolean value - whether to perf. backup or not
    public static final String CNF_ROTATION_LIMIT = "RotationLimit";                        // Number of backup archives to store
    public static final String CNF_NETWORK_DISK_USERNAME = "NetworkDiskUserName";           // Nework disk user name
    public static final String CNF_NETWORK_DISK_PASSWORD = "NetworkDiskPassword";           // Network disk user password
    public static final String CNF_NOTIFICATION_EMAIL_ADDRESS = "NotificationEmailAddress"; // Email address to send backup notifications to
    /**
     * Highest file ID included by the last FULL backup; differential runs start from the ID after
     * it.
     */
    public static final String CNF_LAST_BACKUP_FILE_ID = "LastBackupFileID";


    /*package*/ volatile boolean backupInProgress;
    /*package*/ volatile int percents;
    /**
     * Custom cron4j subclass that remembers scheduled IDs, so notifyConfigurationChange can clear
     * them all in one call.
     */
    private Scheduler scheduler;
    /**
     * Set at construction and reset when each backup begins; read by getStartTime and passed to
     * the notificator as the run's start.
     */
    private volatile long startTime = System.currentTimeMillis();

    /**
     * Set by shutdown and checked near the end of doBackup, where it turns a completed run into a
     * reported failure.
     */
    private volatile boolean shutdownRequest = false;
    private final Provider<BackupNotificator> backupNotificatorProvider;
    /**
     * One Task per backup type, created lazily by getTask, so schedules and manual launches of the
     * same type share one instance.
     */
    private final EnumMap<BackupType, Task> instances = new EnumMap<BackupType, Task>(BackupType.class);
    private final Database database;
    private final Configuration configuration;

    /**
     * Values are stored in the configuration through toString, which yields the constant name;
     * each value also carries an alias string.
     */
    public enum LastBackupStatus {
        NONE("backupStatusNone"),
        SUCCESSFUL("backupStatusSuccessful"),
        FAILED("backupStatusFailed");

        private String stringRepresentation;

        LastBackupStatus(String alias) {
            this.stringRepresentation = alias;
        }

        public String getStringRepresentation() {
            return stringRepresentation;
        }

        /**
         * Gets LastBackupStatus value from its name or string representation
         * with default value if string not found
         *
         * @param defaultValue The value returned when string not found
         */
        static public LastBackupStatus getValue(String value, LastBackupStatus defaultValue) {
            // Accepts either the constant name, as written by setLastBackupStatus, or the alias;
            // the first match in declaration order wins.
            for (LastBackupStatus status : values()) {
                if (status.name().equals(value) || status.stringRepresentation.equals(value)) {
                    return status;
                }
            }

            // A null default means the caller wants a failure instead of a fallback.
            if (defaultValue != null) {
                return defaultValue;
            }

            throw new IllegalArgumentException(String.format("No such value %s", value));
        }

        /**
         * Gets LastBackupStatus value from its name or string representation
         * or throws IllegalArgumentException when string not found
         *
         */
        static public LastBackupStatus getValue(String value) {
            // Passes null as the default, so an unknown string ends in IllegalArgumentException.
            return LastBackupStatus.getValue(value, null);
        }
    }

    /**
     * Only stores dependencies and configures TrueZIP; the scheduler is not started until init
     * runs.
     */
    @Inject
    public LocalBackupService(
            Provider<BackupNotificator> backupNotificatorProvider,
            Database database,
            Configuration configuration) {

	LogService.backupDebugLogger().debug("Backup service started");

        // save dependencies
        this.backupNotificatorProvider = backupNotificatorProvider;
        this.database = database;
        this.configuration = configuration;

        // init service
        this.backupInProgress = false;
        this.percents = 0;

        scheduler = new Scheduler();

	// Register the driver in the config
	TConfig config = TConfig.get();
	// Makes TrueZIP treat paths ending in ".part" as ZIP archives handled by Utf8ZipDriver, which
	// is what lets doBackup create the archive with mkdirs and add entries through nested TFile
	// paths before renaming it to ".zip".
	config.setArchiveDetector(new TArchiveDetector("part", new Utf8ZipDriver()));
	// Adds the GROW option to the output preferences already set, keeping the others.
	config.setOutputPreferences(config.getOutputPreferences().set(FsOutputOption.GROW));
    }

    @Override
    @PostConstruct
    public void init() {
        // The scheduler must be running before notifyConfigurationChange schedules tasks on it.
        scheduler.start();
        notifyConfigurationChange();
        LogService.mainLogger().info("Backup service started.");
    }



    @Override
    @PreDestroy
    public void shutdown() {
        // Set before tasks are stopped, so a backup already running sees it when it reaches its
        // shutdown check.
        shutdownRequest = true;
        LogService.backupDebugLogger().debug("Backup service shutdown");
        if (scheduler.isStarted()) {
            //stop all running tasks
            for (TaskExecutor te : scheduler.getExecutingTasks()) {
                // A failure stopping one executor is swallowed so the remaining executors are
                // still stopped and the scheduler is shut down.
                try {
                    te.stop();
                } catch (Exception e) {
                }
            }
            scheduler.stop();
        }
        LogService.mainLogger().info("Backup Service stopped.");
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public int getPercents() {
        return percents;
    }

    @Override
    public boolean isBackupInProgress() {
        return backupInProgress;
    }

    /**
     * Rebuilds schedules from scratch: every entry is removed first, so a disabled service or a
     * deleted schedule leaves nothing behind and repeated calls add no duplicates. Synchronized so
     * concurrent changes cannot interleave the clearing and re-adding.
     */
    @Override
    public synchronized void notifyConfigurationChange() {
        scheduler.descheduleAll();
        LogService.backupDebugLogger().debug("All scheduled backups have been descheduled.");

        // isBackupEnabled treats a missing or unparsable flag as false, so nothing is scheduled
        // then.
        if (isBackupEnabled()) {
            for (BackupSchedule scheduledBackup : configuration.getBackupScheduleList().getBackupSchedules().values()) {
                scheduleBackup(scheduledBackup);
            }
            // Reload automatic backup schedules
        }
    }


    /**
     * Synchronized lazy cache keyed by type; each task captures its type and delegates to doBackup
     * with the executor's context.
     */
    private synchronized Task getTask(final BackupType type) {
        Task instance = instances.get(type);
        if (instance == null) {
            instance = new BackupTask() {
                @Override
                public void execute(TaskExecutionContext tec) throws RuntimeException {
                    doBackup(type, tec);
                }
            };
            instances.put(type, instance);
        }
        return instance;
    }

    /**
     * Builds a weekly cron4j pattern "minute hour * * day" from one schedule entry; disabled
     * entries are skipped.
     */
    private void scheduleBackup(BackupSchedule backupSchedule) {

            // Do not schedule backup if disabled
            if (backupSchedule.isEnabled()) {

                // getTime is split as seconds after midnight: 30600 gives hours 8 and minutes 30.
                int hours = backupSchedule.getTime() / 3600;
                int minutes = backupSchedule.getTime() % 3600 / 60;

                // Shift the day ordinal to the cron day-of-week numbering
                int dayOfWeek = (backupSchedule.getDay().ordinal() + 1) % 7;

                // The day is the ordinal plus one, wrapped at 7, so ordinal 0 becomes 1 and
                // ordinal 6 becomes 0, matching cron4j's 0 to 6 range with 0 for Sunday; with the
                // times above and ordinal 2 the pattern is "30 8 * * 3".
                String cronPattern = minutes + " " + hours + " * * " + dayOfWeek;

                // All schedules of one type share the task from getTask.
                scheduler.schedule(cronPattern, getTask(backupSchedule.getType()));
                LogService.backupDebugLogger().debug("{} backup scheduled, cron pattern \"{}\"", backupSchedule.getType(), cronPattern);
            }

    }


    /**
     * Stages run in a fixed order: config, database, files, certificates, license, user pictures;
     * the database stage returns the file IDs that drive the file stage. An exception from any
     * stage lands in the single catch, which marks the run FAILED, discards the .part archive and
     * sends an error notice; backupInProgress is cleared in finally whatever happens.
     */
    @Override
    public void doBackup(BackupType backupType, TaskExecutionContext tec) {

        // Make sure only one backup runs at any time.
        if (backupInProgress) {
	    // A call made while another backup runs returns silently, with no status change and no
	    // notification.
	    return;
	}

        LogService.mainLogger().info("Backup task ({}) started", backupType);

        // Both names share the type prefix and timestamp; building under the .part name keeps a
        // half-written archive from carrying the .zip ending that rotateBackups looks for.
        String zipBaseName = backupType.prefix() + DateHelper.formatISOZulu(new Date());
        final TFile zipFile = new TFile(getBackupPath(), zipBaseName + ".zip");
        final TFile zipPartFile = new TFile(getBackupPath(), zipBaseName + ".part");

        try {
            backupInProgress = true;

            long maxFileId = -1;

            percents = 0;
            startTime = System.currentTimeMillis();

            // With the .part detector registered, mkdirs on this path creates an empty ZIP archive
            // rather than a directory.
            if (!zipPartFile.mkdirs()) {
                throw new IOException(String.format("Failed to create backup file %s", zipPartFile.getAbsolutePath()));
            }

            // Perform 1st stage of backup
            backupConfig(zipPartFile);

            // The IDs are read in the same transaction as the Derby backup, so they match the
            // dumped database.
            List<Long> filesIdList = backupDB(zipPartFile);

            // Sort file ids.
            Collections.sort(filesIdList);

            // With no files, maxFileId stays -1 and the file stage is skipped; a FULL run then
            // records -1, so the next differential starts from ID 0.
            if (!filesIdList.isEmpty()) {
                maxFileId = filesIdList.get(filesIdList.size()-1);

                long minFileId;
                // If the backup is differential then start from last backup file id + 1 (+1 to begin from the file after last backuped file)
                // otherwise start from file id = 1
                if (backupType == BackupType.DIFFERENTIAL) {
                    // Example: if the last full backup stored 500, this run copies only IDs 501
                    // and up.
                    minFileId = getLastBackupFileId() + 1;
                } else {
                    minFileId = 1;
                }

                // maxFileId, the last element of the sorted list, is used only to scale progress.
                backupFiles(minFileId, maxFileId, filesIdList, zipPartFile, tec);
            }

            backupCertificates(zipPartFile);
            backupLicense(zipPartFile);
            backupUserPictures(zipPartFile);

            // Close the stream!
            try {
                // Unmounting writes the archive's pending entries out to the real .part file; sync
                // warnings are ignored, other errors go to the catch.
                TVFS.umount(zipPartFile);
            } catch (FsSyncWarningException ex) {}

            // Rename to proper .zip
            if (!zipPartFile.getFile().renameTo(zipFile)) {
                // getFile gives the plain java.io.File, so the rename moves the finished ZIP as an
                // ordinary file instead of going through TrueZIP.
                throw new IOException(String.format("Failed to rename backup file %s to %s", zipPartFile.getAbsolutePath(), zipFile.getAbsolutePath()));
            }

            percents = 100;
            long endTime = System.currentTimeMillis();

            // A shutdown requested during the run is reported as a failure even though the archive
            // is complete and already renamed to .zip.
            if (shutdownRequest) {
                throw new InterruptedException("Backup interrupted");
            }

            // Only FULL moves the differential baseline; MIRROR and DIFFERENTIAL leave it
            // unchanged.
            if (backupType == BackupType.FULL) {
                setLastBackupFileId(maxFileId);
            }

            // Elapsed time is recorded for FULL and MIRROR runs only.
            if (backupType != BackupType.DIFFERENTIAL) {
                setElapsedTime(startTime, endTime);
            }

            setLastBackupStatus(LastBackupStatus.SUCCESSFUL);

            // Archives are pruned after FULL and DIFFERENTIAL runs, never after a MIRROR run.
            if (backupType != BackupType.MIRROR) {
                rotateBackups();
            }

            LogService.mainLogger().info("Backup task ({}) finished successfully", backupType);

            // A fresh notificator is obtained from the provider for each run.
            BackupNotificator notificator = backupNotificatorProvider.get();
            notificator.sendSuccess(zipFile, startTime, endTime);

        } catch (Exception ex) {

            // Set backup status
            setLastBackupStatus(LastBackupStatus.FAILED);

            // Clean up the unfinished archive, we don't want corrupted backup archives
            try {
                // The archive is unmounted before rm_r so TrueZIP releases it; failures here are
                // only logged so cleanup and notification still go ahead.
                try {
                    TVFS.umount(zipPartFile);
                } catch (FsSyncWarningException ex2) {}
            } catch (Exception e) {
                LogService.mainLogger().warn("Failed to umount backup ZIP file", e);
            }
            // rm_r removes the .part archive with its contents; if it fails the leftover .part
            // stays in the backup directory.
            try {
                zipPartFile.rm_r();
            } catch (IOException e) {
                LogService.mainLogger().warn(String.format("Cleaning action - deleting of unfinished backup file %s failed.", zipPartFile), e);
            }
            LogService.mainLogger().error(String.format("Backup task (%s) failed:", backupType), ex); 

            // Notify about failure
            BackupNotificator notificator = backupNotificatorProvider.get();
            // The error notice names the intended .zip path even though that file was not created.
            notificator.sendError(zipFile, startTime, ex);

        } finally {
            // Cleared on every exit so the next run is not blocked.
            backupInProgress = false;
        }
    }

    /**
     * Dumps the Derby database into a temporary directory, copies that tree into the archive under
     * the data directory's name, and returns the ID of every FileData row. The temporary directory
     * is deleted whether or not the copy succeeds; on failure the transaction is rolled back and
     * the exception rethrown to doBackup.
     */
    private List<Long> backupDB(TFile zip) throws Exception {
        // Create tmp folder for Derby hotBackup
        final File tmpDirFinal;

        File tmpDir = null;
        Session session = null;

        List<Long> filesIdList = Collections.emptyList();

	LogService.backupDebugLogger().debug("Backup database started");

        try {
	    LogService.backupDebugLogger().debug("Creating tempdir");

            // createTempFile reserves a unique name; deleting the file and recreating it as a
            // directory turns that name into an empty working directory for Derby.
            tmpDir = File.createTempFile("dorrinia_workspace", zip.getName());
            if (!tmpDir.delete()) {
                throw new IOException("File.delete() returns false, file=" + tmpDir);
            } else if (!tmpDir.mkdirs()) {
                throw new IOException("File.mkdirs() returns false, file=" + tmpDir);
            }
        } catch (IOException e) {
            throw new IOException("Could not create tmp dir for DB backup: "+e.getMessage());
        }

        // Copied to a final variable for use in the anonymous Work and the finally block; it is
        // non-null here because any failure above has already thrown.
        tmpDirFinal = tmpDir;

        // Source directory of the hotBackup
        final TFile src = new TFile(tmpDirFinal);

        // Create the Hibernate sync work for Derby backup
        Work sqlBackupWork = new Work() {
            // SYSCS_BACKUP_DATABASE is Derby's online backup procedure; it writes a copy of the
            // database into the given directory while the database stays in use.
            @Override
            public void execute(Connection cnctn) throws SQLException {
		LogService.backupDebugLogger().debug("Calling SYSCS_UTIL.SYSCS_BACKUP_DATABASE()");
                String sqlstmt = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";
                CallableStatement cs = cnctn.prepareCall(sqlstmt);
                cs.setString(1, tmpDirFinal.getPath());
                cs.execute();
                cs.close();
            };
        };

        try {
            // Open hibernate session
            session = database.getFreshSession();
            // The ID query, the Derby backup and the index flush all run in this one transaction,
            // committed before the copy into the archive.
            Transaction tx = session.beginTransaction();

            // Get File IDs
            Criteria criteria = session.createCriteria(FileData.class);
            criteria.setProjection(Projections.property("id"));
            filesIdList = criteria.list();

            // Perform Derby hotBackup
            session.doWork(sqlBackupWork);

            // Flush Hibernate Search index
            FullTextSession ftSession = Search.getFullTextSession(session);
            // Writes pending Hibernate Search index work for this session before the commit.
            ftSession.flushToIndexes();

            // Close Hibernate transaction
            tx.commit();

            // cp_rp copies the temporary tree recursively, keeping file attributes, to an entry
            // named after the data directory.
            final TFile dst = new TFile(zip, configuration.getDataDirectory().getName());

            try {
                src.cp_rp(dst);
            } catch (IOException ex) {
                throw new IOException("Couldn't backup database.",ex);
            }


        } catch (Exception e) {
            // Rollback errors are only logged, so the original exception is the one rethrown.
            if(session != null) {
                try {
                    session.getTransaction().rollback();
                } catch (Exception ex) {
                    LogService.mainLogger().error("Backup database transaction rollback failed", ex);
                }
            }
            throw e;
        } finally {
            // Delete the tmp derby backup
            try {
		LogService.backupDebugLogger().debug("Removing tempdir");
                // Runs on success and failure alike; a deletion error is logged and never replaces
                // the method's result or exception.
                FileUtils.deleteDirectory(tmpDirFinal);
            } catch (Exception ex) {
                LogService.mainLogger().error(String.format("Cannot delete backup tmp folder %s", tmpDirFinal), ex);
            }
        }
	LogService.backupDebugLogger().debug("Backup database finished");
        return filesIdList;
    }

    /**
     * Copies the certificate directory recursively into the archive under its own directory name.
     */
    private void backupCertificates(TFile zip) throws IOException {
	LogService.backupDebugLogger().debug("Backup certificates started");

        // Made by CertificatesHandler at its first use: a server that has never had a certificate backs up an empty one.
        configuration.getCertDirectory().mkdirs();
        final TFile src = new TFile(configuration.getCertDirectory());
        final TFile dst = new TFile(zip, configuration.getCertDirectory().getName());

        try {
            src.cp_rp(dst);
        } catch (IOException ex) {
            throw new IOException("Couldn't backup SSL certificates.",ex);
        }

	LogService.backupDebugLogger().debug("Backup certificates finished");
    }

    /**
     * Copies every top-level entry of the user-pictures folder except "cache" into "<data dir
     * name>/user-pictures/" in the archive; a missing folder is not an error.
     */
    private void backupUserPictures(TFile zip) throws IOException {
	LogService.backupDebugLogger().debug("Backup user pictures started");
        final File userPicturesDir = new File(configuration.getDataDirectory(),"user-pictures");

        if(userPicturesDir.exists()) {
            // Only the top-level entry named "cache" is left out; deeper entries with that name
            // are copied with their parent.
            File[] listFiles = userPicturesDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if("cache".equals(name)) {
                        return false;
                    }
                    return true;
                }
            });

            String dstDirName = configuration.getDataDirectory().getName()+"/"+"user-pictures";

	    for(File f: listFiles) {
		TFile src = new TFile(f);
		try {
		    final TFile dst = new TFile(zip, dstDirName+"/"+f.getName());
		    src.cp_rp(dst);
		} catch (IOException ex) {
		    throw new IOException("Couldn't backup user pictures.", ex);
		}
	    }
	} else {
	    LogService.backupDebugLogger().debug("The picture folder doesn't exist.");
	}
	LogService.backupDebugLogger().debug("Backup user pictures finished");
    }

    /**
     * The license key is optional: when it is absent nothing is added and no error is raised.
     */
    private void backupLicense(TFile zip) throws IOException {
	LogService.backupDebugLogger().debug("Backup license started");
        final TFile src = new TFile(configuration.getLicenseDirectory(), "license.key");

        if (src.exists()) {
            final TFile dst = new TFile(zip, configuration.getLicenseDirectory().getName()+"/"+"license.key");
            try {
                src.cp_p(dst);
            } catch (IOException ex) {
                throw new IOException("Couldn't backup license file.",ex);
            }
	}
	LogService.backupDebugLogger().debug("Backup license finished");
    }

    /**
     * Runs the type's task at once through the scheduler, regardless of the Enabled flag or any
     * schedule; doBackup still refuses to overlap a running backup.
     */
    @Override
    public void start(final BackupType backupType) {
        scheduler.launch(getTask(backupType));
    }


    /**
     * Returns configuration table with default values
     * @param configuration currently used configuration
     * @return default configuration table
     */
    static public Properties getDefaultConfiguration(Configuration configuration) {
        // LastBackupFileID and ElapsedTime are not set here; getLastBackupFileId yields 0 when its
        // value cannot be read or parsed. The status is stored through toString, which is the
        // constant name.
        Properties backupProperties = new Properties();
        backupProperties.setProperty(CNF_ENABLED, "false");                                      // Enabled
        backupProperties.setProperty(CNF_BACKUP_PATH, new File(configuration.getHomeDirectory(), "backup").getAbsolutePath());// Backup Path
        backupProperties.setProperty(CNF_LAST_BACKUP_STATUS, LastBackupStatus.NONE.toString());// Initial last backup status
        backupProperties.setProperty(CNF_ROTATION_LIMIT, "7");                                   // Default rotation limit is 7
        backupProperties.setProperty(CNF_NETWORK_DISK_USERNAME, "");                             // Empty user name
        backupProperties.setProperty(CNF_NETWORK_DISK_PASSWORD, PasswordScrambler.scramblePassword("")); // Empty, scrambled password
        backupProperties.setProperty(CNF_NOTIFICATION_EMAIL_ADDRESS, "");                          // No specified email address

        return backupProperties;
    }

    /**
     * Copies stored files with ID at least minId from "files/<id mod 100>/<id>" under the data
     * directory to the same relative path in the archive; ID 1234, for instance, lives in
     * "files/34/1234". Missing files are logged and skipped, while a copy error aborts the backup.
     * Progress is the ID's position in the range: with minId 1 and maxId 200, ID 50 gives
     * (50-1+1)/(200-1+1)*100 = 25 percent.
     */
    private void backupFiles(long minId, long maxId, List<Long> filesIdList, TFile zip, TaskExecutionContext tec) throws IOException {

        LogService.backupDebugLogger().debug("Backup files started");

        final File filesDir = new File(configuration.getDataDirectory(), "files");

        // The list arrives sorted ascending, so progress only rises and the last ID gives 100.
        for (long fileId: filesIdList) {
            if (fileId < minId) {
                continue;
            }

            // A stop request from the executor ends the file loop early; doBackup then carries on
            // with the remaining stages.
            if (tec.isStopped()) {
                break;
            }

            TFile src = new TFile(filesDir, (fileId%100)+File.separator+fileId);

            if (src.exists()) {
                String dstPath =  configuration.getDataDirectory().getName()+"/"+"files"+"/"+fileId%100+"/"+fileId;
                final TFile dst = new TFile(zip, dstPath);

                try {
                    src.cp_p(dst);
                } catch (IOException ex) {
                    throw new IOException(String.format("Error adding file %s to archive %s.", src.toString(), dst.toString()), ex);
                }
            } else {
                LogService.mainLogger().warn(String.format("Couldn't backup file %s, the file is missing.", src.getPath()));
            }

            // Update percents
            percents = (int)((float)(fileId-minId+1) / (float)(maxId-minId+1) * 100.0);
        }
    LogService.backupDebugLogger().debug("Backup files finished");
    }

    /**
     * Copies the configuration file into the archive root under its own name.
     */
    private void backupConfig(TFile zip) throws IOException {
	LogService.backupDebugLogger().debug("Backup config started");

        TFile src;
        src = new TFile(configuration.getConfigFile());
        final TFile dst = new TFile(zip, configuration.getConfigFile().getName());

        try {
            src.cp_p(dst);
        } catch (IOException ex) {
            throw new IOException("Couldn't backup config file.",ex);
        }

	LogService.backupDebugLogger().debug("Backup config finished");
    }

    /**
     * Makes two passes over the backup directory. First, among differential archives whose
     * modification time is later than the latest full archive's, all but the one with the greatest
     * name are deleted. Then, if more full archives exist than the rotation limit, every full or
     * differential archive older than the oldest full archive to keep is deleted. Failed deletions
     * are logged and skipped.
     */
    private void rotateBackups() {

        File backupDir = new File(getBackupPath());
        // listFiles returns null when the directory cannot be listed, which skips rotation
        // entirely.
        File[] fullBackups = backupDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if( name.startsWith(BackupType.FULL.prefix()) && FilenameUtils.getExtension(name).equals("zip")) {
                    return true;
                }
                return false;
            }
        });

        //delete unused differential backups
        if (fullBackups != null) {
            // Reverse path-name order; since each name is the FULL prefix plus the run's timestamp
            // text, index 0 holds the greatest timestamp text.
            Arrays.sort(fullBackups, Collections.reverseOrder());
            if (fullBackups.length > 0) {
                final File lastFullBackup = fullBackups[0];
                File[] diffBackups = backupDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String filename = pathname.getName();
                        // "Newer" here is judged by modification time, not by name.
                        if (filename.startsWith(BackupType.DIFFERENTIAL.prefix()) && filename.endsWith(".zip") && pathname.lastModified() > lastFullBackup.lastModified()) {
                            return true;
                        }
                        return false;
                    }
                });

                if (diffBackups != null) {
                    // Keep only the newest differential backup
                    Arrays.sort(diffBackups);
                    // The loop stops before the last element, keeping the one with the greatest
                    // name; with three matches, two are deleted.
                    for (int i = 0; i < diffBackups.length - 1; i++) {
                        if (!diffBackups[i].delete()) {
                            LogService.mainLogger().error(String.format("Couldn't delete backup file %s", diffBackups[i]));
                        }
                    }
                }
            }

            int rotationLimit = getRotationLimit();
            // 0 becomes 1 and a negative limit becomes its absolute value, so -3 keeps 3; an
            // unreadable limit arrives as Integer.MAX_VALUE, so nothing is pruned.
            rotationLimit = (rotationLimit == 0) ? 1 : Math.abs(rotationLimit);

            // Example: with limit 7 and 9 full archives, index 6, the seventh in the sorted order,
            // is the cutoff; full and differential archives modified before it are deleted,
            // including the other two full ones.
            if (fullBackups.length > rotationLimit) {
                //Get last full backup to keep
                final File lastFullBackupToKeep = fullBackups[rotationLimit-1];

                // The comparison is strictly older, so the cutoff archive and anything modified at
                // the same time or later survive.
                File[] backupsToDelete = backupDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String filename = pathname.getName();
                        if ((filename.startsWith(BackupType.FULL.prefix()) || filename.startsWith(BackupType.DIFFERENTIAL.prefix()))
                                && filename.endsWith("zip") && pathname.lastModified() < lastFullBackupToKeep.lastModified()) {
                            return true;
                        }
                        return false;
                    }
                });

                if (backupsToDelete != null) {
                    for (File file: backupsToDelete) {
                        if (!file.delete()) {
                            LogService.mainLogger().error(String.format("Couldn't delete backup file %s", file));
                        }
                    }
                }
            }
        }
    }

    /**
     * Used both to name new archives and to locate archives for rotation.
     */
    private String getBackupPath() {
        return configuration.getProperty(CNF_BACKUP_TABLE, CNF_BACKUP_PATH);
    }

    private void setLastBackupStatus(LastBackupStatus lastBackupStatus) {
        configuration.setProperty(CNF_BACKUP_TABLE, CNF_LAST_BACKUP_STATUS, lastBackupStatus.toString());
    }

    /**
     * Stored in milliseconds as the difference of the two timestamps.
     */
    private void setElapsedTime(long startTime, long endTime) {
        configuration.setProperty(CNF_BACKUP_TABLE, CNF_ELAPSED_TIME, Long.toString(endTime-startTime));
    }

    private void setLastBackupFileId(long id) {
        configuration.setProperty(CNF_BACKUP_TABLE, CNF_LAST_BACKUP_FILE_ID, id+"");
    }

    /**
     * Any failure reading or parsing the flag counts as disabled; parseBoolean gives true only for
     * "true", ignoring case.
     */
    private boolean isBackupEnabled() {
        boolean isEnabled;
        try {
            isEnabled = Boolean.parseBoolean(configuration.getProperty(CNF_BACKUP_TABLE, CNF_ENABLED));
        } catch (Exception e) {
            isEnabled = false;
        }

        return isEnabled;
    }

    /**
     * Failures give 0, so a differential run without a recorded baseline copies from ID 1.
     */
    private long getLastBackupFileId() {
        long id;
        try {
            id = Long.parseLong(configuration.getProperty(CNF_BACKUP_TABLE, CNF_LAST_BACKUP_FILE_ID));
        } catch (Exception e) {
            id = 0;
        }

        return id;
    }

    /**
     * Failures give Integer.MAX_VALUE, which rotateBackups never exceeds, so no full archives are
     * pruned.
     */
    private int getRotationLimit() {
        int result;
        try {
            result = Integer.parseInt(configuration.getProperty(CNF_BACKUP_TABLE, CNF_ROTATION_LIMIT));
        } catch (Exception e) {
            result = Integer.MAX_VALUE;
        }

        return result;
    }
}
