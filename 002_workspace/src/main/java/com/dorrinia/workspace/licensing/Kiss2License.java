package com.dorrinia.workspace.licensing;

import java.util.List;
import java.util.Properties;

/**
 * Runtime license representation (repository for parsed data).
 */
public class Kiss2License extends License {

	/**
	 * Older block format, opened by --LICENSE-- and closed by --END--.
	 */
	public Kiss2License(boolean valid, Properties properties, List<Feature> features) {
		super(valid, properties, features);
	}
}
