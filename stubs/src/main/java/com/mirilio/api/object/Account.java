/*
 * Stand-in for the billing service's Account object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

public class Account extends ZObject {

    public String getAccountNumber() {
        return (String) getField("AccountNumber");
    }

    public void setAccountNumber(String v) {
        setField("AccountNumber", v);
    }

    public void setAutoPay(Boolean v) {
        setField("AutoPay", v);
    }

    public void setBatch(String v) {
        setField("Batch", v);
    }

    public void setBcdSettingOption(String v) {
        setField("BcdSettingOption", v);
    }

    public void setBillCycleDay(Integer v) {
        setField("BillCycleDay", v);
    }

    public String getBillToId() {
        return (String) getField("BillToId");
    }

    public void setBillToId(String v) {
        setField("BillToId", v);
    }

    public void setCrmId(String v) {
        setField("CrmId", v);
    }

    public void setCurrency(String v) {
        setField("Currency", v);
    }

    public String getDefaultPaymentMethodId() {
        return (String) getField("DefaultPaymentMethodId");
    }

    public void setDefaultPaymentMethodId(String v) {
        setField("DefaultPaymentMethodId", v);
    }

    public String getName() {
        return (String) getField("Name");
    }

    public void setName(String v) {
        setField("Name", v);
    }

    public void setNotes(String v) {
        setField("Notes", v);
    }

    public void setPaymentTerm(String v) {
        setField("PaymentTerm", v);
    }

    public void setSoldToId(String v) {
        setField("SoldToId", v);
    }

    public void setStatus(String v) {
        setField("Status", v);
    }
}
