package com.dorrinia.workspace.mail;

import com.google.inject.Inject;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.DateHelper;
import com.dorrinia.workspace.OSInfo;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.Translator;
import com.dorrinia.workspace.translations.TranslatorFactory;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.util.Locale;

/**
 * Abstract class providing easier sending of informative HTML emails.
 */
public abstract class Notificator {

	/**
	 * One shared instance, since the handler only logs.
	 */
	private static final MailStatusHandler DEFAULT_HANDLER = new MailStatusHandler();

	protected final MailService mailService;
	protected final Configuration configuration;
	protected final Translator translator;
	private Locale locale;
	private ProductVersionInfo productVersionInfo;

	@Inject
	public void setVersionInfo(ProductVersionInfo productVersionInfo) {
		this.productVersionInfo = productVersionInfo;
	}

	/**
	 * Locale and translator are fixed at construction, so a later change of NotificationLanguage
	 * needs a new instance.
	 */
	protected Notificator(MailService mailService, Configuration configuration) {
		this.mailService = mailService;
		this.configuration = configuration;
		this.locale = new Locale(configuration.getProperty("Properties", "NotificationLanguage"));
		this.translator = TranslatorFactory.get(locale);
	}

	protected void sendNotificationEmail(String to, String subject, String body) {
		try {
			// HTML only, with no text part. Only build errors are caught here. Send failures reach
			// just the handler's log.
			mailService.newMessage(to).withSubject(subject).withHtml(formatInfoHtml(body)).sendAsync(DEFAULT_HANDLER);
		} catch (WorkspaceServerException ex) {
			LogService.mailDebugLogger().error("Could not create email", ex);
		}
	}

	/**
	 * Formats the text part of the informative email - adds a header with product name and hostname. The text is html, the content is not modified here.
	 *
	 * @param body the main informative text of the mail, will be placed after the header
	 * @return html
	 */
	private String formatInfoHtml(String body) {
		// %1 is the product name and %2 is this machine's host name.
		String header = translator.ENGINE_TRANSLATE("This is an informative message sent by %1 at %2.", "Email", null, getProductName(), OSInfo.getHostName());
		StringBuilder b = new StringBuilder(header);
		b.append("<br /><br />");
		b.append(body);
		b.append("<br />");
		return b.toString();
	}

	/**
	 * @return the name of the product, will be displayed in the header of informative notifications.
	 */
	protected String getProductName() {
		// productVersionInfo comes through setter injection, so it is null until setVersionInfo
		// has run.
		return productVersionInfo.getProductName();
	}

	/**
	 * Formats the timestamp of the event using the configured notification language.
	 *
	 * @param time the timestamp
	 * @return the formatted time
	 */
	protected String formatTime(long time) {
		return DateHelper.formatTime(time, locale);
	}
}
