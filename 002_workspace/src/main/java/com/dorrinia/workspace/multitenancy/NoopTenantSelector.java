package com.dorrinia.workspace.multitenancy;

import com.dorrinia.workspace.WorkspaceServerException;

/**
 * NoopTenantSelector is a tenant selector that resolves no tenant; every lookup returns null.
 */
public class NoopTenantSelector implements TenantSelector {

	@Override
	public void init() throws Exception {
	}

	@Override
	public void shutdown() {
	}

	/**
	 * Returning null means doWorkInContextOfUser runs with no tenant bound, since the guard maps
	 * null to NULL_TENANT.
	 */
	@Override
	public Tenant selectByUsername(String username) throws WorkspaceServerException {
		// do nothing
		return null;
	}

	@Override
	public Tenant selectByUrlId(String tenantName) {
		// do nothing
		return null;
	}

}
