/*
 * Holds the outcome of a checkout as a plain bean: a success flag with error text, the payment
 * detail, the charged item's id and quantity, the invoice amount, the upgrade operation and a
 * contact. Getters marked @JsonProperty give the property names used when Jackson serializes the
 * object.
 */
package com.dorrinia.zilla.model;

import com.dorrinia.zilla.model.UpgradeOption.OperationType;
import com.mirilio.zilla.model.PaymentDetail;
import com.mirilio.zilla.model.SummaryContact;

import org.codehaus.jackson.annotate.JsonProperty;

public class CheckoutSummary {
    private boolean success;
    private String error;
    private PaymentDetail payment;
    private String chargeId;
    private int chargeQty;
    private double invoiceAmount;
    private OperationType operation;
    private SummaryContact contact;   
    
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
    
    @JsonProperty("payment")
    public PaymentDetail getPayment() {
        return payment;
    }
    
    public void setPayment(PaymentDetail payment) {
        this.payment = payment;
    }
       
    @JsonProperty("chargeId")
    public String getChargeId() {
        return chargeId;
    }
    
    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }
    
    @JsonProperty("chargeQty")
    public int getChargeQty() {
        return chargeQty;
    }
    
    public void setChargeQty(int chargeQty) {
        this.chargeQty = chargeQty;
    }
    
    @JsonProperty("operation")
    public OperationType getOperation() {
        return operation;
    }
    
    /**
     * Parses the text with OperationType.valueOf, so only the exact names NEW or ADD are accepted.
     * Any other text throws IllegalArgumentException and null throws NullPointerException, and in
     * both cases the field keeps its old value.
     */
    public void setOperation(String operation) {
        this.operation = OperationType.valueOf(operation);
    }
    
    /**
     * Takes the enum directly, for callers that already hold an OperationType; null is stored as
     * given.
     */
    public void setOperationType(OperationType operation) {
        this.operation = operation;
    }
    
    @JsonProperty("contact")
    public SummaryContact getContact() {
        return contact;
    }
    
    public void setContact(SummaryContact contact) {
        this.contact = contact;
    }
    
    @JsonProperty("invoiceAmount")
    public double getInvoiceAmount() {
        return invoiceAmount;
    }
    
    public void setInvoiceAmount(double invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }
}
