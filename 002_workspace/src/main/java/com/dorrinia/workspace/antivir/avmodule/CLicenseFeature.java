/*
 * JNA record pairing a plugin name with a license value, each an inline 1024-byte buffer laid out
 * in that order.
 */
package com.dorrinia.workspace.antivir.avmodule;

import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

public class CLicenseFeature extends Structure {

    public static class ByReference extends COptionItem implements Structure.ByReference {
    }

   public byte[]      pluginName = AvUtils.createStringBytes();
   public byte[]      licenseValue = AvUtils.createStringBytes();

    /**
     * Definice parametru-List of Fields in Record
     * @return List of Fields in Record
     */
    @Override
    protected List getFieldOrder() {
        // Layout order for JNA; both names must match the public fields exactly.
        return new ArrayList() {
            {
                add("pluginName");
                add("licenseValue");
            }
        };
    }

}
