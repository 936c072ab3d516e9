package com.dorrinia.workspace.search;

import com.dorrinia.workspace.WorkspaceServerException;

import org.apache.lucene.search.Query;

/**
 * A stateful cursor over search results; call performQuery before the other methods.
 */
public interface SearchSession {

	/**
	 * Send the query and return results from numbered position onwards
	 * @param query
	 * @param start
	 * @param limit
	 */
	SearchSession performQuery( Query query, int start, int limit ) throws WorkspaceServerException;

	/**
	 * Returns the number of total results
	 * @return
	 */
	long getResultSize();

	/**
	 * Returns true if there is more records in this session
	 * @return
	 */
	boolean hasNext();

	/**
	 * Returns the next record
	 * @return
	 */
	SearchResult next() throws WorkspaceServerException;

	/**
	 * Returns current position in the session (for the start parameter of performQuery)
	 * @return
	 */
	long getRowNumber();

	/**
	 * May hold no resources in some implementations, but callers should still call it.
	 */
	void close();
}
