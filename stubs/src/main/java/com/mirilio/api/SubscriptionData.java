/*
 * Stand-in for the billing service's SubscriptionData call object, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

import com.mirilio.api.object.Subscription;

public class SubscriptionData {

    private Subscription subscription;
    private RatePlanData[] ratePlanData;

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public RatePlanData[] getRatePlanData() {
        return ratePlanData;
    }

    public void setRatePlanData(RatePlanData[] ratePlanData) {
        this.ratePlanData = ratePlanData;
    }
}
