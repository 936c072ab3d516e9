/*
 * Contract: registerApp announces this application, destroy releases what registration holds.
 */
package com.dorrinia.workspace.cloud;

public interface Orchestration {
	public void registerApp();
	public void destroy();
}
