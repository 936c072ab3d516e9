/*
 * Checks what ProductPlanManager.getProductPlans builds from catalogues made with the fixture. The
 * first test mixes charge kinds and expects only the Recurring Per Unit charges to be kept, typed
 * USER or STORAGE, with a renewal period taken from the longest billing period. The second test
 * expects an exception when the product of the configured SKU has ended.
 */
package com.dorrinia.zilla;

import com.dorrinia.zilla.controller.ProductPlanManager;
import com.dorrinia.zilla.model.ProductPlan;
import com.dorrinia.zilla.model.ProductPlanCharge;
import com.dorrinia.zilla.model.ProductPlans;
import com.mirilio.api.object.Product;
import com.mirilio.api.object.ProductRatePlanCharge;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The catalogue rules plans and upgrade prices rest on.
 */
public class ProductPlanManagerTest {

    @Test
    public void plansKeepRecurringPerUnitChargesAndTheLongestPeriod() throws Exception {
        BillingFixture billing = new BillingFixture();
        String free = billing.plan("FREE", "PREMIUM");
        String paid = billing.plan("PAID", "PREMIUM");
        // Expected back as a USER charge priced 7.50. BigDecimal.equals compares scale, so 7.5
        // would not match.
        String users = billing.charge(paid, "Month", "2", "10", "7.50", "Per Unit");
        // Empty users and 50 storage make a STORAGE charge, and its Annual period turns the
        // renewal period into 12.
        String storage = billing.charge(paid, "Annual", "", "50", "20", "Per Unit");
        // This Flat Fee charge and the OneTime charge below are expected to be dropped, so the
        // plan keeps 2 of its 4 charges.
        billing.charge(paid, "Month", "1", "0", "99", "Flat Fee");
        billing.create(new ProductRatePlanCharge(), "ProductRatePlanId", paid, "ChargeType", "OneTime",
                "Users__c", "1", "BillingPeriod", "Month");
        // a paid plan left without a charge is not offered
        billing.charge(billing.plan("PAID", "PREMIUM"), "Month", "1", "0", "10", "Tiered");

        ProductPlans plans = new ProductPlanManager(billing.zm).getProductPlans();

        // The free plan plus the first paid plan.
        assertEquals(2, plans.getPlans().size());
        for (ProductPlan plan : plans.getPlans()) {
            if (plan.getId().equals(free)) {
                // A free plan with no charges is still listed.
                assertEquals(0, plan.getCharges().size());
                continue;
            }
            assertEquals(paid, plan.getId());
            assertEquals(12, plan.getRenewalPeriod());
            assertEquals(2, plan.getCharges().size());
            for (ProductPlanCharge charge : plan.getCharges()) {
                if (charge.getId().equals(users)) {
                    assertEquals(ProductPlanCharge.ChargeType.USER, charge.getType());
                    assertEquals(2, charge.getUsers());
                    assertEquals(new BigDecimal("7.50"), charge.getUnitPrice());
                } else {
                    assertEquals(storage, charge.getId());
                    assertEquals(ProductPlanCharge.ChargeType.STORAGE, charge.getType());
                    assertEquals(50, charge.getStorage());
                }
            }
        }
    }

    @Test
    public void aProductOutOfItsEffectiveDatesIsNotSold() throws Exception {
        BillingFixture billing = new BillingFixture();
        // The fixture's WS product stays current, but the catalogue now asks for OLD.
        billing.zm.setProperty("z_productplan", "OLD");
        // OLD ended yesterday, so no product with that SKU is current.
        billing.create(new Product(), "Name", "Old", "SKU", "OLD",
                "EffectiveStartDate", BillingFixture.daysFromNow(-60), "EffectiveEndDate", BillingFixture.daysFromNow(-1));
        try {
            new ProductPlanManager(billing.zm).getProductPlans();
            fail();
        } catch (Exception e) {
            assertEquals("There is no known Product to be selected", e.getMessage());
        }
    }
}
