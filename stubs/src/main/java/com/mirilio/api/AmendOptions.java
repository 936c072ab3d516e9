/*
 * Stand-in for the billing service's AmendOptions call object, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

public class AmendOptions {

    private Boolean generateInvoice;
    private Boolean processPayments;

    public Boolean getGenerateInvoice() {
        return generateInvoice;
    }

    public void setGenerateInvoice(Boolean generateInvoice) {
        this.generateInvoice = generateInvoice;
    }

    public Boolean getProcessPayments() {
        return processPayments;
    }

    public void setProcessPayments(Boolean processPayments) {
        this.processPayments = processPayments;
    }
}
