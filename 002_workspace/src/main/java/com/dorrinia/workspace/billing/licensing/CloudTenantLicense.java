/*
 * Base for a tenant's license limits that can be written to the cloud properties. The constructor
 * records the tenant's public ID, the current user count, the used file-store size and an optional
 * fetched License. Subclasses supply the TenantLimits getters, and update writes their values as
 * six properties and then fires LicenseChangedEvent. The License arrives as an assisted
 * constructor argument, while the holder, the defaults and the event bus come by setter injection,
 * so subclass getters that use them work only once injection has finished.
 */
package com.dorrinia.workspace.billing.licensing;

import com.google.inject.assistedinject.Assisted;
import com.dorrinia.workspace.cloud.CloudProperties;
import com.dorrinia.workspace.events.EventBus;
import com.dorrinia.workspace.licensing.LicenseChangedEvent;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.zilla.model.License;

import java.util.Properties;

import javax.inject.Inject;

/**
 * Represents current user's limits stored in cloud (and configurable by Mirilio).
 * 
 */

public abstract class CloudTenantLicense implements TenantLimits {
    
    protected LicenseHolder licenseHolder;
    protected DefaultCloudLimitsProvider defLimits;
    protected CloudProperties cloudProperties;
    protected EventBus eventBus;
    
    /**
     * These three values are captured once at construction. Later changes in user count or space
     * are not reflected in the same object.
     */
    protected final String tenantId;
    protected final long usedSpaceBytes;
    protected final long usedUsers;
    protected License mirilioLicense;
    
    @Inject
    public CloudTenantLicense(@Assisted License mirilioLicense, CloudProperties cloudProperties, TenantStorage storage) {
        this.cloudProperties = cloudProperties;
        this.mirilioLicense = mirilioLicense;
        this.usedUsers = this.cloudProperties.getCurrentUsersCount();
        this.usedSpaceBytes = this.cloudProperties.getFileStoreSize();
        // Construction requires storage to have a current tenant.
        this.tenantId = storage.getCurrent().getPublicId();
    }    
        
    @Inject
    public void setLicenseHolder(LicenseHolder licenseHolder) {
        this.licenseHolder = licenseHolder;
    }

    @Inject
    public void setDefaultCloudLimitsProvider(DefaultCloudLimitsProvider defLimits) {
        this.defLimits = defLimits;
    }
    
    @Inject
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }
    
    public String getTenantId() {
        return tenantId;
    }
    
    public long getUsedSpaceBytes() {
        return usedSpaceBytes;
    }

    public long getUsedUsers() {
        return usedUsers;
    }
    
    /**
     * True only for licenses built from a fetched License. getLocalLicense passes null, so its
     * results report false.
     */
    public boolean isRemote() {
        return mirilioLicense != null;
    }

    public License getMirilioLicense() {
        return mirilioLicense;
    }
    
    /**
     * Thresholds are formatted with two decimals, for example 0.8 becomes "0.80". The event fires
     * only if updateProperties returns without throwing.
     */
    public void update() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("account.max.space", String.valueOf(getMaxSpaceBytes()));
        properties.setProperty("account.max.users", String.valueOf(getMaxUsers()));
        properties.setProperty("account.status", getAccountStatus().toString());
        properties.setProperty("file.max.size", String.valueOf(getFileMaxSizeBytes()));
        properties.setProperty("space.warn.threshold", String.format("%1$.2f", getTresholdWarning()));
        properties.setProperty("space.block.threshold", String.format("%1$.2f", getTresholdBlock()));
        cloudProperties.updateProperties(properties);
        //notify
        eventBus.fireEvent(new LicenseChangedEvent());
    }
}
