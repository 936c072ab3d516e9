package com.dorrinia.workspace.login.credentials.impl;

import com.dorrinia.workspace.login.credentials.Credentials;

/**
 * User credentials. To log in directly as user.
 *
 */
public class UserCredentials implements Credentials {
	private final String userName;
	private final String password;
	private final String domain;
	
	public UserCredentials(final String userName, final String password) {
		this(userName, null, password);
	}
	
	public UserCredentials(final String userName, final String domain, final String password) {
		this.password = password;
		// Only a derived name and domain are lowercased; an explicit domain keeps both values
		// exactly as given.
		if (domain == null) {
			final String[] un = parseUserName(userName);
			this.userName = un[0];
			this.domain = un[1];
		} else {
			this.userName  = userName;
			this.domain = domain;
		}
	}
	
	public String getUserName() {
		return userName;
	}
	public String getPassword() {
		return password;
	}
	
	public String getDomain() {
		return domain;
	}
	
	/**
	 * Parses user login. If it is email address, extracts domain name from the address.
	 *
	 * @param userName   user login name or email address
	 * @return [loginName lowercase, emailDomain lowercase] where emailDomain isn't null when userName is
	 * 		email address.
	 */
	public final String[] parseUserName(final String userName)	{
		final String[] rv = new String[2];
		// Splits at the first '@', so "a@b@c" gives "a" and "b@c"; an empty domain after a
		// trailing '@' stays an empty string, not null.
		final int domainIndex = userName.indexOf('@');
		if (domainIndex != -1) {
			rv[0] = userName.substring(0, domainIndex).toLowerCase();
			rv[1] = userName.substring(domainIndex + 1).toLowerCase();
		} else {
			rv[0] = userName.toLowerCase();
			rv[1] = null;
		}
		return rv;
	}
}
