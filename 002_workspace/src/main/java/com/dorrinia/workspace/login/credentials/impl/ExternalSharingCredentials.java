package com.dorrinia.workspace.login.credentials.impl;

import com.dorrinia.workspace.login.credentials.Credentials;

/**
 * External sharing credentials. To open a shared page by its share key and, when the sharing
 * has one, its password.
 */
public class ExternalSharingCredentials implements Credentials {
	/**
	 * Both fields are final and set only in the constructor, so the credentials never change
	 * afterwards.
	 */
	private final String key;
	private final String password;

	/**
	 * @param key share key of the page
	 * @param password null when none was given
	 */
	public ExternalSharingCredentials(final String key, final String password) {
		this.key = key;
		this.password = password;
	}

	public String getKey() {
		return key;
	}

	public String getPassword() {
		return password;
	}
}
