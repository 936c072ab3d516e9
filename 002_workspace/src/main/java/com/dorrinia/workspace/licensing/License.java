package com.dorrinia.workspace.licensing;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.OSInfo;
import com.dorrinia.workspace.translations.NoopTranslator;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.ObjectUtils;

/**
 * Runtime license representation (repository for parsed data).
 */
public abstract class License {

	/**
	 * The signature of the license is valid.
	 */
	protected final boolean valid;

	/**
	 * All properties from the license (product properties).
	 */
	protected final Properties properties;

	/**
	 * The list of the features.
	 */
	protected final List<Feature> features;

	/**
	 * Constructor.
	 */
	public License(boolean valid, Properties properties, List<Feature> features) {
		this.valid = valid;
		this.properties = properties;
		this.features = features;
	}

	/**
	 * Returns true if the license signature is valid.
	 */
	public boolean isValid() {
		return valid;
	}

	/** Parses the given license property as a date. */
	protected ExpirationInfo getExpirationInfo(String field) {
		// A missing, "NEVER" or unparsable value yields UNLIMITED.
		return LicenseReader.parseExpirationInfo(properties.getProperty(field));
	}

	/**
	 * Gets the license expiration. Returns unlimited for 'Never'
	 */
	public ExpirationInfo getLicenseExpires() {
		ExpirationInfo expirationInfo = getExpirationInfo("License-Expires");
		// On non-final builds the beta expiration caps the license. An unlimited license, or one
		// expiring after the beta date, takes the beta date instead.
		if (!ApplicationServiceProvider.getInstance(ProductVersionInfo.class).isFinal()) {
			Date licenseExpirationDate = expirationInfo.getExpirationDate();
			Date betaFinalExpirationDate = ApplicationServiceProvider.getInstance(ProductVersionInfo.class).getBetaExpirationDate();
			// Select the sooner one
			if (licenseExpirationDate == null || betaFinalExpirationDate.before(licenseExpirationDate)) {
				expirationInfo = ExpirationInfo.fromDate(betaFinalExpirationDate);
			}
		}
		return expirationInfo;
	}

	/**
	 * Gets the subscription expiration. Returns unlimited for 'Never' or when there is no subscription field.
	 */
	public ExpirationInfo getSubscriptionExpires() {
		return getExpirationInfo("Subscription-Expires");
	}

	/**
	 * Gets the maximum user count for the license. Returns 0 when missing or unlimited.
	 */
	public int getUserCount() {
		// A non-numeric value throws NumberFormatException from Integer.parseInt.
		return LicenseReader.parseUserCount(properties.getProperty("Users"));
	}

	/**
	 * Checks run in the order signature, product, operating system, and the first failure throws.
	 * The comparisons are null-safe, so a missing property fails unless the expected value is also
	 * null.
	 */
	public void verify() throws LicenseParseException {
		if (!valid) {
			throw new LicenseParseException(NoopTranslator.ENGINE_TRANSLATE("The license has an invalid signature", "serverMessage"));
		}
		if (!ObjectUtils.equals(properties.getProperty("Product"), (ApplicationServiceProvider
				.getInstance(ProductVersionInfo.class).getProductName()))) {
			throw new LicenseParseException(NoopTranslator.ENGINE_TRANSLATE("The license is not valid for this product", "serverMessage"));
		}
		if (!ObjectUtils.equals(properties.getProperty("OS"), (OSInfo.getLicenseOSCode()))) {
			throw new LicenseParseException(NoopTranslator.ENGINE_TRANSLATE("The license is not valid for this operating system", "serverMessage"));
		}
	}

	/**
	 * Gets the Base-ID.
	 */
	public String getBaseID() {
		return properties.getProperty("Base-ID");
	}

	/**
	 * Gets the Company.
	 */
	public String getCompany() {
		return properties.getProperty("Company");
	}

	/**
	 * Factory method. Creates a license reader and loads the license represented by the given file.
	 */
	public static License load(File licenseFile) throws LicenseParseException {
		try {
			// Returns null when the file holds no license block. Any parse failure is rewrapped
			// under a general message, keeping the original as the cause.
			return new LicenseReader(licenseFile).read();
		} catch (LicenseParseException ex) {
			throw new LicenseParseException(NoopTranslator.ENGINE_TRANSLATE("The license could not be parsed", "serverMessage"), ex);
		}
	}

	/**
	 * Gets the list of license features.
	 */
	public List<Feature> getFeatures() {
		return features;
	}

	/**
	 * Gets the Sophos feature, or null when the license has none.
	 */
	public Feature getSophosFeature() {
		// Returns the first feature whose name matches case-insensitively.
		for (Feature f : features) {
			if ("Sophos".equalsIgnoreCase(f.getName())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Returns the string with information about the license:
	 * validity, all properties and all features.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("valid: ").append(valid).append("\n");
		// Properties is a Hashtable, so the order of these lines is unspecified.
		for (Map.Entry entry : properties.entrySet()) {
			sb.append("\n");
			sb.append(entry.getKey()).append(": ").append(entry.getValue());
		}
		for (Feature feature : features) {
			sb.append("\n");
			sb.append(feature);
		}
		return sb.toString();
	}

}
