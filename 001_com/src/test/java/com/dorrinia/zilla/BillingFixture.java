/*
 * Gives each test a fresh billing tenant and shorthands for building its catalogue through the API
 * handle of one ZManagerMap. The constructor sets the product SKU property, logs in under random
 * names, drops cached plans, then creates a product that is current for 30 days either side of
 * today. plan and charge hang off that product, and create serves any object. Tests create a FREE
 * plan before calling register.
 */
package com.dorrinia.zilla;

import com.dorrinia.zilla.controller.ProductPlanManager;
import com.dorrinia.zilla.controller.RegistrationManager;
import com.dorrinia.zilla.util.ZManagerMap;
import com.mirilio.api.object.Product;
import com.mirilio.api.object.ProductRatePlan;
import com.mirilio.api.object.ProductRatePlanCharge;
import com.mirilio.api.object.ProductRatePlanChargeTier;
import com.mirilio.api.object.ZObject;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;

/**
 * A billing tenant of its own on the billing stand-in, with a current product of SKU "WS".
 */
public class BillingFixture {

    public final ZManagerMap zm = new ZManagerMap();
    public final String productId;

    public BillingFixture() throws Exception {
        zm.setProperty("z_productplan", "WS");
        // The random suffix makes each fixture's login distinct.
        zm.setZApiLogin("billing-" + UUID.randomUUID(), "secret", true);
        zm.setSApiLogin("crm-" + UUID.randomUUID(), "secret", true, "token");
        new ProductPlanManager(zm).invalidateCachedProductPlans();
        // The -30/+30 day window keeps the product current whenever the test runs, and plan uses
        // the same window.
        productId = create(new Product(), "Name", "Workspace", "SKU", "WS",
                "EffectiveStartDate", daysFromNow(-30), "EffectiveEndDate", daysFromNow(30));
    }

    public static Calendar daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /**
     * fields alternate name and value, so ("Name", "X", "SKU", "WS") sets Name to X and SKU to WS.
     * An odd count throws ArrayIndexOutOfBoundsException, and a non-String name throws
     * ClassCastException, before anything is sent.
     */
    public String create(ZObject obj, Object... fields) throws Exception {
        for (int i = 0; i < fields.length; i += 2) {
            obj.setField((String) fields[i], fields[i + 1]);
        }
        return zm.getApiHandle().zCreate(obj);
    }

    public String plan(String type, String group) throws Exception {
        return create(new ProductRatePlan(), "ProductId", productId, "Name", type + " plan", "Type__c", type,
                "PlanGroup__c", group, "AvailableFromSelfServicing__c", "YES",
                "EffectiveStartDate", daysFromNow(-30), "EffectiveEndDate", daysFromNow(30));
    }

    /**
     * A recurring, selectable charge with one tier.
     */
    public String charge(String planId, String period, String users, String storage, String price, String priceFormat)
            throws Exception {
        String chargeId = create(new ProductRatePlanCharge(), "ProductRatePlanId", planId, "Name", users + " users",
                "ChargeType", "Recurring", "BillingPeriod", period, "AvailableFromSelfServicing__c", "YES",
                "Users__c", users, "Storage__c", storage);
        // The price string is parsed by BigDecimal, so "7.50" keeps its scale. A malformed price
        // throws here, after the charge itself was already created.
        create(new ProductRatePlanChargeTier(), "ProductRatePlanChargeId", chargeId, "Price", new BigDecimal(price),
                "PriceFormat", priceFormat, "Currency", "USD");
        return chargeId;
    }

    /**
     * Registers a company, which subscribes it to the free plan.
     * @return its billing account id
     */
    public String register() throws Exception {
        return new RegistrationManager(zm).registerCompany("Acme", "Anna Lee", "anna@acme.test", "tenant-1");
    }
}
