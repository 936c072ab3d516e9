package com.dorrinia.workspace.antivir.avmodule;

import com.sun.jna.Callback;

/**
 * Interface for callback defined in avmodule, called when avmodule crashes,
 * can be used to log additional crash information.
 */
public interface K_AVMODULE_CRASH_CALLBACK extends Callback {
    /**
     * Called from native code, so it must not throw; keep a strong reference to the callback
     * object for as long as native code can call it.
     */
    void invoke();
}
