/*
 * Orchestration whose registerApp and destroy calls both do nothing.
 */
package com.dorrinia.workspace.cloud;

public class NoopOrchestration implements Orchestration {

	@Override
	public void registerApp() {}

	@Override
	public void destroy() {}

}
