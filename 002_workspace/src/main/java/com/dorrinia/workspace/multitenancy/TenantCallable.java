/*
 * Captures the tenant that is current when its guard factory is injected, and rebinds that tenant
 * around tenantAwareCall on whichever thread later runs call.
 */
package com.dorrinia.workspace.multitenancy;

import java.util.concurrent.Callable;

import javax.inject.Inject;

public abstract class TenantCallable<T> implements Callable<T> {

	private TenantGuard tenantGuard;

	@Inject
	public void setTenantGuardFactory(TenantGuardFactory tenantGuardFactory) {
		tenantGuard = tenantGuardFactory.createGuardForCurrenTenant();
	}

	public abstract T tenantAwareCall() throws Exception;

	@Override
	public final T call() throws Exception {
		tenantGuard.start();
		try {
			return tenantAwareCall();
		} finally {
			tenantGuard.stop();
		}
	}
}
