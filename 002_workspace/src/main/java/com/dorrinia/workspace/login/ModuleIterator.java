package com.dorrinia.workspace.login;

import com.dorrinia.workspace.login.auth.AuthModule;
import com.dorrinia.workspace.login.credentials.Credentials;
import com.dorrinia.workspace.logs.LogService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This class represents possible authentication variants defined by configuration. Uses iterator design pattern
 */
public class ModuleIterator implements Iterator<AuthModule> {

	/*
	 * The matrix is two dimensional array of ConfigurationEntry objects. Each dimension represents following:
	 * - first dimension groups different authentication requests.
	 * - second dimension defines modules of each group. Modules of a group are alternatives; the first one
	 *   supporting the supplied credentials is used.
	 */
	private final ConfigurationEntry[][] configuration;
	/**
	 * Assumed constant for the whole iteration; tryNext checks every module against it.
	 */
	private final Credentials credentials;
	/**
	 * Index of the current group; hasNext moves it past groups that have no matching module.
	 */
	private int position;
	/**
	 * One map shared by every module this iterator creates, so modules can pass state to later
	 * ones.
	 */
	private Map sharedState;
	/**
	 * Module found ahead of time by hasNext; next returns it only once.
	 */
	private AuthModule next;

	/**
	 * Creates iterator over authentication modules supporting supplied credentials. 
	 * @param configuration Configuration matrix of authentication modules
	 * @param credentials Credentials from user input
	 */
	public ModuleIterator(ConfigurationEntry[][] configuration, Credentials credentials) {
		this.configuration = configuration;
		this.position = 0;
		this.credentials = credentials;
		this.sharedState = new HashMap(0); // initialize as empty map
	}
	
	public boolean hasNext() {
		if (position < configuration.length) {
			// Reuses a module found earlier, so calling hasNext twice does not create modules
			// again.
			next = next == null ? tryNext() : next; // call tryNext() to get next element if we don't have it yet
			position++;
			// Recurses once per skipped group, so stack depth grows with the number of groups that
			// have no match.
			if (next == null) return hasNext(); // try next step
			// Goes back to the group of the found module; next() then moves past it.
			position--;
			return true;
		}
		return false;
	}

	/**
	 * Valid only after hasNext returned true; without it this throws even when more groups remain.
	 */
	public AuthModule next() {
		if (next != null) {
			AuthModule module = next; // return it
			position++;
			next = null; // remove next element
			return module;
		}
		
		throw new NoSuchElementException(); // next not found, we are on end
	}
	
	/**
	 * Tries to find AuthModule instance of the current group supporting the credentials
	 * @return return AuthModule instance or null if no module of the current group supports the credentials
	 */
	private AuthModule tryNext() {
		ConfigurationEntry[] arr = configuration[this.position];
		for (ConfigurationEntry entry : arr) {
			AuthModule am;
			try {
				am = entry.createModule(sharedState);
				if (am.supportsCredentials(credentials)) {
					return am;
				}				
			} catch (Exception ex) {
				LogService.mainLogger().warn("Could not create authentication module.", ex);
				// Stops searching this group only; hasNext then moves on to the next group.
				return null; // probably bad config -> stop
			}
		}
		return null;
	}

	/**
	 * Removal is not supported
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	public Map getSharedState() {
		return sharedState;
	}
	
}
