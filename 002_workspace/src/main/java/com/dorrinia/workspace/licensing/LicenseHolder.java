package com.dorrinia.workspace.licensing;

import com.dorrinia.workspace.billing.AccountStatus;
import com.dorrinia.workspace.billing.licensing.TenantProperties;

import java.util.Observable;

/**
 * Base for license holders. It re-declares the TenantProperties methods as abstract, so each
 * holder must supply tenant limits as well as license data.
 */
public abstract class LicenseHolder extends Observable implements TenantProperties {

	/**
	 * Gets the license.
	 */
	public abstract License getLicense();

	/**
	 * Gets the license identifier of the current instance.
	 */
	public abstract String getLicenseId();

	/**
	 * Gets the count of users defined by the license.
	 */
	public abstract int getLicenseUserCount();

	/**
	 * Get expiration date of the trial/registration. See {@link #getTrialExpirationInfo(boolean)}.
	 */
	public abstract ExpirationInfo getTrialExpirationInfo();

	/**
	 * Gets the expiration info for the trial/registration.
	 */
	public abstract ExpirationInfo getTrialExpirationInfo(boolean isRegistration);

	/**
	 * Returns true if the license expired.
	 */
	public abstract boolean isLicenseExpired();

	public abstract boolean isTrialRegistered();
	
	/**
	 * Sets the current license.
	 */
	public abstract void setLicense(License newLicense);

	@Override
	public abstract long getFileStoreSize();

	@Override
	public abstract long getCurrentUsersCount();

	@Override
	public abstract long getMaxUsers();

	@Override
	public abstract long getMaxSpaceBytes();

	@Override
	public abstract AccountStatus getAccountStatus();

	@Override
	public abstract double getTresholdWarning();

	@Override
	public abstract double getTresholdBlock();

	@Override
	public abstract long getFileMaxSizeBytes();
}
