/*
 * Abstract base for admin user handlers, holding the DirectoryServiceManager that subclasses share
 * and the parameter key names they use for merge requests.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.directory.DirectoryServiceManager;

public abstract class UserBaseHandler extends APIHandler {

	//for merge:
	protected static final String FORCE_MERGE  = "forceMerge";
	protected static final String ORIGINAL_NAME  = "originalName";
	protected static final String BACKUP_NAME  = "backupName";

	/**
	 * Set once by the constructor and read by subclasses.
	 */
	protected final DirectoryServiceManager manager;

	public UserBaseHandler(DirectoryServiceManager manager) {
		this.manager = manager;
	}
}
