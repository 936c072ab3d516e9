/*
 * Sends e-mail notifications when a story or a reply is posted on an item's activity. Each public
 * notifyUsers picks recipients through selectNotificationRecipients, which returns users grouped
 * by language. For every language it builds one subject, one HTML body and one plain-text body
 * with that language's translator, then sends the same three to each user in the group. HTML
 * bodies are wrapped by htmlPrologue and htmlEpilogue, and the page link inside them is resolved
 * against the URL of the request returned by the injected RequestContext. Sending is asynchronous,
 * and a failure to create a message is only logged.
 */
package com.dorrinia.workspace.activity;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.ActivityReply;
import com.dorrinia.workspace.ActivityStory;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.app.ClientType;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.mail.MailService;
import com.dorrinia.workspace.mail.MailStatusHandler;
import com.dorrinia.workspace.translations.Translator;
import com.dorrinia.workspace.translations.TranslatorFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONObject;

@Singleton
public class ActivityMailer
{
	private final MailService	mailService;
	/**
	 * Source of the request URL that formatPageLink resolves page links against.
	 */
	private final RequestContext	context;
	/**
	 * Provides the Hibernate session used to find users who favorited the item or one of its
	 * ancestors.
	 */
	private final Database			database;

	@Inject
	public ActivityMailer(MailService mailService, RequestContext context, Database database)
	{
		this.mailService = mailService;
		this.context = context;
		this.database = database;
	}

	/**
	 * Notifies about a new story; the story creator is passed as createdBy, so the creator is
	 * never mailed. Messages are rendered once per language, not once per user.
	 */
	public void notifyUsers(ActivityStory activity)
	{
		User createdBy = activity.getCreatedBy();

		Map<String, Set<User>> usersByLanguage = selectNotificationRecipients(activity, createdBy);

		for (String lang : usersByLanguage.keySet())
		{
			Translator t = TranslatorFactory.get(lang);

			String subject = buildSubject(activity, t);
			String htmlMsg = buildHtmlMsg(activity, t);
			String textMsg = buildTextMsg(activity, t);

			Set<User> recipients = usersByLanguage.get(lang);
			for (User recipient : recipients)
			{
				sendNotification(createdBy, recipient, subject, htmlMsg, textMsg, true);
			}
		}
	}
	
	/**
	 * Notifies about a reply; recipients are selected from the parent story, so favoriters, the
	 * story creator and the story's commenters can be included, while the reply author is passed
	 * as createdBy and excluded.
	 */
	public void notifyUsers(ActivityReply activity)
	{
		User createdBy = activity.getCreatedBy();

		Map<String, Set<User>> usersByLanguage = selectNotificationRecipients(activity.getActivity(), createdBy);

		for (String lang : usersByLanguage.keySet())
		{
			Translator t = TranslatorFactory.get(lang);

			String subject = buildSubject(activity, t);
			String htmlMsg = buildHtmlMsg(activity, t);
			String textMsg = buildTextMsg(activity, t);

			Set<User> recipients = usersByLanguage.get(lang);
			for (User recipient : recipients)
			{
				// false selects the reply wording of the success log line.
				sendNotification(createdBy, recipient, subject, htmlMsg, textMsg, false);
			}
		}
	}	

	/**
	 * Queues one bulk message from sender to recipient; address is final so the asynchronous
	 * success callback can log it. A WorkspaceServerException raised while building or queuing the
	 * message is logged and swallowed, so the loop in notifyUsers goes on with the next recipient.
	 */
	private void sendNotification(User sender, User recipient, String subject, String htmlBody, String textBody, final boolean isStory)
	{
		try
		{
			final String address = recipient.getEmailAddress();
			
			mailService.newMessage(address)
				.withSender(sender.getEmailAddress(), sender.getFullName())
				.withSubject(subject)
				.withHtml(htmlBody)
				.withText(textBody)
				.asBulk()
			.sendAsync(new MailStatusHandler() {
				// Only onSuccess is overridden, so only successful deliveries are logged here.
				@Override
				public void onSuccess()
				{
					LogService.mailDebugLogger().debug(isStory ? "Activity notification was sent to {}" : "Activity comment notification was sent to {}", address);
				}
			});
		}
		catch (WorkspaceServerException ex)
		{
			LogService.mailDebugLogger().error("Couldnot create email", ex);
		}
	}

	/**
	 * The subject uses the plain item name, while the HTML heading embeds a link instead.
	 */
	protected String buildSubject(ActivityStory activity, Translator translator)
	{
		return translator.ENGINE_TRANSLATE("New comment in: %1", "Activity", null, activity.getOwningItem().getName());
	}

	protected String buildHtmlMsg(ActivityStory activity, Translator translator)
	{
		StringBuilder html = new StringBuilder();

		htmlPrologue(html);

		html.append("<div style=\"padding: 6px;\">");
		// The %1 argument is the link HTML from formatPageLink, whose page name is already escaped
		// there.
		html.append(translator.ENGINE_TRANSLATE("New comment in: %1", "Activity", null, formatPageLink(activity.getOwningItem())));
		html.append("</div>");

		html.append("<div style=\"padding: 6px; background-color: white;\">");
		html.append("<div>");
		html.append(formatUserName(activity.getCreatedBy()));
		html.append(": ");
		// Text is escaped before htmlLines inserts <br /> tags, so the tags stay markup while any
		// markup the user typed shows as text.
		html.append(htmlLines(escapeHtml(activity.getText())));
		html.append("</div>");

		// The time is formatted in the translator's locale, so everyone in one language group gets
		// the same date format.
		formatCreateTime(html, activity.getCreatedTime(), true, translator.getLocale());
		html.append("</div>");

		htmlEpilogue(html);

		return html.toString();
	}

	protected String buildTextMsg(ActivityStory activity, Translator translator)
	{
		StringBuilder text = new StringBuilder();

		text.append(translator.ENGINE_TRANSLATE("New comment in: %1", "Activity", null, activity.getOwningItem().getName()));

		// CRLF pairs separate the heading, the message and the timestamp in the plain-text body.
		text.append("\r\n\r\n");

		text.append(activity.getCreatedBy().getFullName());
		text.append(": ");
		text.append(textLines(activity.getText()));

		text.append("\r\n\r\n");
		formatCreateTime(text, activity.getCreatedTime(), false, translator.getLocale());

		text.append("\r\n");

		return text.toString();
	}
	
	protected String buildSubject(ActivityReply comment, Translator translator)
	{
		return translator.ENGINE_TRANSLATE("New reply in: %1", "Activity", null, comment.getOwningItem().getName());
	}

	/**
	 * Same layout as the story version; only the heading wording differs.
	 */
	protected String buildHtmlMsg(ActivityReply comment, Translator translator)
	{
		StringBuilder html = new StringBuilder();

		htmlPrologue(html);

		html.append("<div style=\"padding: 6px;\">");
		html.append(translator.ENGINE_TRANSLATE("New reply in: %1", "Activity", null, formatPageLink(comment.getOwningItem())));
		html.append("</div>");

		html.append("<div style=\"padding: 6px; background-color: white;\">");
		html.append("<div>");
		html.append(formatUserName(comment.getCreatedBy()));
		html.append(": ");
		html.append(htmlLines(escapeHtml(comment.getText())));
		html.append("</div>");

		formatCreateTime(html, comment.getCreatedTime(), true, translator.getLocale());
		html.append("</div>");

		htmlEpilogue(html);

		return html.toString();
	}

	protected String buildTextMsg(ActivityReply comment, Translator translator)
	{
		StringBuilder text = new StringBuilder();

		text.append(translator.ENGINE_TRANSLATE("New reply in: %1", "Activity", null, comment.getOwningItem().getName()));

		text.append("\r\n\r\n");

		text.append(comment.getCreatedBy().getFullName());
		text.append(": ");
		text.append(textLines(comment.getText()));

		text.append("\r\n\r\n");
		formatCreateTime(text, comment.getCreatedTime(), false, translator.getLocale());

		text.append("\r\n");

		return text.toString();
	}	

	private static String escapeHtml(String s)
	{
		return StringEscapeUtils.escapeHtml(s);
	}

	/**
	 * Opens the document and an outer gray div that htmlEpilogue closes, so each call must be
	 * followed by htmlEpilogue once the content is appended.
	 */
	private void htmlPrologue(StringBuilder html)
	{
		html.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional //EN\">");
		html.append("<html>");

		html.append("<head>");
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");

		html.append("<style type=\"text/css\">");
		html.append(".k-email-auto { color: gray; }");
		html.append(".k-email-file { color: #15428B; }");
		html.append(".k-email-user { color: black; }");
		html.append("a.k-email-link { color: #15428B; text-decoration: none; }");
		html.append("a.k-email-link:hover { text-decoration: underline; }");
		html.append("</style>");

		html.append("</head>");

		html.append("<body style=\"font-family: 'lucida grande',tahoma,arial,sans-serif\">");

		html.append("<div style=\"background-color: #e0e0e0; padding: 6px;\">");
	}

	private void htmlEpilogue(StringBuilder html)
	{
		html.append("</div>");
		html.append("</body>");
		html.append("</html>");
	}

	/**
	 * Uses a medium date and a short time in the given locale. With html true the value is wrapped
	 * in a small gray div; otherwise it is appended bare.
	 */
	private void formatCreateTime(StringBuilder out, Date time, boolean html, Locale locale)
	{
		if (html)
			out.append("<div style=\"font-size: 11px; color: gray; margin-top: 2px;\">");

		out.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(time));

		if (html)
			out.append("</div>");
	}

	private String formatUserName(User user)
	{
		return "<span class=\"k-email-user\">" + escapeHtml(user.getFullName()) + "</span>";
	}

	/**
	 * Builds the page link from the PC client app URI plus a fragment page-<id>, resolved against
	 * the current request URL so a relative app URI becomes absolute; for page id 42 the fragment
	 * is #page-42. Returns null if the request URL cannot be parsed.
	 */
	private String formatPageLink(Item page)
	{
		try
		{
			String appURI = ApplicationType.CLIENT.getAppURI(ClientType.PC);

			URI requestURI = new URI(context.getRequest().getRequestURL().toString());
			URI finalURI = requestURI.resolve(String.format("%s#page-%d", appURI, page.getId()));

			return String.format("<a href=\"%s\" class=\"k-email-link\">%s</a>", finalURI.toASCIIString(), escapeHtml(page.getName()));
		}
		catch (URISyntaxException ex)
		{
			return null;
		}
	}

	/**
	 * StringUtils.split treats CR and LF each as a separator and drops empty tokens, so blank
	 * lines vanish: "a\r\n\r\nb" becomes "a<br />\r\nb".
	 */
	private String htmlLines(String text)
	{
		String[] lines = StringUtils.split(text, "\r\n");
		return StringUtils.join(lines, "<br />\r\n");
	}

	/**
	 * Rejoins lines with CRLF; as in htmlLines, empty lines are dropped.
	 */
	private String textLines(String text)
	{
		String[] lines = StringUtils.split(text, "\r\n");
		return StringUtils.join(lines, "\r\n");
	}

	/**
	 * Recipients are users who favorited the item or any ancestor, the story creator and every
	 * commenter. It drops createdBy, users with no e-mail address, users whose
	 * activityEmailNotifications setting is not true and users failing the READ check. The result
	 * maps each language to its users; two eligible users with languages de and en give two keys.
	 */
	public Map<String, Set<User>> selectNotificationRecipients(ActivityStory activity, User createdBy)
	{
		// selects users that should be notified about activity of item
		Item item = activity.getOwningItem();

		List<Item> itemParentsChain = new ArrayList<>();
		
		Item chainItem = item;
		// The do-while adds the item itself first, then each parent until getParent returns null.
		do
		{
			itemParentsChain.add(chainItem);
		}
		while ((chainItem = chainItem.getParent()) != null);		
		
		
		Session s = database.getSession();
		Set<User> affectedUsers = new HashSet<>();

		// Matches only enabled users; a user with several favorites in the chain can appear more
		// than once, and the HashSet below collapses those rows.
		Query q = s.createQuery("select user "
										+ " from User as user join user.favorites as favorite"
										+ " where favorite in (:itemsList) and user.enabled is 1");
		q.setParameterList("itemsList", itemParentsChain);

		Set<User> candidates = new HashSet<>(q.list());

		// add story creator
		candidates.add(activity.getCreatedBy());

		// add commenters
		for (ActivityReply comment : activity.getComments())
			candidates.add(comment.getCreatedBy());

		for (User user : candidates)
		{
			// Compares ids, so the triggering user is skipped even when represented by a different
			// User instance.
			if (user.getId() == createdBy.getId()) // not created user
			{
				continue;
			}

			if (affectedUsers.contains(user)) // not already added
			{
				continue;
			}

			if (Strings.isNullOrEmpty(user.getEmailAddress()))
			{
				// without e-mail address
				continue;
			}

			try
			{
				JSONObject settings = user.getSettingsJSON();

				// A missing setting counts as false, so users must opt in to these mails.
				boolean notify = settings.optBoolean("activityEmailNotifications", false);
				if (!notify)
				{
					continue;
				}

				// Any WorkspaceServerException from the settings lookup or the READ check skips
				// the user, because the catch below is empty; add runs only after the check
				// returns.
				item.checkAuthorization(user, Operation.READ);
				affectedUsers.add(user);
			}
			catch (WorkspaceServerException e)
			{
			}
		}

		// Groups by language code; notifyUsers loads one translator per key with
		// TranslatorFactory.get.
		Map<String, Set<User>> usersByLanguage = new HashMap<>();

		for (User user : affectedUsers)
		{
			Set<User> userSet = usersByLanguage.get(user.getLanguage());
			if (userSet == null)
			{
				userSet = new HashSet<>();
				usersByLanguage.put(user.getLanguage(), userSet);
			}

			userSet.add(user);
		}

		return usersByLanguage;
	}
}
