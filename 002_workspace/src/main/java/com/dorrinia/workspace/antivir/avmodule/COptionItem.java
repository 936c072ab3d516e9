/*
 * JNA record of three inline text buffers, name, option and value, that CIParams.avirOptions
 * points to. Its accessors convert each buffer through AvUtils.STR_BYTE_CONV, and toString shows
 * the decoded texts.
 */
package com.dorrinia.workspace.antivir.avmodule;

import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

public class COptionItem extends Structure {
	
	public static class ByReference extends COptionItem implements Structure.ByReference {
    }


   public byte[]       name = AvUtils.createStringBytes();
   public byte[]       option = AvUtils.createStringBytes();
   public byte[]       value = AvUtils.createStringBytes();


    /**
     * Definice parametru-List of Fields in Record
     * @return List of Fields in Record
     */
    @Override
    protected List getFieldOrder() {
        // JNA lays the three buffers out in this order, 1024 bytes each, so one item spans 3072
        // bytes.
        return new ArrayList() {
            {
                add("name");
                add("option");
                add("value");
            }
        };
    }
    
    public String getName() {
    	return AvUtils.STR_BYTE_CONV.toString(name);
    }
    
    public String getOption() {
    	return AvUtils.STR_BYTE_CONV.toString(option);
    }
    
    public String getValue() {
    	return AvUtils.STR_BYTE_CONV.toString(value);
    }
    
    
    /**
     * Setters replace the buffer with the converter's output, which must stay AV_STRING_SIZE long
     * to keep the 3072-byte item size.
     */
    public void setName(final String name) {
		this.name = AvUtils.STR_BYTE_CONV.toBytes(name);
	}
    
    public void setOption(String option) {
		this.option = AvUtils.STR_BYTE_CONV.toBytes(option);
	}
    
    public void setValue(String value) {
		this.value = AvUtils.STR_BYTE_CONV.toBytes(value);
	}

	@Override
	public String toString() {
		return "COptionItem [name=" + getName() + ", option=" + getOption() + ", value=" + getValue() + "]";
	}
    
}
