/*
 * On-premise variant of the send-link mail. It uses the on-premise templates and adds one
 * workspace logo as an extra inline attachment.
 */
package com.dorrinia.workspace.mail;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;

import java.net.URL;

import javax.activation.URLDataSource;
import javax.inject.Singleton;

@Singleton
public class OnPremiseSendLinkEmailBuilder extends AbstractSendLinkEmailBuilder {

	public OnPremiseSendLinkEmailBuilder() {
		super("com/dorrinia/workspace/mail/templates/onpremise/sendLinkWkspc.html", "com/dorrinia/workspace/mail/templates/onpremise/sendLinkWkspc.txt");
	}

	@Override
	public MailBuilder createMailBuilder(String recipients, String message, Item page, User currentUser) throws WorkspaceServerException {
		// The logo is added after the base call, which creates the builder and attaches user.png
		// and quote.png.
		MailBuilder mailBuilder = super.createMailBuilder(recipients, message, page, currentUser);
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		URL logoWorkspaceUrl = classLoader.getResource("com/dorrinia/workspace/mail/templates/onpremise/logoWorkspace.png");
		mailBuilder.withAttachment(new URLDataSource(logoWorkspaceUrl), "logoWorkspace.png");
		return mailBuilder;
	}

}
