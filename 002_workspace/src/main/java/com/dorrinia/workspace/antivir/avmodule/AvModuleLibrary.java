/*
 * JNA binding to the native antivirus module, where each method maps to the native function of the
 * same name and takes this package's structures and callbacks. The byte-array parameters are
 * output buffers that the native side fills; the wrapper sizes them with
 * AvUtils.createStringBytes.
 */
package com.dorrinia.workspace.antivir.avmodule;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface AvModuleLibrary extends Library {

    boolean initModule(CIParams.ByReference iParams, CIOParams.ByReference ioParams);
    void TestFile(String fileNameAnsi, String origFileNameAnsi, CCheckResult.ByReference result);
    void enableDebugLog(boolean enable);
    void setLogCallback(K_AVMODULE_LOG_CALLBACK callback);
    void setCrashCallback(K_AVMODULE_CRASH_CALLBACK callback);
    void closeModule();
    void freeListPlugins(Pointer listPlugins);
    CPluginList.ByReference listPlugins(IntByReference usedItems, CIParams.ByReference iParams);
    void getPluginDescription(int index, byte[] description);
    void getErrorMessages(byte[] errMsgTech, byte[] errMsgDis);
    boolean checkUpdate(CIParams.ByReference iparams, CIOParams.ByReference ioparams, boolean updateNow); 
}
