/*
 * Runs a unit of work with a tenant bound to the current thread. The lookup overloads resolve a
 * tenant by username or URL id and delegate to the Tenant overload. That overload wraps the work
 * in a TenantGuard, which sets the thread's tenant before the work and clears it afterwards.
 */
package com.dorrinia.workspace.multitenancy;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;

@Singleton
public class MultitenantEnvironment {

	private TenantSelector selector;
	private TenantGuardFactory guardFactory;
	private TenantStorage storage;


	@Inject
	public MultitenantEnvironment(TenantSelector selector, TenantGuardFactory guardFactory, TenantStorage storage) {
		this.selector = selector;
		this.guardFactory = guardFactory;
		this.storage = storage;
	}

	public <T> T doWorkInContextOfUser(String userName, MultitenantWorkUnit<T> callable) throws WorkspaceServerException {
		return doWorkInContextOf(selector.selectByUsername(userName), callable);
	}

	public <T> T doWorkInContextOf(String tenant, MultitenantWorkUnit<T> callable) throws WorkspaceServerException {
		return doWorkInContextOf(selector.selectByUrlId(tenant), callable);
	}

	public <T> T doWorkInContextOf(Tenant tenant, MultitenantWorkUnit<T> callable) throws WorkspaceServerException {
		TenantGuard guard = guardFactory.create(tenant);
		try {
			guard.start();
			return callable.doWork(tenant);
		} catch(WorkspaceServerException ex) {
			// Application errors pass through unchanged. Any other exception, including the
			// IllegalStateException a guard throws when the thread already holds a different
			// tenant, is wrapped as INTERNAL_ERROR.
			throw ex;
		} catch(Exception ex) {
			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "Could not execute work for tenant " + tenant, ex); 
		} finally {
			guard.stop();
		}
	}

	public Tenant getCurrent() {
		return storage.getCurrent();
	}
}
