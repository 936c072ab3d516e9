/*
 * Record passed by reference to the native initModule and checkUpdate, holding a timestamp,
 * antivirus state flags and a plugin-name buffer. AvModuleLibraryWrapperImplDummy reads
 * internalAvUsed from it and sets internalAvRunning and antivirusModuleStatus through it.
 */
package com.dorrinia.workspace.antivir.avmodule;

import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

public class CIOParams extends Structure {

    public static class ByReference extends CIOParams implements Structure.ByReference {
    }

    /**
     * lastUpdateCheck - datum vytvoření databáze
     */
   public long             lastUpdateCheck;
   public boolean          internalAvRunning;
   public boolean          externalAvRunning;
   
   //je vyžadován wrkspace AV?
   public boolean          internalAvUsed; 	// in
   
   //modul běží, ale nepracuje správně
   public boolean 			antivirusModuleStatus;
   
   /**
    * Read and written through STR_BYTE_CONV by getExternalAvPlugin and setExternalAvPlugin; the
    * setter replaces the array, which must stay AV_STRING_SIZE bytes to keep the field's size.
    */
   public byte[]      		externalAvPlugin = AvUtils.createStringBytes();

    /**
     * Definice parametru-List of Fields in Record
     * @return List of Fields in Record
     */
    @Override
    protected List getFieldOrder() {
        // JNA lays fields out in this list's order, not declaration order, so externalAvPlugin
        // sits before antivirusModuleStatus in native memory; keep this list matching the native
        // record when editing either.
        return new ArrayList() {
            {
                add("lastUpdateCheck");
                add("internalAvRunning");
                add("externalAvRunning");
                add("internalAvUsed");
                add("externalAvPlugin");
                add("antivirusModuleStatus");
            }
        };
    }


	public final long getLastUpdateCheck() {
		return lastUpdateCheck;
	}


	public final void setLastUpdateCheck(long lastUpdateCheck) {
		this.lastUpdateCheck = lastUpdateCheck;
	}


	public final boolean isInternalAvRunning() {
		return internalAvRunning;
	}


	public final boolean isExternalAvRunning() {
		return externalAvRunning;
	}


	public final boolean isInternalAvUsed() {
		return internalAvUsed;
	}


	public final void setInternalAvUsed(boolean internalAvUsed) {
		this.internalAvUsed = internalAvUsed;
	}


	public final String getExternalAvPlugin() {
		return AvUtils.STR_BYTE_CONV.toString(externalAvPlugin);
	}


	public final void setExternalAvPlugin(String externalAvPlugin) {
		this.externalAvPlugin = AvUtils.STR_BYTE_CONV.toBytes(externalAvPlugin);
	}


	public final boolean isAntivirusModuleStatus() {
		return antivirusModuleStatus;
	}
	
	/**
	 * Unlike the other accessors, these two setters are not final; the dummy wrapper calls both
	 * with false.
	 */
	public void setAntivirusModuleStatus(boolean antivirusModuleStatus) {
		this.antivirusModuleStatus = antivirusModuleStatus;
	}
	
	public void setInternalAvRunning(boolean internalAvRunning) {
		this.internalAvRunning = internalAvRunning;
	}

}
