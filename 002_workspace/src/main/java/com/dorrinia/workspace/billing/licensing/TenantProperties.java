/*
 * Adds the used file-store size and the current user count to the tenant limits.
 */
package com.dorrinia.workspace.billing.licensing;

/**
 * Tenant limits and properties.
 *
 */
public interface TenantProperties extends TenantLimits {

    public long getFileStoreSize();

    public long getCurrentUsersCount();

}
