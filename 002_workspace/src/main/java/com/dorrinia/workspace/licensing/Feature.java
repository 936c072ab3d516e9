package com.dorrinia.workspace.licensing;

/**
 * A licensed feature: the block between "Feature-Begin: name" and "Feature-End" of a license file.
 * The expirations are kept as written in the file.
 */
public class Feature {

	private String id;
	private String name;
	/**
	 * Zero means unlimited (see LicenseReader.parseUserCount).
	 */
	private int users;
	/**
	 * Raw text from the file; the getters parse it anew on every call.
	 */
	private String licenseExpires;
	private String subscriptionExpires;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getUsers() {
		return users;
	}

	public void setUsers(int users) {
		this.users = users;
	}

	/**
	 * Returns unlimited when the feature has no expiration or "NEVER".
	 */
	public ExpirationInfo getLicenseExpires() {
		return LicenseReader.parseExpirationInfo(licenseExpires);
	}

	public void setLicenseExpires(String licenseExpires) {
		this.licenseExpires = licenseExpires;
	}

	/**
	 * Returns unlimited when the feature has no subscription expiration or "NEVER".
	 */
	public ExpirationInfo getSubscriptionExpires() {
		return LicenseReader.parseExpirationInfo(subscriptionExpires);
	}

	public void setSubscriptionExpires(String subscriptionExpires) {
		this.subscriptionExpires = subscriptionExpires;
	}

	@Override
	public String toString() {
		// Prints the parsed expirations, not the raw text.
		return String.format("Feature %s: ID: %s, Users: %d, License-Expires: %s, Subscription-Expires: %s",
				name, id, users, getLicenseExpires(), getSubscriptionExpires());
	}
}
