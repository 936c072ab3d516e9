package com.dorrinia.workspace.antivir.avmodule;

import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapping structure for information about plugin. Contains array of options.
 * This structure MUST BE in sync with structure named CPluginList defined in avmodule source code.
 */
public class CPluginList extends Structure {

    // mandatory included structure of type avir_plugin_info
    public avir_plugin_info pluginInfo;

    /**
     * Number of entries the native side placed at avirOptions; getAvirOptions reads exactly this
     * many, so it must match the native array length.
     */
    public int countOfAvirOptions;
    // array of options supported by the plugin
    public COptionItem.ByReference avirOptions = new COptionItem.ByReference();

    //It is necessary to maintain order of structure fields during marshalling/unmarshalling
    @Override
    protected List getFieldOrder() {
        // JNA lays out native memory in this order, so it must match the native struct field order
        // exactly; renaming a field requires renaming its string here too.
        return new ArrayList() {{
                add("pluginInfo");
                add("countOfAvirOptions");
                add("avirOptions");
            }};
    }

    // convenience method for obtaining array of COptionItem[]
    public COptionItem[] getAvirOptions() {
        // avirOptions is assumed to be an array of size equal to parameter countOfAvirOptions
        if (avirOptions == null || countOfAvirOptions <= 0) {
            return new COptionItem[0];
        }
        Structure[] structs = avirOptions.toArray(countOfAvirOptions);
        // This cast relies on toArray returning an array of the element's own class; a count
        // of zero or less never reaches toArray.
        return (COptionItem[]) structs;
    }

    public static class ByReference extends CPluginList implements Structure.ByReference {}

    @Override
    public String toString() {
        // Printing reads native memory through getAvirOptions on every call, and the array itself
        // prints as a type and hash, not its contents.
        return "CPluginList [pluginInfo=" + pluginInfo + ", countOfAvirOptions=" + countOfAvirOptions + ", avirOptions=" + getAvirOptions() + "]";
    }
}
