/*
 * Called by the native module on a crash; it only logs an error and restarts nothing itself.
 */
package com.dorrinia.workspace.antivir;

import com.dorrinia.workspace.antivir.avmodule.K_AVMODULE_CRASH_CALLBACK;
import com.dorrinia.workspace.logs.LogService;

/**
 * AV module crash callback
 */
public class CrashCallback implements K_AVMODULE_CRASH_CALLBACK {

	@Override
	public void invoke() {
		LogService.errorLogger().error("Antivirus crashed. Will be restarted again.");
	}
}
