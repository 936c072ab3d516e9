/*
 * Exception for a failed file check that carries the checked file, its original name and a
 * CCheckResult.AvResult code alongside the message; toString prints all four values.
 */
package com.dorrinia.workspace.antivir.exception;

import com.dorrinia.workspace.antivir.avmodule.CCheckResult;

/**
 * Thrown when the check for file fails for another than license related reason
 *
 */
public class AntivirCheckFailedException extends AntivirException {

    private String file;
    private CCheckResult.AvResult resultCode;
    private String origName;

    /**
     * No argument is checked for null; each value is stored as given and appears as null in
     * toString when absent.
     */
    public AntivirCheckFailedException(String file, String origName, CCheckResult.AvResult resultCode, String message) {
        super(message);
        this.file = file;
        this.origName = origName;
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "{" +
               "file=" + file + ", origName=" + origName + ", message=" + getMessage() +
               ", resultCode=" + resultCode + '}';
    }

    public String getFile() {
        return file;
    }

    public String getOrigName() {
        return origName;
    }

    public CCheckResult.AvResult getResultCode() {
        return resultCode;
    }

}
