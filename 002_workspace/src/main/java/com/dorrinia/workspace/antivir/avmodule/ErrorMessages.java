/*
 * Holds two error texts converted from native byte buffers by the shared converter in AvUtils;
 * toString yields only the internal text.
 */
package com.dorrinia.workspace.antivir.avmodule;

/**
 * Container for internal and external error messages
 */
public class ErrorMessages {

    private String internal;
    private String external;

    /**
     * Both buffers are converted once here, so the getters return stored strings and the byte
     * arrays are not kept.
     */
    public ErrorMessages(byte[] internal, byte[] external) {
        setExternal(external);
        setInternal(internal);
    }

    public final String getInternal() {
        return internal;
    }

    public final String getExternal() {
        return external;
    }

    protected final void setInternal(byte[] internal) {
        this.internal = AvUtils.STR_BYTE_CONV.toString(internal);
    }

    protected final void setExternal(byte[] external) {
        this.external = AvUtils.STR_BYTE_CONV.toString(external);
    }

    @Override
    public String toString() {
        return this.getInternal();
    }

}
