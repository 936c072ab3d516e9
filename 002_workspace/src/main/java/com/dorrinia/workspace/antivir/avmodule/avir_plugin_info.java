package com.dorrinia.workspace.antivir.avmodule;

import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapping structure for information about antiviral plugin, it is part of CPluginList struct
 * This structure MUST BE in sync with structure named avir_plugin_info defined in antivir plugin sources.
 */
public class avir_plugin_info extends Structure {

    /**
     * The array lengths set the native struct size and must equal the native char array sizes; JNA
     * maps arrays inline, so reassigning a field to a different length breaks the layout.
     */
    public byte[] name = new byte[64];
    public byte[] description = new byte[128];
    public byte[] license_feature = new byte[64];
    /**
     * JNA maps a Java boolean to a native int by default, so the native field must be int-sized
     * for the layout to line up.
     */
    public boolean is_multithreaded;

    //It is necessary to maintain order of structure fields during marshalling/unmarshalling
    @Override
    protected List getFieldOrder() {
        // Marshalling order must match the native avir_plugin_info declaration.
        return new ArrayList() {{
                add("name");
                add("description");
                add("license_feature");
                add("is_multithreaded");
            }};
    }

    /**
     * Each getter decodes on every call, stopping at the first zero byte.
     */
    public final String getName() {
        return AvUtils.STR_BYTE_CONV.toString(name);
    }

    public final String getDescription() {
        return AvUtils.STR_BYTE_CONV.toString(description);
    }

    public final String getLicenseFeature() {
        return AvUtils.STR_BYTE_CONV.toString(license_feature);
    }

    public final boolean isMultiThreaded() {
        return is_multithreaded;
    }
}
