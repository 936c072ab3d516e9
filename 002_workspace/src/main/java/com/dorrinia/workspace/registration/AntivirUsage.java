/*
 * A LicenseUsage row whose extension column is preset to the antivirus identifier instead of the
 * default product name.
 */
package com.dorrinia.workspace.registration;

public class AntivirUsage extends LicenseUsage {

    private static final long serialVersionUID = 1L;

    public AntivirUsage(long usedAccounts, long licensedAccounts, long occupiedSpace) {
        super("AV-Sophos", usedAccounts, licensedAccounts, occupiedSpace);
    }
    
}
