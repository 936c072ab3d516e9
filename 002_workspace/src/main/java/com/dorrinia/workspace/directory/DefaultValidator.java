package com.dorrinia.workspace.directory;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.springframework.ldap.pool.DirContextType;
import org.springframework.ldap.pool.validation.DefaultDirContextValidator;

/**
 * Validator of pooled LDAP connections, which looks up the search base. validate() does the same
 * lookup as validateDirContext() but lets the failure through, so a connection test can report it.
 */
public class DefaultValidator extends DefaultDirContextValidator {

	/**
	 * @return true if the search base was found
	 * @throws NamingException when the search fails, e.g. the server refuses the connection or the
	 * base does not exist
	 */
	public boolean validate(DirContextType contextType, DirContext dirContext) throws NamingException {
		// Uses the base, filter and controls the parent validator is configured with. Any
		// NamingException reaches the caller instead of becoming false.
		NamingEnumeration<SearchResult> results = dirContext.search(getBase(), getFilter(), getSearchControls());
		try {
			// A search that succeeds but finds nothing gives false, not an exception.
			return results.hasMore();
		} finally {
			// Closed in finally, so the results are released even when hasMore throws.
			results.close();
		}
	}
}
