/*
 * Access-right levels with display names; NONE serialises to JSON null.
 */
package com.dorrinia.workspace;

/**
 * Role defining access rights.
 */
public enum Role {
	NONE("None"),
	READER("Reader"),
	CONTRIBUTOR("Contributor"),
	EDITOR("Editor"),
	ADMIN("Admin");

	private String str;

	Role(String str) {
		this.str = str;
	}

	@Override
	public String toString() {
		return str;
	}

	public String toJSONString() {
		return this == NONE ? null : str;
	}

	/**
	 * Matches the constant name or the display name exactly, for example "EDITOR" or "Editor";
	 * anything else throws.
	 */
	public static Role getValue(String value) {
		for (Role role : values()) {
			if (role.name().equals(value) || role.toString().equals(value)) {
				return role;
			}
		}
		throw new IllegalArgumentException(String.format("No such value %s", value));
	}
}
