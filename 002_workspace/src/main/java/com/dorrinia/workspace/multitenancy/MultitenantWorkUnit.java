/*
 * Callback given the resolved tenant while it is bound to the thread.
 */
package com.dorrinia.workspace.multitenancy;

public interface MultitenantWorkUnit<T> {

	public T doWork(Tenant currentTenant) throws Exception;
}
