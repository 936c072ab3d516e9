/*
 * Stand-in for the billing service's AmendResult, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

public class AmendResult {

    private final Boolean success;
    private final Error[] errors;
    private final InvoiceData[] invoiceDatas;

    public AmendResult(Boolean success, Error[] errors, InvoiceData[] invoiceDatas) {
        this.success = success;
        this.errors = errors;
        this.invoiceDatas = invoiceDatas;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Error[] getErrors() {
        return errors;
    }

    public InvoiceData[] getInvoiceDatas() {
        return invoiceDatas;
    }
}
