package com.dorrinia.workspace.antivir.avmodule;

import com.sun.jna.Callback;

/**
 * This callback interface can be passed to the native library to handle logging inside library.
 * Bitwise sum of values can be used to specify allowed log types.
 */
public interface K_AVMODULE_LOG_CALLBACK extends Callback {

    /**
     * These are bit flags, so values combine with OR, as in TYPE_ERROR | TYPE_WARNING = 3; a new
     * type must use the next power of two, 32.
     */
    int TYPE_ERROR      = 1;
    int TYPE_WARNING    = 2;
    int TYPE_DEBUG      = 4;
    int TYPE_SECURITY   = 8;
    int TYPE_PROGRESS   = 16;

    /**
     * Called from a native thread; logType is a single flag or a mask of the values above.
     */
    void invoke(int logType, String msg);
}
