/*
 * Limits for freemium tenants. The user count, thresholds and file size come from the holder, and
 * the thresholds and file size fall back to the defaults when the holder's value is not positive.
 * Maximum space always comes from the default formula, using the user count captured at
 * construction. isRemote is never consulted, so a fetched License does not change these values.
 * update removes the six limit properties instead of writing them, then fires LicenseChangedEvent.
 */
package com.dorrinia.workspace.billing.licensing;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.dorrinia.workspace.billing.AccountStatus;
import com.dorrinia.workspace.cloud.CloudProperties;
import com.dorrinia.workspace.licensing.LicenseChangedEvent;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.zilla.model.License;

import java.util.ArrayList;
import java.util.List;

/**
 * Limits for cloud Freemium tenants: users, file and space limits, thresholds.
 * 
 */
public class FreemiumCloudTenantLicense extends CloudTenantLicense {
    
    @Inject
    public FreemiumCloudTenantLicense(@Assisted License mirilioLicense, CloudProperties cloudProperties, TenantStorage storage) {
        super(mirilioLicense, cloudProperties, storage);
    }

    
    @Override
    public AccountStatus getAccountStatus() {
        return AccountStatus.FREE;
    }
    
    @Override
    public long getMaxUsers() {
        // Returns the holder's value as is, with no fallback to the defaults.
        return licenseHolder.getMaxUsers();
    }
    
    @Override
    public long getMaxSpaceBytes() {
        // Uses the usedUsers snapshot, so with 4 users the worked example in
        // DefaultCloudLimitsProvider gives 6000.
        return defLimits.getFreemiumMaxSpaceBytes(usedUsers);
    }

    @Override
    public double getTresholdWarning() {
        double warn = licenseHolder.getTresholdWarning();
        // Zero or a negative value counts as unset and falls back to the default.
        if (warn > 0) {
            return warn;
        }
        return defLimits.getTresholdWarning();
    }

    @Override
    public double getTresholdBlock() {
        double block = licenseHolder.getTresholdBlock();
        if (block > 0) {
            return block;
        }
        return defLimits.getTresholdBlock();
    }

    @Override
    public long getFileMaxSizeBytes() {
        long maxF = licenseHolder.getFileMaxSizeBytes();
        if (maxF > 0) {
            return maxF;
        }
        return defLimits.getFileMaxSizeBytes();
    }
    
    /**
     * Freemium limits are ignored and removed from cloud
     * 
     * @throws Exception 
     */
    @Override
    public void update() throws Exception {
        List<String> names = new ArrayList<>();
        names.add("account.max.space");
        names.add("account.max.users");
        names.add("account.status");
        names.add("file.max.size");
        names.add("space.warn.threshold");
        names.add("space.block.threshold");
        
        // Removes the same six keys that CloudTenantLicense.update writes, so none of the getters
        // are consulted during update.
        cloudProperties.deleteProperties(names);
        //notify
        eventBus.fireEvent(new LicenseChangedEvent());
    }    
}
