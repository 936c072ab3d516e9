/*
 * Describes a license: free or paid, its renewal period in months, subscription id, version,
 * active plan, start and end dates, and user and storage totals. The totals are derived.
 * countResources clears them and rebuilds them by matching each charge of the active plan against
 * the product plan charges passed in, and getUserUnitPrice finds a price override the same way.
 * Storage is kept in gigabytes and converted to bytes on request. The setters for storage and
 * users clamp negative input to zero.
 */
package com.dorrinia.zilla.model;

import com.google.common.base.Strings;
import com.dorrinia.zilla.util.ZManager;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class License {
    private static final long GB_TO_BYTES = 1024 * 1024 * 1024;
    
    private boolean success;
    private String error;
    
    public enum LicenseType {
        FREE,
        PAID };    
        
    private LicenseType type = LicenseType.FREE;
    private int renewalPeriod = 0; // it is set to the maximum ratePlanCharge billing period value
    private String subscriptionId = "";
    private Integer version = 0;
    private LicensePlan activePlan = null;
    private double storage = 0;
    private int users = 0;
    private double storagePerUser = 0;
    
    private Calendar startDate;
    private Calendar endDate;
    
    // constructor
    public License() {
        storage = 0;
        users = 0;
        storagePerUser = 0;
        type = LicenseType.FREE;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public String getError() {
        return error;
    }
    
    public void setError(String error) {
        this.error = error;
    }
    
    public boolean isFreeTrial() {
        return type == LicenseType.FREE;
    }
    
    public boolean isPaid() {
        return type == LicenseType.PAID;
    }
    
    @JsonProperty("type")
    public LicenseType getType() {
        return type;
    }
    
    public void setType(LicenseType type) {
        this.type = type;
    }
    
    /**
     * Null or empty text falls back to FREE; any other text must be an exact enum name or valueOf
     * throws IllegalArgumentException.
     */
    public void setType(String type) {
        this.type = Strings.isNullOrEmpty(type) ? LicenseType.FREE : LicenseType.valueOf(type);
    }
       
    @JsonProperty("renewalPeriod")
    public int getRenewalPeriod() {
        return renewalPeriod;
    }
    
    public void setRenewalPeriod(int renewalPeriod) {
        this.renewalPeriod = renewalPeriod;
    }
   
    /**
     * Maps a billing period name to months: Month 1, Quarter 3, Semi-Annual 6, Annual 12, and
     * Specific Months taken from the second argument. It keeps only the largest value seen, so
     * calls with Month, then Annual, then Quarter leave 12. An unrecognised name maps to 0 and
     * changes nothing. billingPeriod must not be null, and specificBillingPeriod is read only for
     * Specific Months.
     */
    public void setRenewalPeriod(String billingPeriod, Long specificBillingPeriod) {
    	int m = 0;
        if (billingPeriod.equals("Month")) m = 1;
        else if (billingPeriod.equals("Quarter")) m = 3;
        else if (billingPeriod.equals("Annual")) m = 12;
        else if (billingPeriod.equals("Semi-Annual")) m = 6;
        else if (billingPeriod.equals("Specific Months")) m = specificBillingPeriod.intValue();
        // take the highest setting of ratePlanCharges
        if (m > renewalPeriod)
        	renewalPeriod = m;
    }
        
    @JsonProperty("storage")
    public double getStorage() {
        return storage;
    }
    
    /**
     * Multiplies by 1073741824 and truncates toward zero in the cast, e.g. 2.5 GB becomes
     * 2684354560 bytes.
     */
    public long getStorageBytes() {
        return (long)(storage * GB_TO_BYTES);
    }
    
    public void setStorage(double storage) {
        this.storage = storage < 0 ? 0 : storage;
    }
    
    @JsonProperty("users")
    public int getUsers() {
        return users;
    }
    
    public void setUsers(int users) {
        this.users = users < 0 ? 0 : users;
    }   
    
    @JsonIgnore
    public String getSubscriptionId() {
        return subscriptionId;
    }
    
    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
   
    @JsonIgnore
    public Integer getVersion() {
        return version;
    }
    
    public void setVersion(Integer version) {
        this.version = version;
    }
   
    @JsonProperty("activePlan")
    public LicensePlan getActivePlan() {
        return activePlan;
    }
    
    public void setActivePlan(LicensePlan activePlan) {
        this.activePlan = activePlan;
    }
    
    @JsonProperty("startDate")
    public Calendar getStartDate() {
        return startDate;
    }
    
    public String getStartDateString() {
        if (startDate == null) return "";
        return ZManager.getDateFormat().format(startDate.getTime());        
    }
    
    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }
        
    @JsonProperty("endDate")
    public Calendar getEndDate() {
        return endDate;
    }
    
    public String getEndDateString() {
        if (endDate == null) return "";
        return ZManager.getDateFormat().format(endDate.getTime());
    }
    
    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }
    
    @JsonProperty("storagePerUser")
    public double getStoragePerUser() {
        return storagePerUser;
    }
    
    public long getStoragePerUserBytes() {
        return (long)(storagePerUser * GB_TO_BYTES);
    }

    public void setStoragePerUser(double storagePerUser) {
        this.storagePerUser = storagePerUser;
    }
    
    /**
     * A charge with a positive user count adds users times quantity to the user total and sets
     * storagePerUser to that charge's storage, replacing any earlier per-user value. Any other
     * charge adds storage times quantity to the storage pool. E.g. users 5, storage 10, quantity 2
     * gives 10 users at 10 each, while users 0, storage 50, quantity 3 adds 150 to storage.
     */
    private void countResources(int users, int storage, int quantity) {
        if (users > 0) {
            this.users += (int)users * quantity;
            this.storagePerUser = storage;
        }
        else {
            this.storage = this.storage + (storage * quantity);
        }
    }
    
    /**
     * Resets all three totals first, so repeated calls do not accumulate, and with no active plan
     * they stay 0. Each license charge is matched to product charges by id, and a license charge
     * with no matching id adds nothing.
     */
    public void countResources(List<ProductPlanCharge> charges) {
        users = 0;
        storage = 0;
        storagePerUser = 0;
        
        if (this.activePlan != null) {
            for (LicensePlanCharge licenseCharge : activePlan.getCharges()) {
                for (ProductPlanCharge charge : charges) {
                    if (charge.getId().equals(licenseCharge.getProductPlanChargeId())) {
                        countResources(charge.getUsers(), charge.getStorage(), licenseCharge.getQuantity());
                    }
                }
            }
        }
    }
    
    /**
     * Uses the license charge's unit price when the active plan has a charge with this charge's id
     * and a price above zero. The search stops at the first id match, and in every other case the
     * product charge's own unit price is returned.
     */
    public BigDecimal getUserUnitPrice(ProductPlanCharge charge) {
        if (this.activePlan != null) {
            for (LicensePlanCharge licenseCharge : activePlan.getCharges()) {
                if (charge.getId().equals(licenseCharge.getProductPlanChargeId())) {
                    BigDecimal usp = licenseCharge.getUnitPrice();
                    if (usp != null && usp.compareTo(BigDecimal.ZERO) > 0) {
                    	return usp;
                    }
                    break;
                }
            }
        }
        return charge.getUnitPrice();
    }
        
}
