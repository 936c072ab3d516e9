/*
 * Builds CloudTenantLicense objects for the current tenant, in freemium or premium form, and
 * applies them through update. getLocalLicense chooses the form from the holder's account status
 * and passes no License. getMirilioLicense fetches the tenant's current License and chooses the
 * form from isFreeTrial. readMirilioLicense finds the account by the tenant's public ID, reads its
 * current license and closes the manager's connections in a finally block. updateFromLocal and
 * updateFromMirilio pair each source with update.
 */
package com.dorrinia.workspace.billing.licensing;

import com.dorrinia.workspace.billing.AccountStatus;
import com.dorrinia.workspace.billing.MirilioProvider;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.zilla.controller.LicenseManager;
import com.dorrinia.zilla.model.License;
import com.dorrinia.zilla.util.ZManager;
import com.mirilio.api.object.Account;
import com.mirilio.zilla.controller.AccountManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Access provider for Mirilio limits
 *
 */
@Singleton
public class CloudTenantLicenseProvider {

    private MirilioProvider mirilioProvider;
    private TenantStorage storage;
    private LicenseHolder licenseHolder;
    private CloudTenantLicenseFactory licenseFactory;

    @Inject
    public void setMirilioProvider(MirilioProvider mirilioProvider) {
        this.mirilioProvider = mirilioProvider;
    }

    @Inject
    public void setStorage(TenantStorage storage) {
        this.storage = storage;
    }

    @Inject
    public void setLimits(LicenseHolder licenseHolder) {
        this.licenseHolder = licenseHolder;
    }

    @Inject
    public void setLicenseFactory(CloudTenantLicenseFactory licenseFactory) {
        this.licenseFactory = licenseFactory;
    }    
    
    /**
     * This licese is from local storage; compounds of Dorrinia properties,
     * which are persisted in Cloud.
     * 
     * @return 
     */
    public CloudTenantLicense getLocalLicense() {
        
        CloudTenantLicense license;
        // Only FREE selects freemium. Every other status builds a premium license, which then
        // reads all its limits from the holder because no License is passed.
        if (licenseHolder.getAccountStatus().equals(AccountStatus.FREE)) {
            license = licenseFactory.createFreemiumLicense(null);
        } else {
            license = licenseFactory.createPremiumLicense(null);
        }
        
        return license;
    }

    /**
     * License is creatred directly from Mirilio user account; returned object
     * is a holder of all user tenant limits.
     * 
     */
    public CloudTenantLicense getMirilioLicense() throws Exception {
                
        // Throws when the connection is not enabled, when no account matches, or when the license
        // is empty. There is no fallback to local values here.
        License mirilioLicense = readMirilioLicense();

        CloudTenantLicense license;
        if (mirilioLicense.isFreeTrial()) {
            license = licenseFactory.createFreemiumLicense(mirilioLicense);
        } else {
            license = licenseFactory.createPremiumLicense(mirilioLicense);
        }

        return license;
    }    
    
    private License readMirilioLicense() throws Exception {
        String tenantId = storage.getCurrent().getPublicId();
        ZManager zm = mirilioProvider.getManager();
        zm.connectZApi();

        License license = null;
        // The finally block closes the manager's connections whether the lookup succeeds or
        // throws.
        try {
            LicenseManager licenseManager = new LicenseManager(zm);
            AccountManager am = new AccountManager(zm);
            // The tenant's public ID serves as the account number for the lookup.
            Account account = am.getAccountByAccountNumber(tenantId);
            if (null == account) {
                LogService.mainLogger().warn("Couldn't find Mirilio Account for Tenant ID = {}", tenantId);
                throw new Exception("Couldn't find Mirilio Account for Tenant ID = " + tenantId);
            }
            license = licenseManager.getCurrentLicense(account.getId());
            if (license == null) {
                throw new Exception("Empty Mirilio license");
            }
        } finally {
            zm.closeConnections();
        }
        return license;
    }         
    /**
     * Just delegates to implementation's update
     * @throws Exception 
     */
    public void updateFromLocal() throws Exception {
        // For a freemium result, update deletes the limit properties instead of writing them.
        CloudTenantLicense license = getLocalLicense();
        license.update();
    }
    
    /**
     * Just delegates to remote storage's update
     * @throws Exception 
     */
    public void updateFromMirilio() throws Exception {
        // Exceptions from the fetch or the update propagate to the caller. The callout servlet
        // reports them as status 500.
        CloudTenantLicense license = getMirilioLicense();
        license.update();
    }    
}
