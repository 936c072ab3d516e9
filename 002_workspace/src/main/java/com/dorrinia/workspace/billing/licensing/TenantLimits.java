/*
 * Six limits a tenant license exposes: user and space caps, account status, warning and block
 * thresholds, and maximum file size.
 */
package com.dorrinia.workspace.billing.licensing;

import com.dorrinia.workspace.billing.AccountStatus;

/**
 * Represents Tenant's limits in Cloud.
 *
 */
public interface TenantLimits {

    public long getMaxUsers();

    public long getMaxSpaceBytes();

    public AccountStatus getAccountStatus();

    public double getTresholdWarning();

    public double getTresholdBlock();

    public long getFileMaxSizeBytes();

}
