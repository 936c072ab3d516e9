package com.dorrinia.workspace.cloud;

/**
 * Class containing string constants for property names.
 */
public final class CloudPropertyNames {
	/**
	 * Tenant property for allowed storage. The property value is a
	 * string-form integer representing the maximum allowed number of bytes.
	 */
	public static final String ACCOUNT_MAX_SPACE = "account.max.space";
	/**
	 * Tenant property for allowed user count. The property value is a
	 * string-form integer representing the maximum allowed number of users.
	 */
	public static final String ACCOUNT_MAX_USERS = "account.max.users";
	/**
	 * Tenant property denoting the current status of this (sub)account.
	 * Read it with {@link CloudProperties#getAccountStatus()}.
	 */
	public static final String ACCOUNT_STATUS = "account.status";
	/**
	 * Warning threshold of allowed total space of uploaded users files.
	 */
	public static final String SPACE_WARN_THRESHOLD = "space.warn.threshold";
	/**
	 * Blocking threshold of allowed total space of uploaded users files.
	 */
	public static final String SPACE_BLOCK_THRESHOLD = "space.block.threshold";
	/**
	 * Allowed maximum size for a single uploaded file.
	 */
	public static final String FILE_MAX_SIZE = "file.max.size";
}
