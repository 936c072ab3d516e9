/*
 * Stand-in for the billing service's PaymentMethod object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

import java.util.Calendar;

public class PaymentMethod extends ZObject {

    public Calendar getCreatedDate() {
        return (Calendar) getField("CreatedDate");
    }

    public String getCreditCardExpirationMonth() {
        return (String) getField("CreditCardExpirationMonth");
    }

    public String getCreditCardExpirationYear() {
        return (String) getField("CreditCardExpirationYear");
    }

    public String getCreditCardHolderName() {
        return (String) getField("CreditCardHolderName");
    }

    public String getCreditCardMaskNumber() {
        return (String) getField("CreditCardMaskNumber");
    }

    public String getCreditCardType() {
        return (String) getField("CreditCardType");
    }

    public String getType() {
        return (String) getField("Type");
    }
}
