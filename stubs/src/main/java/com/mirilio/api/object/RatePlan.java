/*
 * Stand-in for the billing service's RatePlan object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

public class RatePlan extends ZObject {

    public String getAmendmentSubscriptionRatePlanId() {
        return (String) getField("AmendmentSubscriptionRatePlanId");
    }

    public void setAmendmentSubscriptionRatePlanId(String v) {
        setField("AmendmentSubscriptionRatePlanId", v);
    }

    public String getName() {
        return (String) getField("Name");
    }

    public String getProductRatePlanId() {
        return (String) getField("ProductRatePlanId");
    }

    public void setProductRatePlanId(String v) {
        setField("ProductRatePlanId", v);
    }
}
