package com.dorrinia.workspace.directory;

import org.apache.commons.lang.ArrayUtils;

/**
 * JNDI search controls that can add attributes to the returned ones.
 */
public class SearchControls extends javax.naming.directory.SearchControls {

	/**
	 * Adds attributes to those returned. Without returning attributes set, all attributes are
	 * returned; after this call only those added.
	 */
	public void addReturningAttributes(String... attributes) {
		// A null current list counts as empty, so the first call returns exactly the given
		// attributes.
		setReturningAttributes((String[]) ArrayUtils.addAll(getReturningAttributes(), attributes));
	}
}
