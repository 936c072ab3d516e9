/*
 * Stand-in for the billing service's Amendment object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

import com.mirilio.api.RatePlanData;

import java.util.Calendar;

public class Amendment extends ZObject {

    public void setContractEffectiveDate(Calendar v) {
        setField("ContractEffectiveDate", v);
    }

    public void setCustomerAcceptanceDate(Calendar v) {
        setField("CustomerAcceptanceDate", v);
    }

    public void setEffectiveDate(Calendar v) {
        setField("EffectiveDate", v);
    }

    public void setName(String v) {
        setField("Name", v);
    }

    public RatePlanData getRatePlanData() {
        return (RatePlanData) getField("RatePlanData");
    }

    public void setRatePlanData(RatePlanData v) {
        setField("RatePlanData", v);
    }

    public void setServiceActivationDate(Calendar v) {
        setField("ServiceActivationDate", v);
    }

    public void setStatus(String v) {
        setField("Status", v);
    }

    public void setSubscriptionId(String v) {
        setField("SubscriptionId", v);
    }

    public void setType(String v) {
        setField("Type", v);
    }
}
