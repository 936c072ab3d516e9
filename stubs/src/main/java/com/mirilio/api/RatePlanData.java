/*
 * Stand-in for the billing service's RatePlanData call object, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

import com.mirilio.api.object.RatePlan;

public class RatePlanData {

    private RatePlan ratePlan;
    private RatePlanChargeData[] ratePlanChargeData;

    public RatePlan getRatePlan() {
        return ratePlan;
    }

    public void setRatePlan(RatePlan ratePlan) {
        this.ratePlan = ratePlan;
    }

    public RatePlanChargeData[] getRatePlanChargeData() {
        return ratePlanChargeData;
    }

    public void setRatePlanChargeData(RatePlanChargeData[] ratePlanChargeData) {
        this.ratePlanChargeData = ratePlanChargeData;
    }
}
