package com.dorrinia.workspace.login.identity;

import com.dorrinia.workspace.ExternalSharing;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.multitenancy.Tenant;

/**
 * Identity of external user accessing a shared item
 * 
 */
public class ExternalIdentity extends Identity {
	private final ExternalSharing sharing;
	/**
	 * Constructor
	 * 
	 * @param sharing external sharing
	 * @param user authenticated user
	 * @param tenant tenant.
	 */
	public ExternalIdentity(final ExternalSharing sharing, final User user, final Tenant tenant) {
		super(user, tenant);
		this.sharing = sharing;
	}
	/**
	 * @return external sharing
	 */
	public ExternalSharing getSharing() {
		return sharing;
	}
	@Override
	public String getAccessLogMessage(ApplicationType appType,
			String clientInfoString) {
		// The sharing and its item are used unchecked, so both must be non-null when logging.
		final Item item = sharing.getItem();
		return String.format(
				"User %s: accessed %s shared with %s rights, key=%s, %s"
				, getUser().getUserName(), Item.infoString(item), sharing.getRole()
				, sharing.getShareKey(), clientInfoString);
	}
}
