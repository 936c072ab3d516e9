/*
 * Sends backup success and failure emails through the inherited Notificator helpers. The recipient
 * is read once, at construction, from the Backup/NotificationEmailAddress setting. A blank or
 * missing address turns both methods into no-ops, and a later change to the setting has no effect
 * on an existing instance.
 */
package com.dorrinia.workspace.backup;

import com.google.inject.Inject;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.mail.MailService;
import com.dorrinia.workspace.mail.Notificator;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class BackupNotificator extends Notificator {
    private String recipient;
    /**
     * Fixed at construction from the recipient; both send methods check it before building any
     * message.
     */
    boolean shouldSend;

    @Inject
    public BackupNotificator(MailService mailService, Configuration configuration) {
        super(mailService, configuration);
        recipient = configuration.getProperty("Backup", "NotificationEmailAddress");
        shouldSend = !StringUtils.isBlank(recipient);
    }

    void sendSuccess(File zipFile, long startTime, long endTime) {
        if (shouldSend) {
            String subject = translator.ENGINE_TRANSLATE("%1 backup completed successfully", "backup", null, getProductName());
            // Arguments fill the placeholders in order; "<br />" is passed as a placeholder value
            // so the HTML email breaks the line at that point.
            String message = translator.ENGINE_TRANSLATE("Backup to file %1 %2 started on %3 and finished successfully on %4.",
                "backup", null, zipFile, "<br />", formatTime(startTime), formatTime(endTime));
            sendNotificationEmail(recipient, subject, message);
        }
    }

    void sendError(File zipFile, long startTime, Exception ex) {
        if (shouldSend) {
            String subject = translator.ENGINE_TRANSLATE("%1 backup failed", "backup", null, getProductName());
            // Two "<br />" arguments fill %2 and %4; %3 and %5 take the start time and the cause
            // chain.
            String message = translator.ENGINE_TRANSLATE("Backup to file %1 %2 started on %3 and failed. %4 Reason: %5",
                "backup", null, zipFile, "<br />", formatTime(startTime), "<br />", getReasonMessage(ex));
            sendNotificationEmail(recipient, subject, message);
        }
    }

    private static String getReasonMessage(Exception ex) {
        // String.valueOf turns a null message into "null"; each cause follows a line break, so
        // "copy failed" caused by "disk full" gives "copy failed<br />disk full".
        StringBuilder message = new StringBuilder(String.valueOf(ex.getMessage()));
        for (Throwable t = ex.getCause(); t != null; t = t.getCause()) {
            message.append("<br />").append(t.getMessage());
        }
        return message.toString();
    }
}
