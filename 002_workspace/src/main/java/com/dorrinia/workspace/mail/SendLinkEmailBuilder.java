/*
 * Contract for building a mail that sends a page link from a user to the given recipients.
 */
package com.dorrinia.workspace.mail;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;

public interface SendLinkEmailBuilder {

	MailBuilder createMailBuilder(String recipients, String message, Item page, User currentUser) throws WorkspaceServerException;

}
