/*
 * Default callback for asynchronous sends: success is ignored, failure is logged with its
 * exception.
 */
package com.dorrinia.workspace.mail;

import com.dorrinia.workspace.logs.LogService;

import org.apache.commons.mail.EmailException;

public class MailStatusHandler {

	public void onSuccess() {
	}

	public void onFailure(EmailException ex) {
		LogService.mainLogger().error("Sending email failed.", ex);
	}

}
