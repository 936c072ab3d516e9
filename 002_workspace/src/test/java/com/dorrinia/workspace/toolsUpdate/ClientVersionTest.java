/*
 * Checks how ClientVersion orders versions. A build number parsed from a string suffix counts the
 * same as a numeric one, and the major, minor and patch numbers outrank the build. A suffix with
 * no readable build compares equal to a version with no build.
 */
package com.dorrinia.workspace.toolsUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClientVersionTest {

	@Test
	public void ordersByVersionAndBuildIgnoringState() {
		ClientVersion beta = new ClientVersion(2, 1, 0, "B.2.1565");
		// The suffix B.2.1565 yields build 1565, so it equals the numeric build 1565 and sorts
		// before 1566.
		assertEquals(0, beta.compareTo(new ClientVersion(2, 1, 0, 1565)));
		assertTrue(beta.compareTo(new ClientVersion(2, 1, 0, 1566)) < 0);
		// 2.1.0 is above 2.0.9 whatever the build, even 9999.
		assertTrue(beta.compareTo(new ClientVersion(2, 0, 9, 9999)) > 0);
	}

	@Test
	public void malformedSuffixKeepsNoBuild() {
		// The text after B. is not a number, so no build is kept and the result equals the
		// three-number version.
		assertEquals(0, new ClientVersion(2, 1, 0, "B.x").compareTo(new ClientVersion(2, 1, 0)));
	}
}
