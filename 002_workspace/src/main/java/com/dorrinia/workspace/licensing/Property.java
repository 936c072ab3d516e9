package com.dorrinia.workspace.licensing;

/**
 * One "Key: Value" line of a license file.
 */
public class Property {

	private final String key;
	private final String value;

	/**
	 * Key and value are kept as given; nothing is checked here.
	 */
	public Property(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
