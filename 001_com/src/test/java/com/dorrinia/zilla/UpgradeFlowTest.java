/*
 * Runs the portal's upgrade path: register a company on the free plan, read its licence, ask
 * UpgradeOptionsManager for options, then amend through AmendManager, first as a preview and then
 * for real. The catalogue holds a monthly paid plan with a user charge at 5 and a storage charge
 * at 20, and an annual paid plan with a user charge at 50. The helpers wrap the licence with a
 * count of users in use and turn each amendment into a CheckoutSummary.
 */
package com.dorrinia.zilla;

import com.dorrinia.zilla.controller.AmendManager;
import com.dorrinia.zilla.controller.LicenseManager;
import com.dorrinia.zilla.controller.UpgradeOptionsManager;
import com.dorrinia.zilla.model.CheckoutSummary;
import com.dorrinia.zilla.model.License;
import com.dorrinia.zilla.model.LicenseResult;
import com.dorrinia.zilla.model.ProductPlanCharge.ChargeType;
import com.dorrinia.zilla.model.UpgradeOption;
import com.dorrinia.zilla.model.UpgradeOptions;
import com.dorrinia.zilla.util.JsonResponse;
import com.mirilio.zilla.controller.InvoiceManager;
import com.mirilio.zilla.model.AmenderResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Billing portal: a registered free company is offered the paid plans, upgrades, then buys
 * more users, all on the billing stand-in.
 */
public class UpgradeFlowTest {

    private BillingFixture billing;
    /**
     * The monthly plan's user charge: the first option offered to a free company, and the charge
     * that later gets more users.
     */
    private String monthlyUsers;

    @Before
    public void catalog() throws Exception {
        billing = new BillingFixture();
        billing.plan("FREE", "PREMIUM");
        String monthly = billing.plan("PAID", "PREMIUM");
        monthlyUsers = billing.charge(monthly, "Month", "1", "10", "5", "Per Unit");
        // 0 users and 50 storage at 20 per unit, billed as one unit in the 35 below.
        billing.charge(monthly, "Month", "0", "50", "20", "Per Unit");
        billing.charge(billing.plan("PAID", "PREMIUM"), "Annual", "1", "10", "50", "Per Unit");
    }

    /**
     * The count given here comes back as the option's minimum amount and as usedUsers in the JSON.
     */
    private LicenseResult licenseResult(String accountId, long usedUsers) throws Exception {
        LicenseResult result = new LicenseResult();
        result.setLicense(new LicenseManager(billing.zm).getCurrentLicense(accountId));
        result.setUsedUsers(usedUsers);
        result.setSuccess(true);
        return result;
    }

    /**
     * operation is NEW or ADD as text. With preview true, the licence is expected to stay as it
     * was.
     */
    private AmenderResult amend(String accountId, String chargeId, int qty, String operation, boolean preview) throws Exception {
        CheckoutSummary summary = new CheckoutSummary();
        summary.setChargeId(chargeId);
        summary.setChargeQty(qty);
        summary.setOperation(operation);
        AmenderResult result = new AmendManager(billing.zm).upgrade(accountId, summary, preview);
        // A failed amendment fails the test with its error as the message.
        assertTrue(result.getError(), result.isSuccess());
        return result;
    }

    @Test
    public void freeCompanyUpgradesToPaidPlanLeftUnpaid() throws Exception {
        String accountId = billing.register();
        LicenseResult free = licenseResult(accountId, 3);
        assertTrue(free.getLicense().isFreeTrial());

        UpgradeOptions options = new UpgradeOptionsManager(billing.zm).getUpgradeOptions(free);
        // one user charge per paid plan, the shortest period first, starting at the users in use
        assertEquals(2, options.getOptions().size());
        UpgradeOption option = options.getOptions().get(0);
        assertEquals(monthlyUsers, option.getId());
        assertEquals(UpgradeOption.OperationType.NEW, option.getOperation());
        // The 3 users in use, not the charge's 1 user.
        assertEquals(3, option.getMinAmount());
        // The operation goes out by name, and the users in use are part of the JSON.
        String json = new JsonResponse(options).getJSON();
        assertTrue(json, json.contains("\"operation\":\"NEW\"") && json.contains("\"usedUsers\":3"));

        // 3 users at 5 plus the plan's storage charge, 1 unit at 20
        assertEquals(35.0, amend(accountId, option.getId(), 3, "NEW", true).getInvoiceAmount(), 0);
        assertTrue(new LicenseManager(billing.zm).getCurrentLicense(accountId).isFreeTrial());
        // Same amount as the preview, now applied.
        assertEquals(35.0, amend(accountId, option.getId(), 3, "NEW", false).getInvoiceAmount(), 0);

        License paid = new LicenseManager(billing.zm).getCurrentLicense(accountId);
        assertTrue(paid.isPaid());
        assertEquals(3, paid.getUsers());
        // The 10 per user comes from the user charge's storage, and the 50 from the storage
        // charge.
        assertEquals(10, paid.getStoragePerUser(), 0);
        assertEquals(50, paid.getStorage(), 0);
        // the invoice stays unpaid, so the paid term has no end yet
        InvoiceManager invoices = new InvoiceManager(billing.zm);
        assertNotNull(invoices.getLastInvoiceId(accountId, false));
        assertNull(invoices.getLastInvoiceId(accountId, true));
        assertNull(paid.getEndDate());
    }

    @Test
    public void paidCompanyAddsUsersToItsCharge() throws Exception {
        String accountId = billing.register();
        // Upgrades at once with 3 users, skipping the options step.
        amend(accountId, monthlyUsers, 3, "NEW", false);

        UpgradeOptions options = new UpgradeOptionsManager(billing.zm).getUpgradeOptions(licenseResult(accountId, 3));
        // the current plan's charges, users before storage
        assertEquals(2, options.getOptions().size());
        UpgradeOption option = options.getOptions().get(0);
        assertEquals(ChargeType.USER, option.getType());
        assertEquals(UpgradeOption.OperationType.ADD, option.getOperation());
        assertEquals(ChargeType.STORAGE, options.getOptions().get(1).getType());

        // 2 more users at 5 each make 10, and the storage charge adds nothing.
        assertEquals(10.0, amend(accountId, option.getId(), 2, "ADD", false).getInvoiceAmount(), 0);
        // 3 from the upgrade plus the 2 added.
        assertEquals(5, new LicenseManager(billing.zm).getCurrentLicense(accountId).getUsers());
    }
}
