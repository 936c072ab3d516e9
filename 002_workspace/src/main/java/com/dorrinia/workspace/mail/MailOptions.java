package com.dorrinia.workspace.mail;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import java.util.Properties;

import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;

/**
 * Encapsulates mail options to be applied to a new e-mail created by the mail builder.
 * For example, it is possible to tweak the server settings per e-mail to send it with a custom connection
 * using the {@link MailBuilder#send(MailOptions)} method.
 *
 */
public abstract class MailOptions {

	/**
	 * Both timeouts are in seconds. setServer multiplies them by 1000 for commons-email, so 30
	 * becomes 30000 ms.
	 */
	private static final int CONNECTION_TIMEOUT = 30; // seconds
	private static final int RESPONSE_TIMEOUT = 30; // seconds

	/**
	 * Override this method to apply your settings to an {@link Email} object
	 */
	public abstract void applyTo(Email email) throws EmailException;

	/**
	 * Set the server to use
	 *
	 * @param host
	 * @param port
	 */
	protected void setServer(Email email, String host, Integer port) {
		// set port to default if empty or zero
		if (port == null || port == 0) {
			// A null or zero port becomes 25. The same value is also used as the SSL port.
			port = 25;
		}

		// set all necessary e-mail settings
		email.setHostName(host);
		email.setSmtpPort(port);
		email.setSslSmtpPort(port.toString());
		email.setSocketConnectionTimeout(CONNECTION_TIMEOUT * 1000);
		email.setSocketTimeout(RESPONSE_TIMEOUT * 1000);
	}

	/**
	 * Set SMTP authentication information.
	 *
	 * @param username the username or null if no authentication is needed
	 * @param password the password
	 */
	protected void setAuthentication(Email email, String username, String password) {
		if (username != null) {
			email.setAuthentication(username, password);
		} else {
			// Clears any authenticator so that no credentials from an earlier configuration are
			// sent.
			email.setAuthenticator(null);
		}
	}

	/**
	 * Enables STARTTLS on the SMTP connection.
	 */
	protected void useSTARTTLS(Email email) throws EmailException {
		Properties p = email.getMailSession().getProperties();
		p.setProperty("mail.smtp.starttls.enable", "true");

	}

	/**
	 * Sets the sender of the e-mail (the "from" header).
	 *
	 * @param fromAddr the address
	 * @param fromName the name of the sender
	 * @throws EmailException if the address is invalid
	 */
	protected void setSender(Email email, String fromAddr, String fromName) throws EmailException {
		// An existing From address moves to Reply-To. The new display name becomes "personal via
		// fromName", e.g. "Ann via Workspace", but only when both names are non-empty.
		InternetAddress fromAddress = email.getFromAddress();

		if (fromAddress != null) {
			String personal = fromAddress.getPersonal();
			email.addReplyTo(fromAddress.getAddress(), personal, Charsets.UTF_8.toString());

			// update the fromName to include original from display name
			if (!Strings.isNullOrEmpty(personal) && !Strings.isNullOrEmpty(fromName)) {
				fromName = personal + " via " + fromName;
			}
		}

		email.setFrom(fromAddr, fromName, Charsets.UTF_8.toString());
	}

}
