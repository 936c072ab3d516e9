/*
 * Implements AvModuleLibraryWrapper without calling the native library. initModule reports the
 * module as not running and throws only when the internal antivirus is required, and testFile
 * always throws. Listing and description return empty values, and the rest do nothing or return
 * null.
 */
package com.dorrinia.workspace.antivir.avmodule;

import com.dorrinia.workspace.antivir.exception.AntivirCheckFailedException;
import com.dorrinia.workspace.antivir.exception.AntivirInitFailedException;

public class AvModuleLibraryWrapperImplDummy implements AvModuleLibraryWrapper {
	
	/**
	 * Built once in the constructor and reused by every AntivirInitFailedException that initModule
	 * throws.
	 */
	private ErrorMessages errorMessages;

	public AvModuleLibraryWrapperImplDummy(AvModuleLibrary avModuleLibrary) {
		// Each text carries an explicit trailing NUL, encoded by getBytes with the platform
		// default charset.
		String tech = "AV module error\0";
		String disp = "\0";
		errorMessages = new ErrorMessages(tech.getBytes(), disp.getBytes());
	}
	
	@Override
	public void initModule(CIParams.ByReference iParams,
			CIOParams.ByReference ioParams) {
		// pokud chceme pustit antivir bez modulu, vypnout jej
		ioParams.setInternalAvRunning(false);
		ioParams.setAntivirusModuleStatus(false);
		// pokud ma Workspace AV bezet, a nebezi, vyhodime vyjimku
		if (ioParams.isInternalAvUsed()) {
			throw new AntivirInitFailedException(errorMessages);
		}
	}

	@Override
	public void enableDebugLog(boolean enable) {
		
	}

	@Override
	public void setLogCallback(K_AVMODULE_LOG_CALLBACK callback) {
		
	}

	@Override
	public void setCrashCallback(K_AVMODULE_CRASH_CALLBACK callback) {
		
	}

	@Override
	public void closeModule() {
		
	}

	@Override
	public CPluginList[] listPlugins(
			CIParams.ByReference iParams) {
		
		// An empty array rather than null, so callers can loop over it.
		return new CPluginList[0];
	}

	@Override
	public ErrorMessages getErrorMessages() {
		
		return null;
	}

	@Override
	public void testFile(String fileNameAnsi, String origFileNameAnsi) {
		// Every call fails with AvCheckedFailed, so no file passes testFile with this wrapper.
		CCheckResult.AvResult result = CCheckResult.AvResult.AvCheckedFailed;
		String msg = "Check failed";
		throw new AntivirCheckFailedException(fileNameAnsi, origFileNameAnsi, result, msg);
	}

	@Override
	public String getPluginDescription(CCheckResult.AvDispNumber which) {
		return "";
	}

	@Override
	public void checkUpdate(
			CIParams.ByReference iparams,
			CIOParams.ByReference ioparams,
			boolean updateNow) {
		
	}

}
