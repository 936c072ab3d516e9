/*
 * Builds TenantGuards over the shared TenantStorage, either for a given tenant or for the one
 * current on the calling thread at creation time.
 */
package com.dorrinia.workspace.multitenancy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TenantGuardFactory {

	private final TenantStorage storage;


	@Inject
	public TenantGuardFactory(TenantStorage storage) {
		this.storage = storage;
	}

	public TenantGuard create(Tenant tenant) {
		return new TenantGuard(tenant, storage);
	}

	public TenantGuard createGuardForCurrenTenant() {
		return new TenantGuard(storage);
	}
}
