/*
 * Prepares and sends an alert e-mail when an uploaded file fails the antivirus check. The
 * constructor, called through AntivirNotificatorFactory with the file details and the check
 * failure, reads the Antivir settings. When SendAlert is true it builds the recipient, a
 * translated subject and an HTML body right away, and sendNotificationEmail later passes them to
 * the inherited Notificator send method. When SendAlert is false nothing is built and sending does
 * nothing.
 */
package com.dorrinia.workspace.antivir;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.antivir.avmodule.CCheckResult;
import com.dorrinia.workspace.antivir.exception.AntivirCheckFailedException;
import com.dorrinia.workspace.mail.MailService;
import com.dorrinia.workspace.mail.Notificator;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

public class AntivirNotificator extends Notificator
{
	private boolean sendAlert;
	private String recipient;
	private String subject;
	private String message;
	
    /**
     * Assisted parameters come from the factory call and the rest from injection; translator, used
     * below, is not declared here and comes from Notificator.
     */
    @Inject
    public AntivirNotificator(@Assisted File file, @Assisted String filename, @Assisted User currentUser, @Assisted AntivirCheckFailedException ae, MailService mailService, Configuration configuration)
	{
		super(mailService, configuration);
		
        sendAlert = Boolean.parseBoolean(configuration.getProperty("Antivir", "SendAlert", "false"));
        
        if (sendAlert)
		{
			recipient = configuration.getProperty("Antivir", "SendAlertEmail", "");
		
            // A found virus gets its own subject; any other result code is reported as a check
            // that could not be performed.
            if (ae.getResultCode() == CCheckResult.AvResult.AvVirusFound)
            {
                subject = translator.ENGINE_TRANSLATE("Virus was found in an uploaded file", "antivirusEmail");
            }
            else
            {
                subject = translator.ENGINE_TRANSLATE("Antivirus check of an uploaded file could not be performed", "antivirusEmail");
            }

            StringBuilder sb = new StringBuilder();
            // The subject is repeated as the first body line. Values from the upload are
            // HTML-escaped because the lines are joined with <br /> tags.
            sb.append(subject).append("<br />\n");
            sb.append(translator.ENGINE_TRANSLATE("File name: %1", "antivirusEmail", null, StringEscapeUtils.escapeHtml(filename))).append("<br />\n");
            sb.append(translator.ENGINE_TRANSLATE("Uploaded by user: %1", "antivirusEmail", null, StringEscapeUtils.escapeHtml(currentUser.getFullName() + "("+currentUser.getUserName()+")"))).append("<br />\n");
            // Time and size are taken when the notificator is constructed, not when the mail is
            // sent.
            sb.append(translator.ENGINE_TRANSLATE("Time: %1", "antivirusEmail", null, new Date())).append("<br />\n");
            sb.append(translator.ENGINE_TRANSLATE("Size: %1 bytes", "antivirusEmail", null, file.length())).append("<br />\n");
            sb.append(translator.ENGINE_TRANSLATE("Check result: %1", "antivirusEmail", null, StringEscapeUtils.escapeHtml(String.format("%s %s", ae.getResultCode(), ae.getMessage())))).append("<br />\n");
            message = sb.toString();
        }
	}
    
	public void sendNotificationEmail()
	{
		if (sendAlert)
		{
			sendNotificationEmail(recipient, subject, message);
		}
	}
}
