/*
 * Stand-in for the billing service's ProductRatePlan object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

import java.util.Calendar;

public class ProductRatePlan extends ZObject {

    public Calendar getEffectiveEndDate() {
        return (Calendar) getField("EffectiveEndDate");
    }

    public Calendar getEffectiveStartDate() {
        return (Calendar) getField("EffectiveStartDate");
    }

    public String getAvailableFromSelfServicing__c() {
        return (String) getField("AvailableFromSelfServicing__c");
    }

    public String getDescription() {
        return (String) getField("Description");
    }

    public String getName() {
        return (String) getField("Name");
    }

    public String getPlanGroup__c() {
        return (String) getField("PlanGroup__c");
    }

    public String getType__c() {
        return (String) getField("Type__c");
    }
}
