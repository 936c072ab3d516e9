package com.dorrinia.workspace.mail;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataSource;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;

/**
 * Builds new e-mails based on provided input.
 *
 */
public class MailBuilder {

	private final MailService service;

	private final String recipient;

	private String fromAddr;
	private String fromName;
	private String subject;
	private String textMsg;
	private String htmlMsg;
	private boolean isBulk;
	/**
	 * Keyed by file name, so a second attachment with the same name replaces the first. Iteration
	 * order is not insertion order.
	 */
	Map<String, DataSource> attachments = new HashMap<String, DataSource>();

	/**
	 * The recipient string may hold several comma-separated addresses. They are parsed only in
	 * createEmail.
	 */
	@Inject
	MailBuilder(MailService service, @Assisted String recipient) {
		this.service = service;
		this.recipient = recipient;
	}

	/**
	 * Sets the from address of the email. This is optional.
	 *
	 * @param fromName the sender name
	 * @param fromAddr the sender address
	 * @return the mail builder
	 */
	public MailBuilder withSender(String fromAddr, String fromName) {
		this.fromAddr = fromAddr;
		this.fromName = fromName;
		return this;
	}

	/**
	 * Sets the subject of the new e-mail message.
	 *
	 * @param subject the subject to use
	 * @return the mail builder
	 */
	public MailBuilder withSubject(String subject) {
		this.subject = subject;
		return this;
	}

	/**
	 * Sets the plain-text content of the new message.
	 *
	 * @param textMsg the contents
	 * @return the mail builder
	 */
	public MailBuilder withText(String textMsg) {
		this.textMsg = textMsg;
		return this;
	}

	public MailBuilder withHtml(String htmlMsg) {
		this.htmlMsg = htmlMsg;
		return this;
	}

	public MailBuilder asBulk() {
		this.isBulk = true;
		return this;
	}

	/**
	 * Sends the email using default mail options.
	 *
	 * @throws WorkspaceServerException
	 * @throws EmailException
	 */
	public void send() throws WorkspaceServerException, EmailException {
		send(null);
	}

	/**
	 * Sends the email using given mail options, or default options if null.
	 *
	 * @throws WorkspaceServerException
	 * @throws EmailException
	 */
	public void send(MailOptions opts) throws WorkspaceServerException, EmailException {
		service.send(createEmail(), opts);
	}

	/**
	 * Sends the email asynchronously using default mail options.
	 *
	 * @throws WorkspaceServerException
	 */
	public void sendAsync(MailStatusHandler handler) throws WorkspaceServerException {
		// createEmail runs on the calling thread, so build errors are thrown here. Only the actual
		// sending runs in the pool.
		service.sendAsync(createEmail(), handler);
	}

	public MailBuilder withAttachment(DataSource dataSource, String filename) {
		attachments.put(filename, dataSource);
		return this;
	}

	public Email createEmail() throws WorkspaceServerException {
		try {
			// A SimpleEmail is used only when there is no HTML and no attachment. Any attachment
			// forces an HtmlEmail, even for plain text.
			boolean isTextOnly = Strings.isNullOrEmpty(htmlMsg) && attachments.isEmpty();
			Email email = isTextOnly ? new SimpleEmail() : new HtmlEmail();
			email.setCharset(Charsets.UTF_8.toString());
			email.setSubject(subject);
			email.setTo(parseAdresses(recipient));
			// The sender set here is what MailOptions.setSender later turns into Reply-To and a
			// "name via" display name.
			if (!Strings.isNullOrEmpty(fromAddr)) {
				email.setFrom(fromAddr, fromName, Charsets.UTF_8.toString());
			}

			if (!isTextOnly) {
				HtmlEmail customEmail = (HtmlEmail) email;
				if (htmlMsg != null) {
					customEmail.setHtmlMsg(htmlMsg);
				}
				if (textMsg != null) {
					customEmail.setTextMsg(textMsg);
				}
				for (String filename : attachments.keySet()) {
					// The file name serves as both the attachment name and its content id.
					customEmail.embed(attachments.get(filename), filename, filename);
				}
			} else {
				// Text-only mode depends on textMsg. An empty message makes commons-email throw,
				// and that is wrapped below.
				email.setMsg(textMsg);
			}

			if (isBulk) {
				email.addHeader("Precedence", "bulk");
			}
			return email;
		} catch (EmailException ex) {
			// Callers always see a WorkspaceServerException with INTERNAL_ERROR, never the raw
			// EmailException.
			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "Could not create email", ex);
		}
	}

	/**
	 * Each display name is set again with UTF-8 so non-ASCII names are encoded. Parse errors come
	 * back as EmailException.
	 */
	private static Collection<InternetAddress> parseAdresses(String recipient) throws EmailException {
		InternetAddress adresses[];
		try {
			adresses = InternetAddress.parse(recipient);
			for (InternetAddress address : adresses) {
				try {
					address.setPersonal(address.getPersonal(), Charsets.UTF_8.toString());
				} catch (UnsupportedEncodingException ex) {
					// never happens
				}
			}
		} catch (AddressException ex) {
			throw new EmailException(ex);
		}
		return Arrays.asList(adresses);
	}

}
