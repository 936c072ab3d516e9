/*
 * Stand-in for the billing service's InvoiceItem object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

import java.util.Calendar;

public class InvoiceItem extends ZObject {

    public Calendar getServiceEndDate() {
        return (Calendar) getField("ServiceEndDate");
    }
}
