/*
 * Holds a license read from a product license block and adds a lookup of its version.
 */
package com.dorrinia.workspace.licensing;

import java.util.List;
import java.util.Properties;

/**
 * Runtime license representation (repository for parsed data).
 */
public class Kiss3License extends License {

	public Kiss3License(boolean valid, Properties properties, List<Feature> features) {
		super(valid, properties, features);
	}
	
	public String getVersion() {
		// Returns "0" when the License-Version property is missing.
		return properties.getProperty("License-Version", "0");
	}
	
}
