package com.dorrinia.zilla;

import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.zilla.controller.RegistrationManager;
import com.dorrinia.zilla.util.ZManager;
import com.dorrinia.zilla.util.ZManagerZook;
import com.mirilio.api.object.Product;
import com.mirilio.api.object.ProductRatePlan;
import com.mirilio.api.object.ProductRatePlanCharge;
import com.mirilio.api.object.ProductRatePlanChargeTier;
import com.mirilio.api.object.ZObject;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Example: registers a tenant's company with the billing service, as the sign-up side does, with the zmanager
 * properties ZooKeeper holds for the server. A billing service without the product z_productplan names first gets
 * one, with a free plan and a paid plan of one user charge.
 * Arguments: ZooKeeper servers, path prefix, tenant public id, company name, creator name, creator e-mail.
 */
public class RegisterCompanyExample {

    /**
     * Arguments in order: ZooKeeper servers, path prefix, tenant public id, company name, creator
     * name, creator e-mail; fewer than six throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        Zook zook = new Zook(args[0], args[1]);
        ZManager zm = new ZManagerZook(zook);
        zm.connectZApi();
        zm.connectSApi();
        String sku = zm.getProperty(ZManager.PRODUCTPLAN_PROP_NAME);
        // The catalogue is seeded only when no Product has this SKU, so running the example again
        // reuses the existing product and plans.
        if (zm.getApiHandle().zQuery("SELECT Id FROM Product WHERE SKU = '" + sku + "'").getSize() == 0) {
            Calendar from = Calendar.getInstance();
            Calendar to = Calendar.getInstance();
            // Plans run from a year back to ten years ahead, so a subscription starting today
            // falls inside their effective dates.
            from.add(Calendar.YEAR, -1);
            to.add(Calendar.YEAR, 10);
            String product = create(zm, new Product(), "Name", "Workspace", "SKU", sku,
                    "EffectiveStartDate", from, "EffectiveEndDate", to);
            create(zm, new ProductRatePlan(), "ProductId", product, "Name", "Free", "Type__c", "FREE",
                    "EffectiveStartDate", from, "EffectiveEndDate", to);
            String paid = create(zm, new ProductRatePlan(), "ProductId", product, "Name", "Premium", "Type__c", "PAID",
                    "PlanGroup__c", "PREMIUM", "AvailableFromSelfServicing__c", "YES", "EffectiveStartDate", from,
                    "EffectiveEndDate", to);
            // Only the paid plan gets a charge. Users__c and Storage__c are custom text fields.
            String charge = create(zm, new ProductRatePlanCharge(), "ProductRatePlanId", paid, "Name", "Users",
                    "ChargeType", "Recurring", "BillingPeriod", "Month", "AvailableFromSelfServicing__c", "YES",
                    "Users__c", "1", "Storage__c", "10");
            // One per-unit tier at 5 USD: a quantity of 3 bills 15 USD each month.
            create(zm, new ProductRatePlanChargeTier(), "ProductRatePlanChargeId", charge, "Price", new BigDecimal("5"),
                    "PriceFormat", "Per Unit", "Currency", "USD");
        }
        // The tenant id is passed last, after company, creator name and e-mail.
        String accountId = new RegistrationManager(zm).registerCompany(args[3], args[4], args[5], args[2]);
        System.out.println("Tenant " + args[2] + ": billing account " + accountId);
        zook.close();
    }

    /**
     * Fields alternate name and value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String name throws ClassCastException. Returns the new record's Id, which the next
     * record uses as its parent.
     */
    private static String create(ZManager zm, ZObject obj, Object... fields) throws Exception {
        for (int i = 0; i < fields.length; i += 2) {
            obj.setField((String) fields[i], fields[i + 1]);
        }
        return zm.getApiHandle().zCreate(obj);
    }
}
