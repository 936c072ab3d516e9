/*
 * Supplies licensing data and tenant limits for the cloud deployment without any license file. The
 * license-related methods return fixed answers: no license, zero licensed users, unlimited trial,
 * never expired. setLicense is refused. Each tenant limit is read from CloudProperties, and
 * DefaultCloudLimitsProvider supplies the value when that property is not positive or, for the
 * status, is null or empty. The event bus is set through setter injection after the constructor
 * runs.
 */
package com.dorrinia.workspace.licensing;

import com.dorrinia.workspace.billing.AccountStatus;
import com.dorrinia.workspace.billing.licensing.DefaultCloudLimitsProvider;
import com.dorrinia.workspace.cloud.CloudProperties;
import com.dorrinia.workspace.events.EventBus;
import com.mycila.inject.internal.guava.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CloudLicenseHolder extends LicenseHolder {

	private CloudProperties cloudProperties;
	private DefaultCloudLimitsProvider defaultLimits;
	
	protected EventBus eventBus;

	@Inject
	public CloudLicenseHolder(CloudProperties cloudProperties,
			DefaultCloudLimitsProvider defaultLimits) {
		this.cloudProperties = cloudProperties;
		this.defaultLimits = defaultLimits;
	}

	@Inject
	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}
	
	@Override
	public License getLicense() {
		// A null license makes LicenseTracker skip its licensed user count check.
		return null;
	}

	@Override
	public String getLicenseId() {
		return "Cloud Version";
	}

	@Override
	public int getLicenseUserCount() {
		return 0;
	}

	@Override
	public ExpirationInfo getTrialExpirationInfo() {
		return ExpirationInfo.UNLIMITED;
	}

	@Override
	public ExpirationInfo getTrialExpirationInfo(boolean isRegistration) {
		return ExpirationInfo.UNLIMITED;
	}

	@Override
	public boolean isLicenseExpired() {
		return false;
	}

	@Override
	public boolean isTrialRegistered() {
		return false;
	}

	@Override
	public void setLicense(License newLicense) {
		// In cloud the license cannot be replaced, so any caller of setLicense gets this
		// exception.
		throw new UnsupportedOperationException("Not supported in cloud.");
	}
	
	// Tenant properties

	@Override
	public long getFileStoreSize() {
		return cloudProperties.getFileStoreSize();
	}
	
	@Override
	public long getCurrentUsersCount() {
		return cloudProperties.getCurrentUsersCount();
	}
	
	@Override
	public long getMaxUsers() {
		long usersMax = cloudProperties.getAccountMaxUsers();
		// Zero or a negative value means the account has no own limit, so the default limit
		// applies.
		if (usersMax > 0) {
			return usersMax;
		}
		return defaultLimits.getMaxUsers();
	}
	
	@Override
	public long getMaxSpaceBytes() {
		long spaceMax = cloudProperties.getAccountMaxSpace();
		if (spaceMax > 0L) {
			return spaceMax;
		}
		
		// Without an account space limit, the freemium allowance is scaled by the current user
		// count.
		long users = cloudProperties.getCurrentUsersCount();
		return defaultLimits.getFreemiumMaxSpaceBytes(users);
	}
	
	
	@Override
	public AccountStatus getAccountStatus() {
		String status = cloudProperties.getAccountStatus();
		// A null or empty status string falls back to the default status.
		if (!Strings.isNullOrEmpty(status)) {
			return AccountStatus.getValueOf(status);
		}
		return defaultLimits.getAccountStatus();
	}

	@Override
	public double getTresholdWarning() {
		double warn = cloudProperties.getTresholdWarning();
		// A threshold of 0.0 or below counts as unset, so the default threshold applies.
		if (warn > 0.0) {
			return warn;
		}
		return defaultLimits.getTresholdWarning();
	}

	@Override
	public double getTresholdBlock() {
		double block = cloudProperties.getTresholdBlock();
		if (block > 0.0) {
			return block;
		}
		return defaultLimits.getTresholdBlock();
	}

	@Override
	public long getFileMaxSizeBytes() {
		long size = cloudProperties.getFileMaxSize();
		if (size > 0L) {
			return size;
		}
		return defaultLimits.getFileMaxSizeBytes();
	}

}
