/*
 * Stand-in for the billing service's Invoice object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

import java.math.BigDecimal;
import java.util.Calendar;

public class Invoice extends ZObject {

    public BigDecimal getAmount() {
        return (BigDecimal) getField("Amount");
    }

    public BigDecimal getBalance() {
        return (BigDecimal) getField("Balance");
    }

    public String getBody() {
        return (String) getField("Body");
    }

    public Calendar getCreatedDate() {
        return (Calendar) getField("CreatedDate");
    }

    public String getInvoiceNumber() {
        return (String) getField("InvoiceNumber");
    }
}
