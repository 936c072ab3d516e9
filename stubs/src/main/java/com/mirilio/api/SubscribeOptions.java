/*
 * Stand-in for the billing service's SubscribeOptions call object, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

public class SubscribeOptions {

    private Boolean generateInvoice;

    public Boolean getGenerateInvoice() {
        return generateInvoice;
    }

    public void setGenerateInvoice(Boolean generateInvoice) {
        this.generateInvoice = generateInvoice;
    }
}
