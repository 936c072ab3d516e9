/*
 * Gives per-platform installer naming: nameSuffix ends package file names and cloud download URLs,
 * and nameGlob is a regular expression that filters the download directory listing.
 */
package com.dorrinia.workspace.toolsUpdate;

/**
 * Wrapper for various platform related constants.
 */
public enum Platform {

	mac("mac.dmg", ".*\\.dmg"),
	windows("win32.exe", ".*\\.exe");

	private final String nameSuffix;
	private final String nameGlob;

	private Platform(String nameSuffix, String nameGlob) {
		this.nameSuffix = nameSuffix;
		this.nameGlob = nameGlob;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public String getNameGlob() {
		return nameGlob;
	}
}
