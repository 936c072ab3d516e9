/*
 * Stand-in for the billing service's AmendOptions call object, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

public class AmendOptions {

    private Boolean generateInvoice;

    public Boolean getGenerateInvoice() {
        return generateInvoice;
    }

    public void setGenerateInvoice(Boolean generateInvoice) {
        this.generateInvoice = generateInvoice;
    }

    /**
     * Payments are never processed (see MirilioService), so the request is not kept.
     */
    public void setProcessPayments(Boolean processPayments) {
    }
}
