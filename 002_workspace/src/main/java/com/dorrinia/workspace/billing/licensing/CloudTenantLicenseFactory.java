package com.dorrinia.workspace.billing.licensing;

import com.dorrinia.zilla.model.License;

/**
 * Factory for creating current tenant's cloud limits, according to the limit type.
 * 
 */
public interface CloudTenantLicenseFactory {
    
    /**
     * Creates freemium user's limits, based on network data or local data
     * 
     * @param mirilioLicense freemium license received from Mirilio
     * @return 
     */
    public FreemiumCloudTenantLicense createFreemiumLicense(License mirilioLicense);
    
    /**
     * Creates cloud premium limits, based on network data (from Mirilio) or
     * local data
     * 
     * @param mirilioLicense premium license received from Mirilio
     * @return 
     */
    public PremiumCloudTenantLicense createPremiumLicense(License mirilioLicense);
}
