/*
 * Handles the Emails.sendLink call, which emails a user's message with a link to a page that is
 * shared externally. The reply is asynchronous: the handler switches the API channel to async
 * mode, hands the mail to a builder that sends it in the background, and completes the call from
 * the success or failure callback. The mail builder arrives through setter injection.
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.ExternalSharing;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.mail.MailBuilder;
import com.dorrinia.workspace.mail.MailStatusHandler;
import com.dorrinia.workspace.mail.SendLinkEmailBuilder;

import javax.inject.Inject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.mail.EmailException;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailHandler extends APIHandler {

    private SendLinkEmailBuilder sendLinkEmailBuilder;

    @Inject
    public void setSendLinkEmailBuilder(SendLinkEmailBuilder sendLinkEmailBuilder) {
        this.sendLinkEmailBuilder = sendLinkEmailBuilder;
    }

    @APICall(
            method = "Emails.sendLink",
            asyncResponse = true
    )
    public void sendLink(JSONObject params) throws JSONException, WorkspaceServerException {
        String recipients = params.getString("to");
        String message = params.getString("message");
        long pageId = params.getLong("id");

        Item item = (Item) database.getSession().load(Item.class, pageId);
        ExternalSharing externalSharing = item.getExternalSharing();
        if ((externalSharing == null) || !"Page".equals(item.getType())) {
            throw new InvalidParametersException("Cannot send a link of this page.");
        }
        // Captured as final locals because the anonymous callback runs later and may only use
        // effectively final variables; the failure message names this user.
        final String username = getCurrentUser().getUserName();
        // The log line quotes the raw recipients string.
        final String logMessage = LogService.buildActivityLogMessage(String.format("sent a link by email to %s", recipients));

        // The message is escaped before newlines become <br />, so user text cannot inject HTML
        // but line breaks survive. For example, "a<b\nc" becomes "a&lt;b<br />c".
        message = StringEscapeUtils.escapeHtml(message);
        message = message.replace("\n", "<br />");

        MailBuilder mailBuilder = sendLinkEmailBuilder.createMailBuilder(recipients, message, item, getCurrentUser());
        // Async mode is started before sending, so the channel is already waiting when either
        // callback answers the call.
        apiChannel.startAsync();
        mailBuilder.sendAsync(new MailStatusHandler() {
            @Override
            public void onSuccess() {
                // The call is answered first and the activity is logged afterwards, so only
                // successful sends reach the activity log.
                asyncReturn();
                LogService.activityLogger().info(logMessage);
            }
            @Override
            public void onFailure(EmailException ex) {
                // A mail failure reaches the client as INTERNAL_ERROR naming the sender and
                // recipients, with the EmailException kept as the cause.
                sendAsyncError(new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, String.format("Error sending link from user %s to %s", username, recipients), ex));
            }
        });
    }
}
