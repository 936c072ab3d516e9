/*
 * Stand-in for the billing service's ProductRatePlanCharge object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

public class ProductRatePlanCharge extends ZObject {

    public Long getSpecificBillingPeriod() {
        return (Long) getField("SpecificBillingPeriod");
    }

    public String getAvailableFromSelfServicing__c() {
        return (String) getField("AvailableFromSelfServicing__c");
    }

    public String getBillingPeriod() {
        return (String) getField("BillingPeriod");
    }

    public String getChargeType() {
        return (String) getField("ChargeType");
    }

    public String getDescription() {
        return (String) getField("Description");
    }

    public String getName() {
        return (String) getField("Name");
    }

    public String getProductRatePlanId() {
        return (String) getField("ProductRatePlanId");
    }

    public String getStorage__c() {
        return (String) getField("Storage__c");
    }

    public String getUOM() {
        return (String) getField("UOM");
    }

    public String getUsers__c() {
        return (String) getField("Users__c");
    }
}
