/*
 * Routes native module log messages to application loggers by the flags in their log type.
 */
package com.dorrinia.workspace.antivir;

import com.dorrinia.workspace.antivir.avmodule.K_AVMODULE_LOG_CALLBACK;
import com.dorrinia.workspace.logs.LogService;

public class DefaultLogCallback implements K_AVMODULE_LOG_CALLBACK {

	/**
	 * Flags are tested separately, so a type with both error and warning bits is logged twice.
	 */
	@Override
	public void invoke(int logType, String msg) {

		// logType is a bit mask of AV module log types
		if ((logType & TYPE_DEBUG) != 0 ||
				(logType & TYPE_PROGRESS) != 0) {
			LogService.antivirDebugLogger().debug(msg);
		}
		if ((logType & TYPE_ERROR) != 0) {
			LogService.errorLogger().error(msg);
		}
		if ((logType & TYPE_SECURITY) != 0) {
			LogService.securityLogger().info(msg);
		}
		if ((logType & TYPE_WARNING) != 0) {
			LogService.mainLogger().warn(msg);
		}
	}

}
