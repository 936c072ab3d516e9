/*
 * Stand-in for the billing service's InvoiceData, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

import com.mirilio.api.object.Invoice;

public class InvoiceData {

    private final Invoice invoice;

    public InvoiceData(Invoice invoice) {
        this.invoice = invoice;
    }

    public Invoice getInvoice() {
        return invoice;
    }
}
