/*
 * Writes a license in the product's text format with a signature that does not match and expiry
 * dates long past. It checks that loading still succeeds, that validation fails, and how the
 * expiry fields parse.
 */
package com.dorrinia.workspace.licensing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void forgedLicenseIsRefusedAndItsPastDatesAreExpired() throws Exception {
		File file = folder.newFile("license.key");
		FileUtils.writeStringToFile(file, "--PRODUCT-LICENSE--\n"
				+ "Product: Dorrinia Workspace\n"
				+ "OS: Linux\n"
				+ "Users: 25\n"
				+ "Subscription-Expires: 01 Jan 2001\n"
				+ "Feature-Begin: Sophos\n"
				+ "ID: 7\n"
				+ "License-Expires: 01 Jan 2001\n"
				+ "Feature-End: Sophos\n"
				+ "--SIGNATURE--\n"
				+ "0123456789abcdef0123456789abcdef\n"
				+ "--PRODUCT-END--\n", "UTF-8");

		// Loading parses the fields without checking the signature; isValid and verify are where
		// the bad signature shows.
		License license = License.load(file);
		assertFalse(license.isValid());
		try {
			license.verify();
			fail("a license with a bad signature passed verify");
		} catch (LicenseParseException expected) {
		}
		// The top-level subscription date is in the past.
		assertTrue(license.getSubscriptionExpires().isExpired());
		assertTrue(license.getSophosFeature().getLicenseExpires().isExpired());
		// The feature block has no Subscription-Expires line of its own. Its subscription expiry
		// therefore reads as unlimited instead of taking the expired top-level one.
		assertTrue(license.getSophosFeature().getSubscriptionExpires().isUnlimited());
	}
}
