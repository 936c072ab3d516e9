/*
 * Java-facing contract over the native module. initModule and testFile return nothing, so
 * implementations report failure by throwing. listPlugins, getErrorMessages and
 * getPluginDescription return decoded Java values instead of raw buffers.
 */
package com.dorrinia.workspace.antivir.avmodule;

public interface AvModuleLibraryWrapper {
    void initModule(CIParams.ByReference iParams, CIOParams.ByReference ioParams);
    void enableDebugLog(boolean enable);
    void setLogCallback(K_AVMODULE_LOG_CALLBACK callback);
    void setCrashCallback(K_AVMODULE_CRASH_CALLBACK callback);
    void closeModule();
    CPluginList[] listPlugins(CIParams.ByReference iParams);
    ErrorMessages getErrorMessages();
    void testFile(String fileNameAnsi, String origFileNameAnsi);
    String getPluginDescription(CCheckResult.AvDispNumber which);
    void checkUpdate(CIParams.ByReference iparams, CIOParams.ByReference ioparams, boolean updateNow);
}
