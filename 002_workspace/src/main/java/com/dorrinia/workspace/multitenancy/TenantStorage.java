/*
 * Holds the current tenant per thread and reports NULL_TENANT when none is set.
 */
package com.dorrinia.workspace.multitenancy;

import javax.inject.Singleton;

@Singleton
public class TenantStorage {

	private ThreadLocal<Tenant> threadTenant = new ThreadLocal<>();

	public Tenant getCurrent() {
		Tenant currentTenant = threadTenant.get();
		return currentTenant == null ? Tenant.NULL_TENANT : currentTenant;
	}

	/**
	 * A thread holds one tenant at a time: setting a second one without reset throws. Null is
	 * rejected, so a missing tenant is expressed only through reset.
	 */
	public void setCurrent(Tenant tenant) {
		if (tenant == null) {
			throw new IllegalArgumentException("Trying to set null tenant");
		}
		Tenant currentTenant = threadTenant.get();
		if (!Tenant.isNull(currentTenant)) {
			throw new IllegalStateException(String.format("Trying to change current tenant from '%s' to '%s'", currentTenant, tenant));
		}
		threadTenant.set(tenant);
	}

	public String getTenantStartURL() {
		Tenant current = getCurrent();
		// With no tenant bound this gives an empty prefix; otherwise it gives a slash plus the URL
		// name, such as /acme.
		return Tenant.isNull(current) ? "" : "/" + current.getURLName();
	}

	public void reset() {
		threadTenant.remove();
	}
}
