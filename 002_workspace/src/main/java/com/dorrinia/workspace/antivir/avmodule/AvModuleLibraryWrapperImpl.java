/*
 * Adapts AvModuleLibrary to AvModuleLibraryWrapper by forwarding each call to the native binding
 * given at construction. It allocates the buffers and result records that the native calls fill,
 * and decodes text with AvUtils.STR_BYTE_CONV. It turns a false initModule result or an unaccepted
 * scan result into exceptions, and frees the native plugin list once it has become a Java array.
 */
package com.dorrinia.workspace.antivir.avmodule;

import com.dorrinia.workspace.antivir.exception.AntivirCheckFailedException;
import com.dorrinia.workspace.antivir.exception.AntivirInitFailedException;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

public class AvModuleLibraryWrapperImpl implements AvModuleLibraryWrapper {

    private AvModuleLibrary avModuleLibrary = null;

    public AvModuleLibraryWrapperImpl(AvModuleLibrary avModuleLibrary) {
        this.avModuleLibrary = avModuleLibrary;
    }

    @Override
    public void initModule(CIParams.ByReference iParams, CIOParams.ByReference ioParams) {
        // On false, getErrorMessages asks the module for its technical and display error texts,
        // which travel inside the thrown exception.
        boolean success = avModuleLibrary.initModule(iParams, ioParams);
        if (!success) {
        	ErrorMessages errorMessages = getErrorMessages();
        	throw new AntivirInitFailedException(errorMessages);
        }
    }

    @Override
    public void enableDebugLog(boolean enable) {
        avModuleLibrary.enableDebugLog(enable);
    }

    @Override
    public void setLogCallback(K_AVMODULE_LOG_CALLBACK callback) {
        avModuleLibrary.setLogCallback(callback);
    }

    @Override
    public void setCrashCallback(K_AVMODULE_CRASH_CALLBACK callback) {
        avModuleLibrary.setCrashCallback(callback);
    }

    @Override
    public void closeModule() {
        avModuleLibrary.closeModule();
    }

    @Override
    public CPluginList[] listPlugins(CIParams.ByReference iParams) {
        // Out parameter that the native call sets to the number of list entries.
        IntByReference usedItems = new IntByReference();
        CPluginList.ByReference listPlugins = avModuleLibrary.listPlugins(usedItems, iParams);
        // toArray builds usedItems structures laid out back to back from the returned one, so the
        // native list may be freed only after this line.
        Structure[] structs = listPlugins.toArray(usedItems.getValue());
        avModuleLibrary.freeListPlugins(listPlugins.getPointer());
        // The cast holds because JNA creates the array with the structure's own class.
        return (CPluginList[]) structs;
    }

    @Override
    public ErrorMessages getErrorMessages() {
        byte[] errMsgTech = AvUtils.createStringBytes();
        byte[] errMsgDisplay = AvUtils.createStringBytes();

        avModuleLibrary.getErrorMessages(errMsgTech, errMsgDisplay);
        return new ErrorMessages(errMsgTech, errMsgDisplay);
    }

    @Override
    public void testFile(String fileNameAnsi, String origFileNameAnsi) {
        CCheckResult.ByReference result = new CCheckResult.ByReference();
        avModuleLibrary.TestFile(fileNameAnsi, origFileNameAnsi, result);
        // Only AvNoVirus and AvCheckImpossible return normally; for example, resultCode 3 maps to
        // AvVirusFound and throws with both file names, the code and the decoded message.
        if (result.getResultCode() != CCheckResult.AvResult.AvNoVirus && result.getResultCode() != CCheckResult.AvResult.AvCheckImpossible) {
        	throw new AntivirCheckFailedException(fileNameAnsi, 
        			origFileNameAnsi, 
        			result.getResultCode(), 
        			result.getCheckMsg());
        }
    }

    @Override
    public String getPluginDescription(CCheckResult.AvDispNumber which) {
        byte[] description = AvUtils.createStringBytes();
        // AvPrimary is sent as 0 and AvSecondary as 1.
        avModuleLibrary.getPluginDescription(which.ordinal(), description);
        return AvUtils.STR_BYTE_CONV.toString(description);
    }

    @Override
    public void checkUpdate(CIParams.ByReference iparams, CIOParams.ByReference ioparams, boolean updateNow) {
        avModuleLibrary.checkUpdate(iparams, ioparams, updateNow);
    }
}
