/*
 * Snapshots the creating thread's tenant at construction and binds it around tenantAwareRun on
 * whichever thread runs it.
 */
package com.dorrinia.workspace.multitenancy;

import com.dorrinia.workspace.ApplicationServiceProvider;

public abstract class TenantRunnable implements Runnable {

	private final TenantGuard tenantGuard = ApplicationServiceProvider.getInstance(TenantGuardFactory.class).createGuardForCurrenTenant();

	public abstract void tenantAwareRun();

	@Override
	public final void run() {
		tenantGuard.start();
		try {
			tenantAwareRun();
		} finally {
			tenantGuard.stop();
		}
	}
}
