/*
 * Stand-in for the billing service's RatePlanChargeData call object, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

import com.mirilio.api.object.RatePlanCharge;

public class RatePlanChargeData {

    private RatePlanCharge ratePlanCharge;

    public RatePlanCharge getRatePlanCharge() {
        return ratePlanCharge;
    }

    public void setRatePlanCharge(RatePlanCharge ratePlanCharge) {
        this.ratePlanCharge = ratePlanCharge;
    }
}
