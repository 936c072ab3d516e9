/*
 * Sends mails either on the caller's thread or on a pool of three background threads, applying the
 * default or per-call SMTP options before each send. Builders from newMessage call back into send
 * or sendAsync.
 */
package com.dorrinia.workspace.mail;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.OSInfo;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.logs.LogService;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;

@Singleton
public class MailService implements Service {

	private final ExecutorService es;
	private final MailOptions options;

	@Inject
	public MailService(MailOptions options) {
		this.options = options;
		// One pool per singleton, released only by shutdown; shutdownNow interrupts running sends
		// and drops queued ones.
		this.es = Executors.newFixedThreadPool(3);
		LogService.mainLogger().info("Mail service started.");
	}

	@Override
	public void init() {
		// nothing
	}

	@Override
	@PreDestroy
	public void shutdown() {
		es.shutdownNow();
		LogService.mainLogger().info("Mail service stopped.");
	}

	public MailBuilder newMessage(String recipient) {
		return new MailBuilder(this, recipient);
	}

	public void send(Email email) throws EmailException {
		send(email, null);
	}

	public void send(Email email, MailOptions mailOptions) throws EmailException {
		// use default options if not provided
		if (mailOptions == null) {
			mailOptions = options;
		}

		// setup common-mail from mail configuration
		mailOptions.applyTo(email);

		// set local settings - FQDN for reverse lookup
		email.getMailSession().getProperties().setProperty("mail.smtp.localhost", OSInfo.getHostName());

		// do the sending
		LogService.mailDebugLogger().debug("Sending email \"{}\" to {}", email.getSubject(), Arrays.deepToString(email.getToAddresses().toArray()));
		// getMailSession builds the session from the settings applyTo has just set, so the two
		// calls must stay in this order.
		email.send();
	}

	public void sendAsync(final Email email, final MailStatusHandler handler) {
		es.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Async sends always use the default options; onSuccess runs only after send
					// returns, and only an EmailException reaches onFailure.
					send(email);
					handler.onSuccess();
				} catch (EmailException ex) {
					handler.onFailure(ex);
				}
			}
		});
	}

}
