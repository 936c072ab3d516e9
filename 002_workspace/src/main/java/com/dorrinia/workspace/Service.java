/*
 * Lifecycle contract: init may throw checked exceptions, shutdown may not.
 */
package com.dorrinia.workspace;

public interface Service
{

	void init() throws Exception;

	void shutdown();
}
