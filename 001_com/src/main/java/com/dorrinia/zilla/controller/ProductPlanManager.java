package com.dorrinia.zilla.controller;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dorrinia.zilla.model.ProductPlan;
import com.dorrinia.zilla.model.ProductPlanCharge;
import com.dorrinia.zilla.model.ProductPlans;
import com.dorrinia.zilla.util.ZManager;
import com.mirilio.api.QueryResult;
import com.mirilio.api.object.Product;
import com.mirilio.api.object.ProductRatePlan;
import com.mirilio.api.object.ProductRatePlanCharge;
import com.mirilio.api.object.ProductRatePlanChargeTier;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Manage all needs about product plans, their caching and retrieving
 *
 */
public class ProductPlanManager {
    
    /**
     * One static cache shared by every manager instance and every ZManager, so plans loaded
     * through one ZManager are served to all others for up to an hour after they were written.
     */
    private static final Cache<String, ProductPlans> cache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();
    
    private static final String CACHE_KEY_ALL = "ALL";
    
    private ZManager zm;
    
    /**
     * Constructor of this Manager
     * @param zmanager Instance of current ZManager
     */
    public ProductPlanManager(ZManager zmanager) {
        zm = zmanager;
    }
    
    /**
     * Retrieve any cached product plans or load them new from Mirilio
     * @return List of available and active product plans
     * @throws Exception when there is a problem while retrieving product plans from Mirilio
     */
    public ProductPlans getCachedProductPlans() throws Exception {
        // Guava runs the callable only on a miss; if getProductPlans throws, nothing is cached and
        // the exception comes back wrapped by the cache rather than as the original exception.
        return cache.get(CACHE_KEY_ALL, new ProductPlansCallable(CACHE_KEY_ALL));
    }
    
    /**
     * Invalidate current cache (if any) to force clean retrieve from Mirilio next time
     */    
    public void invalidateCachedProductPlans() {
        // Only the single "ALL" entry exists, so this drops everything the cache holds; the next
        // getCachedProductPlans call performs the full set of Mirilio queries again.
        cache.invalidate(CACHE_KEY_ALL);
    }
    
    /**
     * Retrieve list of currently active product plans available within Mirilio tenant
     * For this whole list to be available any product has to be present in Mirilio with following attributes:
     * - have to be SKU match the one stored in ZManager setup
     * - have to have Effective Start and End dates that represent today (no longer or not yet valid product plans)
     * 
     * Next any product plan has to have following attributes:
     * - have to have defined which kind of plan it is
     * - have to have defined if it is selectable
     * 
     * Next any product plan charge has to have following attributes:
     * - have to have to be Recurring charge
     * - have to have defined if it is selectable
     * - have to have defined Storage or Users count number
     * - have to have Per Unit Product rate plan tier
     * 
     * This list of product plans is built into a ProductPlans instance. getCachedProductPlans() caches
     * the result of this method.
     * 
     * This method is slow so think twice before using it ;)
     * 
     * @return List of available and active product plans
     * @throws Exception when there is a problem while retrieving product plans from Mirilio
     */
    public ProductPlans getProductPlans() throws Exception {
        
        // The SKU and today's date are placed unescaped inside quoted ZOQL literals, so they must
        // not contain a single quote.
        String SKU = zm.getProperty("z_productplan");
        String today = ZManager.getCurrentDate();
        
        QueryResult productResult = null;
        try {
            productResult = zm.getApiHandle().zQuery(
                    "SELECT Id,Name,Description,SKU FROM Product WHERE "
                    + "EffectiveStartDate <= '" + today + "' "
                    + "AND EffectiveEndDate >= '" + today + "' "
                    + "AND SKU = '" + SKU + "' "
                    + "LIMIT 1"
            );
        } catch (Exception e) {
            ZManager.getLogger().error("Error quering Product from Mirilio", e);
            throw e;
        }
        // LIMIT 1 means that when several products share the SKU and are current, only the first
        // one returned is used.
        if (productResult.getSize() == 0) {
            throw new Exception("There is no known Product to be selected");
        }
        
        Product product = (Product)productResult.getRecords()[0];
        
        QueryResult prpResult = null;
        try {
            prpResult = zm.getApiHandle().zQuery(
                    "SELECT Id,Name,Description,EffectiveStartDate,EffectiveEndDate,AvailableFromSelfServicing__c,Type__c,PlanGroup__c "
                    + "FROM ProductRatePlan WHERE "
                    + "ProductId = '" + product.getId() + "'"
            );            
        } catch (Exception e) {
            ZManager.getLogger().error("Error quering ProductRatePlan from Mirilio", e);
            throw e;
        }
                
        Map<String, ProductPlan> allPlans = new HashMap<>();        
        // Builds a chain like " ProductRatePlanId='a' OR ProductRatePlanId='b' " that becomes the
        // whole WHERE clause of the charge query; its length grows with the plan count.
        String prpCondition = "";
        
        // Unlike getFreeTrialProductPlan, rate plans are not filtered by effective dates here; the
        // dates are copied onto each plan instead.
        for (int i=0; i<prpResult.getSize(); i++) {
            ProductRatePlan prp = (ProductRatePlan)prpResult.getRecords()[i];
            if (prp != null) {                
                ProductPlan plan = new ProductPlan();
                
                plan.setId(prp.getId());
                plan.setName(prp.getName());
                plan.setDescription(prp.getDescription());
                plan.setProductId(product.getId());
                plan.setProductName(product.getName());
                plan.setProductSKU(product.getSKU());
                plan.setType(prp.getType__c());
                plan.setSelectable(prp.getAvailableFromSelfServicing__c());
                plan.setGroup(prp.getPlanGroup__c());                
                plan.setEffectiveStartDate(prp.getEffectiveStartDate());
                plan.setEffectiveEndDate(prp.getEffectiveEndDate());
                
                allPlans.put(plan.getId(), plan);
                
                if (!prpCondition.isEmpty()) {
                    prpCondition += "OR";
                }
                prpCondition += " ProductRatePlanId='" + prp.getId() + "' ";
            }
        }
        
        // Without this check an empty condition would produce a charge query ending in a bare
        // WHERE.
        if (allPlans.isEmpty()) {
            throw new Exception("There is no known Product Rate Plan to be selected for product "+product.getSKU());
        }
        
        QueryResult chargesResult;
        try {
            chargesResult = zm.getApiHandle().zQuery(
                    "SELECT Id,ProductRatePlanId,Name,Description,UOM,BillingPeriod,SpecificBillingPeriod,ChargeType"
                    + ",AvailableFromSelfServicing__c,Storage__c,Users__c "
                    + "FROM ProductRatePlanCharge WHERE "
                    + prpCondition
            );
        } catch (Exception e) {
            ZManager.getLogger().error("Error quering ProductRatePlanCharge from Mirilio", e);
            throw e;
        }
                
        Map<String, ProductPlanCharge> allCharges = new HashMap<>();
        String prpcCondition = "";
        
        for (int i=0; i<chargesResult.getSize(); i++) {
            ProductRatePlanCharge prpc = (ProductRatePlanCharge)chargesResult.getRecords()[i];            
            // Only recurring charges are kept, so one-time and usage charges never reach the tier
            // query or any plan.
            if (prpc != null && "Recurring".equals(prpc.getChargeType())) {
                ProductPlanCharge charge = new ProductPlanCharge();
                
                charge.setId(prpc.getId());
                charge.setPlanId(prpc.getProductRatePlanId());
                charge.setName(prpc.getName());
                charge.setUOM(prpc.getUOM());
                charge.setDescription(prpc.getDescription());
                charge.setUsers(prpc.getUsers__c());
                charge.setStorage(prpc.getStorage__c());
                charge.setProductId(product.getId());
                // A charge with a positive user count is a USER charge; anything else, including
                // zero users, is treated as STORAGE.
                charge.setType(charge.getUsers() > 0 ? ProductPlanCharge.ChargeType.USER : ProductPlanCharge.ChargeType.STORAGE);
                charge.setSelectable(prpc.getAvailableFromSelfServicing__c());
                
                allCharges.put(charge.getId(), charge);
                
                ProductPlan plan = allPlans.get(prpc.getProductRatePlanId());
                if (plan != null) {
                    // The renewal period of a plan is overwritten by each recurring charge in
                    // turn, so with several charges the last one returned decides it.
                    plan.setRenewalPeriod(prpc.getBillingPeriod(), prpc.getSpecificBillingPeriod());
                }

                if (!prpcCondition.isEmpty()) {
                    prpcCondition += "OR";
                }
                prpcCondition += " ProductRatePlanChargeId='" + prpc.getId() + "' ";
            }
        }
                
        // Also guards the tier query below from an empty WHERE clause.
        if (allCharges.isEmpty()) {
            throw new Exception("There is no known Product Rate Plan to be selected for product "+product.getSKU());
        }
        
        QueryResult tiersResult;
        try {
            tiersResult = zm.getApiHandle().zQuery(
                    "SELECT ProductRatePlanChargeId,Price,PriceFormat,Currency FROM ProductRatePlanChargeTier WHERE "
                    + prpcCondition
            );
        } catch (Exception e) {
            ZManager.getLogger().error("Error quering ProductRatePlanChargeTier from Mirilio", e);
            throw e;
        }
                
        if (tiersResult.getSize() == 0) {
            throw new Exception("There is no known Product Rate Plan Charge Tier to be selected for product "+product.getSKU());
        }
        
        for (int i=0; i<tiersResult.getSize(); i++) {
            ProductRatePlanChargeTier tier = (ProductRatePlanChargeTier)tiersResult.getRecords()[i];
            // Only "Per Unit" tiers attach a charge to a plan; a charge whose tiers are all of
            // another format is dropped from the result.
            if (tier != null && "Per Unit".equals(tier.getPriceFormat())) {
                ProductPlanCharge charge = allCharges.get(tier.getProductRatePlanChargeId());                
                if (charge != null) {
                    ProductPlan plan = allPlans.get(charge.getPlanId());
                    if (plan != null) {                        
                        // When a charge has several per-unit tiers, for example one per currency,
                        // each sets the unit price in turn and the charge is added to the plan
                        // once per tier.
                        charge.setUnitPrice(tier.getPrice());                        
                        plan.addCharge(charge);
                    }
                }                
            }
        }
        
        ProductPlans plans = new ProductPlans();
        for (ProductPlan plan : allPlans.values()) {
            // Plans left without charges are dropped unless they are FREE, which needs no charge;
            // getType() must be non-null here or this line throws.
            if (!plan.getCharges().isEmpty() || plan.getType().equals(ProductPlan.PlanType.FREE)) {
                plans.addOption(plan);
            }
        }
        
        plans.setSuccess(true);
        return plans;
    }
    
    /**
     * Get free trial ProductRatePlan object
     * @return The ProductRatePlan object of Free trial license product rate plan or null if there is no such product available
     */
    public ProductRatePlan getFreeTrialProductPlan() throws Exception {
        // Repeats the product lookup from getProductPlans, with the same LIMIT 1 and unescaped
        // SKU.
        String SKU = zm.getProperty("z_productplan");
        String today = ZManager.getCurrentDate();
        
        QueryResult productResult = null;
        try {
            productResult = zm.getApiHandle().zQuery(
                    "SELECT Id,Name,Description,SKU FROM Product WHERE "
                    + "EffectiveStartDate <= '" + today + "' "
                    + "AND EffectiveEndDate >= '" + today + "' "
                    + "AND SKU = '" + SKU + "' "
                    + "LIMIT 1"
            );
        } catch (Exception e) {
            ZManager.getLogger().error("Error quering Product from Mirilio", e);
            throw e;
        }
        
        if (productResult.getSize() == 0) {
            throw new Exception("There is no known Product to be selected");
        }
        
        Product product = (Product)productResult.getRecords()[0];
        
        QueryResult prpResult = null;
        try {
            prpResult = zm.getApiHandle().zQuery(
                    "SELECT Id,Name,Description FROM ProductRatePlan WHERE "
                    + "ProductId='" + product.getId() + "' "
                    + "AND Type__c = '" + ProductPlan.PlanType.FREE + "' "
                    + "AND EffectiveStartDate <= '" + today + "' "
                    + "AND EffectiveEndDate >= '" + today + "'"
            );            
        } catch (Exception e) {
            ZManager.getLogger().error("Error quering ProductRatePlan from Mirilio", e);
            throw e;
        }
        
        // Several current FREE plans may match; only the first returned is used.
        if (prpResult.getSize() > 0) {
            ProductRatePlan prp = (ProductRatePlan)prpResult.getRecords()[0];
            return prp;
        }
        
        return null;
    }
        
    /**
     * Get ProductRatePlanCharge object of given ID
     * @param chargeId The ID of requested charge
     * @return ProductRatePlanChage object of given ID or null if there is no such object
     * @throws Exception if there is problem with Mirilio communication
     */
    public ProductRatePlanCharge getProductCharge(String chargeId) throws Exception {
        QueryResult chargesResult = null;
        try {
            chargesResult = zm.getApiHandle().zQuery(
                    "SELECT Id,ProductRatePlanId FROM ProductRatePlanCharge "
                    + "WHERE Id='" + escapeZoql(chargeId) + "' LIMIT 1"
            );
        } catch (Exception e) {
            ZManager.getLogger().error("Error quering ProductRatePlanCharge from Mirilio", e);
            throw e;
        }
        
        if (chargesResult.getSize() > 0) {
            return (ProductRatePlanCharge)chargesResult.getRecords()[0];
        }
        
        return null;
    }
    
    /**
     * Escape a value placed inside a quoted ZOQL string literal
     */
    private static String escapeZoql(String value) {
        // Backslashes are doubled before quotes are escaped; reversing the order would double the
        // backslash added in front of each quote. For example, a'b becomes a\'b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    /**
     * Help class to enable cache usage
     */
    private class ProductPlansCallable implements Callable<ProductPlans> {

        private final String key;
        
        ProductPlansCallable(String key) {
            this.key = key;
        }
        
        @Override
        public ProductPlans call() throws Exception {
            // Only the "ALL" key produces data; any other key returns null, which Guava rejects as
            // an invalid cache load.
            if (CACHE_KEY_ALL.equals(key)) {
                return getProductPlans();
            }
            // Reached only for keys other than "ALL".
            return null;
        }        
    }
}
