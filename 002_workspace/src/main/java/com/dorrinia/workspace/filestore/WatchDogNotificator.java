/*
 * Builds and mails free-disk-space warnings for a soft limit and a hard limit, using the mail
 * service, configuration and translator inherited from Notificator. Both paths format the current
 * free space and the configured limit as readable sizes, translate a subject and message, and send
 * them to the configured notification address when one is set. Only the soft path also logs the
 * message as a warning.
 */
package com.dorrinia.workspace.filestore;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.mail.MailService;
import com.dorrinia.workspace.mail.Notificator;

import org.apache.commons.io.FileUtils;

public class WatchDogNotificator extends Notificator {

    @Inject
    public WatchDogNotificator(MailService mailService, Configuration configuration) {
        super(mailService, configuration);
    }

    /**
     * Returns false when no recipient is configured, so the caller can tell that the warning was
     * only logged.
     */
    public boolean notifyOnSoftLimitReached(FileStoreInfo info) {
        String freeSpace = FileUtils.byteCountToDisplaySize(info.getFreeSpace());
        String limitSize = getFreeSpaceLimitSize("watchdogSoftLimit", FileStoreFreeSpaceWatchDog.WATCH_DOG_SOFT_LIMIT_DEFAULT);
        String subject = translator.ENGINE_TRANSLATE("Storage Space Warning: Soft limit has been reached", "watchdogNotificationEmail");
        String message = translator.ENGINE_TRANSLATE("Soft limit (%1) has been reached. There is less than %2 of free space on the disk. "
                + "Make sure to free some disk space.", "watchdogNotificationEmail", null, limitSize, freeSpace);
        LogService.mainLogger().warn(message);
        return sendNotification(subject, message);
    }

    public void notifyOnHardLimitReached(FileStoreInfo info) {
        String freeSpace = FileUtils.byteCountToDisplaySize(info.getFreeSpace());
        String limitSize = getFreeSpaceLimitSize("watchdogHardLimit", FileStoreFreeSpaceWatchDog.WATCH_DOG_HARD_LIMIT_DEFAULT);
        String subject = translator.ENGINE_TRANSLATE("Storage Space ALERT: Hard limit has been reached", "watchdogNotificationEmail");
        // The limit, free space and product name follow the null argument in the order of the %1,
        // %2 and %3 markers.
        String message = translator.ENGINE_TRANSLATE("Hard limit (%1) has been reached. There is less than %2 of free space on the "
                + "disk. %3 will not permit any further file uploads. You need to free some disk space.", "watchdogNotificationEmail", null,
                limitSize, freeSpace, getProductName());
        sendNotification(subject, message);
    }

    /**
     * True means an email was handed to sendNotificationEmail; a missing or empty
     * notificationEmail property skips sending.
     */
    private boolean sendNotification(String subject, String message) {
        String recipient = getMailRecipient();
        if (!Strings.isNullOrEmpty(recipient)) {
            sendNotificationEmail(recipient, subject, message);
            return true;
        } else {
            return false;
        }
    }

    private String getMailRecipient() {
        return configuration.getProperty("Properties", "notificationEmail");
    }

    /**
     * The property must hold a plain byte count, since Long.parseLong throws NumberFormatException
     * otherwise. The display form rounds down to whole units, so 1536 becomes "1 KB".
     */
    private String getFreeSpaceLimitSize(String name, String defaultValue) {
        String configValue = configuration.getProperty("Properties", name, defaultValue);
        return FileUtils.byteCountToDisplaySize(Long.parseLong(configValue));
    }
}
