package com.dorrinia.workspace.login.identity;

import com.dorrinia.workspace.User;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.multitenancy.Tenant;

/**
 * Contains user and his tenant.
 * 
 */
public class Identity {
	private final User user;
	private final Tenant tenant;
	
	public Identity(final User user, final Tenant tenant) {
		this.user = user;
		this.tenant = tenant;
	}
	public User getUser() {
		return user;
	}
	/**
	 * Informational message 
	 * @param appType application type
	 * 
	 * @param clientInfoString information about access source
	 * @return informational message
	 */
	public String getAccessLogMessage(final ApplicationType appType, final String clientInfoString) {
		// Without a tenant the plain user name is logged; otherwise it is prefixed, as
		// "tenantId/jdoe".
		final String username = Tenant.isNull(tenant) ? user.getUserName() 
				: tenant.getPublicId() + "/" + user.getUserName();
		return String.format(
			"User %s: logged in to %s, %s"
			, username, appType.getDescription(), clientInfoString);
	}
	public Tenant getTenant() {
		return tenant;
	}
}
