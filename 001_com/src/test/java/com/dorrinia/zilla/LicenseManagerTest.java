/*
 * Checks LicenseManager.getCurrentLicense on a fresh catalogue with one free and one paid plan.
 * The first test expects no end date while an invoice has a balance. Once the balance is set to
 * zero, it expects an end date equal to the latest ServiceEndDate of the invoice's items. The
 * other two tests expect exact error messages, one for a plan deleted from the catalogue and one
 * for an unknown account.
 */
package com.dorrinia.zilla;

import com.dorrinia.zilla.controller.LicenseManager;
import com.dorrinia.zilla.model.License;
import com.mirilio.api.object.Invoice;
import com.mirilio.api.object.InvoiceItem;

import java.math.BigDecimal;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/**
 * The licence a subscription gives.
 */
public class LicenseManagerTest {

    private BillingFixture billing;
    private String free;

    @Before
    public void catalog() throws Exception {
        // @Before runs once per test, so each test gets its own tenant.
        billing = new BillingFixture();
        free = billing.plan("FREE", "PREMIUM");
        billing.charge(billing.plan("PAID", "PREMIUM"), "Month", "1", "10", "5", "Per Unit");
    }

    @Test
    public void aPaidInvoiceEndsTheLicenseTermAtItsLatestServiceEnd() throws Exception {
        String accountId = billing.register();
        // Day 40 lies after day 10, so it is the end date expected once the invoice is paid.
        Calendar later = BillingFixture.daysFromNow(40);
        String invoiceId = billing.create(new Invoice(), "AccountId", accountId, "Amount", BigDecimal.TEN, "Balance", BigDecimal.TEN);
        billing.create(new InvoiceItem(), "InvoiceId", invoiceId, "ServiceEndDate", BillingFixture.daysFromNow(10));
        billing.create(new InvoiceItem(), "InvoiceId", invoiceId, "ServiceEndDate", later);
        LicenseManager lm = new LicenseManager(billing.zm);
        // The balance is still 10, so the term has no end yet.
        assertEquals(null, lm.getCurrentLicense(accountId).getEndDate());

        // the test's own call pays the invoice
        Invoice payment = new Invoice();
        payment.setId(invoiceId);
        payment.setField("Balance", BigDecimal.ZERO);
        billing.zm.getApiHandle().zUpdate(payment);
        assertEquals(later.getTimeInMillis(), lm.getCurrentLicense(accountId).getEndDate().getTimeInMillis());
    }

    @Test
    public void aSubscriptionOnAPlanOutsideTheCatalogueHasNoLicense() throws Exception {
        String accountId = billing.register();
        // The registered subscription stays on the free plan, which the catalogue no longer holds.
        billing.zm.getApiHandle().zDelete("ProductRatePlan", free);
        try {
            new LicenseManager(billing.zm).getCurrentLicense(accountId);
            fail();
        } catch (Exception e) {
            assertEquals("There is no known active Rate Plan for subscription", e.getMessage());
        }
    }

    @Test
    public void anAccountWithoutActiveSubscriptionHasNoLicense() throws Exception {
        try {
            new LicenseManager(billing.zm).getCurrentLicense("no-such-account");
            fail();
        } catch (Exception e) {
            assertEquals("There is no active Subscription", e.getMessage());
        }
    }
}
