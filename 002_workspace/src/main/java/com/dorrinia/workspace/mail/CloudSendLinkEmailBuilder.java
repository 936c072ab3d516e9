/*
 * Cloud variant of the send-link mail. It uses the cloud templates and, after the base builder has
 * set the bodies, user picture and quote image, embeds two logo images loaded from the classpath.
 */
package com.dorrinia.workspace.mail;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;

import java.net.URL;

import javax.activation.URLDataSource;
import javax.inject.Singleton;

@Singleton
public class CloudSendLinkEmailBuilder extends AbstractSendLinkEmailBuilder {

	public CloudSendLinkEmailBuilder() {
		super("com/dorrinia/workspace/mail/templates/cloud/sendLink.html", "com/dorrinia/workspace/mail/templates/cloud/sendLink.txt");
	}

	@Override
	public MailBuilder createMailBuilder(String recipients, String message, Item page, User currentUser) throws WorkspaceServerException {
		// The base call must come first because it creates the builder; the logos then get
		// distinct names so they replace none of the base attachments.
		MailBuilder mailBuilder = super.createMailBuilder(recipients, message, page, currentUser);
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		URL logoDorriniaUrl = classLoader.getResource("com/dorrinia/workspace/mail/templates/cloud/logoDorrinia.png");
		URL logoSampageUrl = classLoader.getResource("com/dorrinia/workspace/mail/templates/cloud/logoSamepage.png");
		mailBuilder.withAttachment(new URLDataSource(logoDorriniaUrl), "logoDorrinia.png");
		mailBuilder.withAttachment(new URLDataSource(logoSampageUrl), "logoSamepage.png");
		return mailBuilder;
	}

}
