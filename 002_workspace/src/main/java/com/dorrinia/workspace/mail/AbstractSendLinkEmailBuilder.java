/*
 * Builds the mail that shares a page link from the current user. The subject is the page name and
 * the sender is the user. The HTML and plain-text bodies are filled from two classpath templates,
 * and a user picture and a quote image are attached. Subclasses pass the template paths and add
 * their own images after calling createMailBuilder here. The page URL and host name are read from
 * the request held in the injected RequestContext, so the setters must have run and a request must
 * be active.
 */
package com.dorrinia.workspace.mail;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.app.ClientType;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.mail.templates.TemplateSubstitutor;
import com.dorrinia.workspace.utils.ContentTypes;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.activation.DataSource;
import javax.activation.URLDataSource;
import javax.inject.Inject;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractSendLinkEmailBuilder implements SendLinkEmailBuilder {

	/**
	 * Placeholder names filled into the templates; the HTML body gets all five, the text body all
	 * but the host name.
	 */
	public static final String PLACEHOLDER_MESSAGE = "message";
	public static final String PLACEHOLDER_USER_FULLNAME = "userFullName";
	public static final String PLACEHOLDER_PAGENAME = "pageName";
	public static final String PLACEHOLDER_PAGE_URL = "pageUrl";
	public static final String PLACEHOLDER_HOST_NAME = "hostName";

	private final TemplateSubstitutor htmlTemplateSubstitutor;
	private final TemplateSubstitutor txtTemplateSubstitutor;
	private MailService mailService;
	private UserPictures userPictures;
	private RequestContext context;

	public AbstractSendLinkEmailBuilder(String htmlTemplateLocation, String txtTemplateLocation) {
		htmlTemplateSubstitutor = new TemplateSubstitutor(htmlTemplateLocation);
		txtTemplateSubstitutor = new TemplateSubstitutor(txtTemplateLocation);
	}

	@Inject
	public void setMailService(MailService mailService) {
		this.mailService = mailService;
	}

	@Inject
	public void setUserPictures(UserPictures userPictures) {
		this.userPictures = userPictures;
	}

	@Inject
	public void setContext(RequestContext context) {
		this.context = context;
	}

	@Override
	public MailBuilder createMailBuilder(String recipients, String message, Item page, User currentUser) throws WorkspaceServerException {
		MailBuilder mailBuilder = mailService.newMessage(recipients)
				.withSubject(page.getName())
				.withSender(currentUser.getEmailAddress(), currentUser.getFullName());
		page.getExternalSharing().getShareKey();
		String htmlMsg = htmlTemplateSubstitutor.setPlaceholderValue(PLACEHOLDER_MESSAGE, message).setPlaceholderValue(PLACEHOLDER_USER_FULLNAME, currentUser.getFullName()).setPlaceholderValue(PLACEHOLDER_PAGENAME, page.getName()).setPlaceholderValue(PLACEHOLDER_PAGE_URL, getExternalUrl(page)).setPlaceholderValue(PLACEHOLDER_HOST_NAME, getHostName()).build();
		mailBuilder.withHtml(htmlMsg);

		String txtMsg = txtTemplateSubstitutor.setPlaceholderValue(PLACEHOLDER_MESSAGE, message).setPlaceholderValue(PLACEHOLDER_USER_FULLNAME, currentUser.getFullName()).setPlaceholderValue(PLACEHOLDER_PAGENAME, page.getName()).setPlaceholderValue(PLACEHOLDER_PAGE_URL, getExternalUrl(page)).build();
		mailBuilder.withText(txtMsg);
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		DataSource userPictureSource;
		// A stored thumbnail is attached as PNG bytes; without one, the bundled default image is
		// used, and both go under the name "user.png".
		byte[] userThumbnailAsBytes = userPictures.getUserThumbnailAsBytes(currentUser.getId());
		if (userThumbnailAsBytes != null) {
			userPictureSource = new ByteArrayDataSource(userThumbnailAsBytes, ContentTypes.getTypeByExtension("png"));
		} else {
			URL userPhotoUrl = classLoader.getResource("com/dorrinia/workspace/mail/templates/user.png");
			userPictureSource = new URLDataSource(userPhotoUrl);
		}
		// MailBuilder keys attachments by file name and embeds each with that name as its content
		// ID, so a later attachment with the same name would replace this one.
		mailBuilder.withAttachment(userPictureSource, "user.png");
		URL quoteUrl = classLoader.getResource("com/dorrinia/workspace/mail/templates/quote.png");
		mailBuilder.withAttachment(new URLDataSource(quoteUrl), "quote.png");
		return mailBuilder;
	}

	/**
	 * Resolves the app path plus the page's share key against the current request URL, so a
	 * relative app path keeps the request's scheme and host. On a malformed URL it logs and
	 * returns null, and that null becomes the template's page URL.
	 */
	protected String getExternalUrl(Item page) {
		try {
			String appURI = ApplicationType.EXTERNAL.getAppURI(ClientType.PC);
			URI requestURI = new URI(context.getRequest().getRequestURL().toString());
			URI pageURI = requestURI.resolve(String.format("%s%s", appURI, page.getExternalSharing().getShareKey()));
			return pageURI.toASCIIString();
		} catch (URISyntaxException e) {
			LogService.errorLogger().error("Page URI error", e);
			return null;
		}
	}

	/**
	 * The port is appended only when it is neither 80 nor 443: server "example" on 8080 gives
	 * "example:8080", while on 443 it gives just "example".
	 */
	protected String getHostName() {
		HttpServletRequest request = context.getRequest();
		String hostName = request.getServerName();
		if ((request.getServerPort() != 80) && (request.getServerPort() != 443)) {
			hostName += ":" + request.getServerPort();
		}
		return hostName;
	}

}
