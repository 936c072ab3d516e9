/*
 * Stand-in for the billing service's Subscription object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

import java.util.Calendar;

public class Subscription extends ZObject {

    public void setAccountId(String v) {
        setField("AccountId", v);
    }

    public void setContractEffectiveDate(Calendar v) {
        setField("ContractEffectiveDate", v);
    }

    public Calendar getSubscriptionStartDate() {
        return (Calendar) getField("SubscriptionStartDate");
    }

    public void setTermStartDate(Calendar v) {
        setField("TermStartDate", v);
    }

    public void setTermType(String v) {
        setField("TermType", v);
    }

    public Integer getVersion() {
        return (Integer) getField("Version");
    }
}
