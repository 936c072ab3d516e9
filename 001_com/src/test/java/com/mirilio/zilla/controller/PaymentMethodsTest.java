/*
 * Checks default payment method rules on a newly registered free company, using AccountManager and
 * PaymentManager. There is no default at first, and the newest card is chosen when
 * setFirstPaymentMethod gets no id. The default card is refused removal until another card is made
 * the default.
 */
package com.mirilio.zilla.controller;

import com.dorrinia.zilla.BillingFixture;
import com.mirilio.api.object.PaymentMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Payment methods of the billing portal and the credit card callback.
 */
public class PaymentMethodsTest {

    @Test
    public void theNewCardBecomesDefaultAndCantBeRemoved() throws Exception {
        BillingFixture billing = new BillingFixture();
        billing.plan("FREE", "PREMIUM");
        String accountId = billing.register();
        AccountManager am = new AccountManager(billing.zm);
        assertNull(am.getDefaultPaymentMethod(accountId));

        // the test's own calls add two cards, as the credit card page would
        String older = billing.create(new PaymentMethod(), "AccountId", accountId, "Type", "CreditCard",
                "CreatedDate", BillingFixture.daysFromNow(-1));
        // No CreatedDate is set here, so this card is the newer of the two.
        String newer = billing.create(new PaymentMethod(), "AccountId", accountId, "Type", "CreditCard");
        assertTrue(am.setFirstPaymentMethod(accountId, null).isSuccess());
        assertEquals(newer, am.getDefaultPaymentMethod(accountId).getId());

        PaymentManager pm = new PaymentManager(billing.zm);
        // Refused while newer is the default.
        assertFalse(pm.removePaymentMethod(accountId, newer).isSuccess());
        assertTrue(pm.changePaymentMethod(accountId, older).isSuccess());
        // older is the default now, so newer can go, leaving one method.
        assertTrue(pm.removePaymentMethod(accountId, newer).isSuccess());
        assertEquals(1, am.getPaymentMethodDetail(accountId).getPaymentMethods().size());
    }
}
