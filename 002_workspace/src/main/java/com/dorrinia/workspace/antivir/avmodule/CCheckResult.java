/*
 * Result record that the native TestFile fills for one scanned file, with enum views of its
 * integer codes and a decoded message.
 */
package com.dorrinia.workspace.antivir.avmodule;

import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

public class CCheckResult extends Structure {

    public static enum AvDispNumber {
        AvPrimary,
        AvSecondary,
        AvLastNo;
    }

    public static enum AvResult {
        AvCheckedFailed,
        AvCheckImpossible,
        AvNoVirus,
        AvVirusFound;
    }

    public static class ByReference extends CCheckResult implements Structure.ByReference {
    }

    public int resultCode;
    public int pluginNumber;
    public byte[] checkMsg = AvUtils.createStringBytes();
    /**
     * reinitializace antiviru
     */
    public int reInitNeeded;
    
    protected List getFieldOrder() {
        return new ArrayList() {
            {
                add("resultCode");
                add("pluginNumber");
                add("checkMsg");
                add("reInitNeeded");

            }
        };
    }

    /**
     * Maps the native index to AvDispNumber by ordinal: 0 is AvPrimary and 1 is AvSecondary, and a
     * value outside 0–2 throws ArrayIndexOutOfBoundsException.
     */
    public CCheckResult.AvDispNumber getPluginNumber(){
        return CCheckResult.AvDispNumber.values()[pluginNumber];
    }

    /**
     * Same ordinal lookup: resultCode 2 yields AvNoVirus and 3 yields AvVirusFound, while values
     * outside 0–3 throw.
     */
    public CCheckResult.AvResult getResultCode(){
        return CCheckResult.AvResult.values()[resultCode];
    }

    public String getCheckMsg(){
        return AvUtils.STR_BYTE_CONV.toString(checkMsg);
    }

	public int getReInitNeeded() {
		return reInitNeeded;
	}
    
}
