/*
 * Fans one log callback out to many: each invoke passes the log type and message to every callback
 * in the set. The HashSet ignores duplicate registrations and delivers in no fixed order.
 */
package com.dorrinia.workspace.antivir;

import com.dorrinia.workspace.antivir.avmodule.K_AVMODULE_LOG_CALLBACK;

import java.util.HashSet;
import java.util.Set;

public class LogCallbackWrapper implements K_AVMODULE_LOG_CALLBACK {

	Set<K_AVMODULE_LOG_CALLBACK> logCallbacks = new HashSet<>();
	
	@Override
	public void invoke(int logType, String msg) {
		for (K_AVMODULE_LOG_CALLBACK logCallback : logCallbacks) {
			logCallback.invoke(logType, msg);
		}
	}
	
	public void addLogCallback(K_AVMODULE_LOG_CALLBACK logCallback) {
		logCallbacks.add(logCallback);
	}

	public void removeLogCallback(K_AVMODULE_LOG_CALLBACK logCallback) {
		logCallbacks.remove(logCallback);
	}

}
