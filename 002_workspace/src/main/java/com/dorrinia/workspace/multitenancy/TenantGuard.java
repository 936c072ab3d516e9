package com.dorrinia.workspace.multitenancy;

public class TenantGuard {

	private Tenant tenant;
	private final TenantStorage storage;
	private boolean shouldReset = false;

	public TenantGuard(TenantStorage storage) {
		this(storage.getCurrent(), storage);
	}

	public TenantGuard(Tenant tenant, TenantStorage storage) {
		this.storage = storage;
		this.tenant = tenant == null ? Tenant.NULL_TENANT : tenant;
	}

	public void start() {
		Tenant currentThreadTenant = storage.getCurrent();
		// A thread already bound to a different tenant is refused rather than silently switched.
		if (currentThreadTenant != Tenant.NULL_TENANT) {
			if (!currentThreadTenant.equals(tenant)) {
				//If this condition occurs, most probably we are having a bug,
				//and we would need to use multiple paths in a single (thread-local) context
				//at the same time.
				throw new IllegalStateException(String.format("Trying to change thread's tenant from '%s' to '%s'", currentThreadTenant, tenant));
			}
		} else if (tenant != Tenant.NULL_TENANT) {
			storage.setCurrent(tenant);
			// Only the guard that bound the tenant clears it, so nested guards for the same tenant
			// leave the outer binding intact.
			shouldReset = true;
		}
	}

	public void stop() {
		if (shouldReset) {
			storage.reset();
		}
	}
}
