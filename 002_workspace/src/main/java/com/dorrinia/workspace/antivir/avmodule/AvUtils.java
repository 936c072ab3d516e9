/*
 * Shared 1024-byte size and UTF-8 converter for the fixed text buffers exchanged with the native
 * module.
 */
package com.dorrinia.workspace.antivir.avmodule;

public class AvUtils {

    public static final int AV_STRING_SIZE = 1024;
    public static final StringBytesConverter STR_BYTE_CONV = new StringBytesConverter("UTF8", AV_STRING_SIZE);

    public static byte[] createStringBytes(){
        return new byte[AV_STRING_SIZE];
    }

}
