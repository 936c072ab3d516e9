/*
 * Limits for premium tenants. With a fetched License, the account status is derived from the
 * license dates, and the user count and space come from the license. Without one, these three
 * values come from the holder. The thresholds and the file size limit always come from the holder.
 */
package com.dorrinia.workspace.billing.licensing;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.dorrinia.workspace.billing.AccountStatus;
import com.dorrinia.workspace.cloud.CloudProperties;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.zilla.model.License;

import java.util.Calendar;

/**
 * Limits for cloud Premium tenants: users, file and space limits, thresholds.
 * They are checked from Mirilio first. If they are absents, we fall back to
 * in-cloud configuration: 
 *   Mirilio has a precedence.
 * 
 */
public class PremiumCloudTenantLicense extends CloudTenantLicense {
    
    @Inject
    public PremiumCloudTenantLicense(@Assisted License mirilioLicense, CloudProperties cloudProperties, TenantStorage storage) {
        super(mirilioLicense, cloudProperties, storage);
    }    
    
    @Override
    public AccountStatus getAccountStatus() {
        
        
        // The reference date is the end date, or the start date when there is no end date. With
        // neither date the status is BLOCKED. Example with an end date ten days ago: not before
        // the end, but within 14 days after it, so EXPIRED_GRACE. Twenty days ago gives
        // EXPIRED_LIMIT, and thirty days ago gives BLOCKED.
        if (isRemote()) {
            //eval termination
            Calendar period = Calendar.getInstance();

            Calendar endTerm = Calendar.getInstance();
            if (mirilioLicense.getEndDate() != null) {
                endTerm.setTime(mirilioLicense.getEndDate().getTime());
            } else if (mirilioLicense.getStartDate() != null) {
                endTerm.setTime(mirilioLicense.getStartDate().getTime());
            } else {
                return AccountStatus.BLOCKED;
            }

            if (period.before(endTerm)) {
                return AccountStatus.PAID;
            }

            // add changes endTerm in place, so the second add places the limit boundary 28 days
            // after the reference date.
            endTerm.add(Calendar.DAY_OF_MONTH, 14);
            if (period.before(endTerm)) {
                return AccountStatus.EXPIRED_GRACE;
            }

            endTerm.add(Calendar.DAY_OF_MONTH, 14);
            if (period.before(endTerm)) {
                return AccountStatus.EXPIRED_LIMIT;
            }

            return AccountStatus.BLOCKED;            
            
        } else {
            return licenseHolder.getAccountStatus();
        }
    }

    @Override
    public long getMaxUsers() {
        if (isRemote()) {
            // The remote user count takes precedence over the holder's value.
            return mirilioLicense.getUsers();
        } else {
            return licenseHolder.getMaxUsers();
        }
    }
    
    @Override
    public long getMaxSpaceBytes() {
        if (isRemote()) {
            //users count * user space + account space
            long usersStorage = mirilioLicense.getUsers() * mirilioLicense.getStoragePerUserBytes();
            return usersStorage + mirilioLicense.getStorageBytes();
        } else {
            return licenseHolder.getMaxSpaceBytes();
        }
    }

    @Override
    public double getTresholdWarning() {
        // The remote license is not consulted for the thresholds or the file size limit.
        return licenseHolder.getTresholdWarning();
    }

    @Override
    public double getTresholdBlock() {
        return licenseHolder.getTresholdBlock();
    }

    @Override
    public long getFileMaxSizeBytes() {
        return licenseHolder.getFileMaxSizeBytes();
    }    
}
