package com.dorrinia.workspace.multitenancy;

/**
 * StaticTenantStorage is one tenant implementation of tenant storage.
 */
public class StaticTenantStorage extends TenantStorage {

	/**
	 * One field for all threads, so concurrent requests all see the last tenant set.
	 */
	private Tenant tenant;

	@Override
	public Tenant getCurrent() {//tenant is shared by all threads, not kept per thread
		return tenant;
	}

	@Override
	public void setCurrent(Tenant tenant) {//set tenant only to server memory

		this.tenant = tenant;
	}

}
