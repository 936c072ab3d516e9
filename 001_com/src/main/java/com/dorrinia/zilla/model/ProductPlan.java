/*
 * Models a product's pricing plan with its charges, type, group, selectability, renewal period and
 * effective date range, and decides whether it can be offered as an upgrade. isActive tests the
 * current calendar against the optional date range. isFreeToPaidUpgradePlan combines that test
 * with selectability, the PAID type and the PREMIUM group. isPaidUpgradePlan instead checks
 * whether this plan is the one a license currently uses.
 */
package com.dorrinia.zilla.model;

import com.google.common.base.Strings;
import com.dorrinia.zilla.util.ZManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ProductPlan {
	
	/**
	 * The group a plan must belong to for isFreeToPaidUpgradePlan to accept it.
	 */
	public static final String defaultPlanGroup="PREMIUM";
    private List<ProductPlanCharge> charges;
    
    public enum PlanType {
        FREE,
        PAID
    };
      
    
    private PlanType type;
    private String group;
    private boolean selectable;
    private int renewalPeriod;
    private Calendar effectiveStartDate;
    private Calendar effectiveEndDate;
    private String productId;
    private String productSKU;
    private String productName;
    private String id;
    private String name;
    private String description;
    
    // constructor
    public ProductPlan() {
        // The charge list starts empty so addCharge can append without a null check, and the text
        // fields start as empty strings rather than null.
        charges = new ArrayList<ProductPlanCharge>();
        description = "";
        name = "";
        productName = "";
    }
    
    @JsonProperty("productSKU")
    public String getProductSKU() {
        return productSKU;
    }
    
    public void setProductSKU(String productSKU) {
        this.productSKU = productSKU;
    }
    
    @JsonProperty("productId")
    public String getProductId() {
        return productId;
    }
    
    public void setProductId(String productId) {
        this.productId = productId;
    }
    
    @JsonProperty("renewalPeriod")
    public int getRenewalPeriod() {
        return renewalPeriod;
    }
    
    public void setRenewalPeriod(int renewalPeriod) {
        this.renewalPeriod = renewalPeriod;
    }
    
    /**
     * Uses the same month mapping as License: Month 1, Quarter 3, Semi-Annual 6, Annual 12, and
     * Specific Months from the second argument. It keeps the largest value seen across calls. An
     * unrecognised name leaves the period unchanged, and billingPeriod must be non-null.
     */
    public void setRenewalPeriod(String billingPeriod, Long specificBillingPeriod) {
    	int m = 0;
        if (billingPeriod.equals("Month")) m = 1;
        else if (billingPeriod.equals("Quarter")) m = 3;
        else if (billingPeriod.equals("Annual")) m = 12;
        else if (billingPeriod.equals("Semi-Annual")) m = 6;
        else if (billingPeriod.equals("Specific Months")) m = specificBillingPeriod.intValue();
        // take the highest setting of ratePlanCharges
        if (m > this.renewalPeriod)
        	renewalPeriod = m;
    }
    
    @JsonProperty("type")
    public PlanType getType() {
        return type;
    }
    
    public void setType(PlanType type) {
        this.type = type;
    }
    
    /**
     * Null or empty text gives FREE; any other text must exactly match FREE or PAID, or valueOf
     * throws IllegalArgumentException.
     */
    public void setType(String type) {
        this.type = Strings.isNullOrEmpty(type) ? PlanType.FREE : PlanType.valueOf(type);
    }
    
    @JsonProperty("productName")
    public String getProductName() {
        return productName;
    }
    
    public void setProductName(String productName) {
        this.productName = productName;
    }
    
    @JsonProperty("id")
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
   
    @JsonProperty("name")
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
   
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    @JsonProperty("charges")
    public List<ProductPlanCharge> getCharges() {
        return this.charges;
    }
    
    public void addCharge(ProductPlanCharge charge) {
        this.charges.add(charge);
    }
   
    @JsonProperty("selectable")
    public boolean isSelectable() {
        return selectable;
    }
    
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
    
    /**
     * Only the exact text YES selects the plan; "yes", null or anything else gives false.
     */
    public void setSelectable(String selectable) {
        if ("YES".equals(selectable)) {
            this.selectable = true;
        }
        else {
            this.selectable = false;
        }
    }    
    
    @JsonProperty("group")
    public String getGroup() {
        return group;
    }
    
    public void setGroup(String group) {
        this.group = group;
    }
       
    @JsonProperty("effectiveStartDate")
    public Calendar getEffectiveStartDate() {
        return effectiveStartDate;
    }
       
    public void setEffectiveStartDate(Calendar effectiveStartDate) {
        this.effectiveStartDate = effectiveStartDate;
    }
    
    @JsonProperty("effectiveEndDate")
    public Calendar getEffectiveEndDate() {
        return effectiveEndDate;
    }
       
    public void setEffectiveEndDate(Calendar effectiveEndDate) {
        this.effectiveEndDate = effectiveEndDate;
    }
    
    /**
     * Either end of the range may be null, which means no limit on that side. Both bounds are
     * inclusive: a plan is active when the current calendar equals its start, and it becomes
     * inactive only once the current calendar is strictly past its end.
     */
    public boolean isActive() {
        Calendar today = ZManager.getCurrentCalendar();
        if (effectiveStartDate != null && today.compareTo(effectiveStartDate) < 0) {
            return false;
        }
        if (effectiveEndDate != null && today.compareTo(effectiveEndDate) > 0) {
            return false;
        }
        return true;
    }
    
    /**
     * The && chain tests selectability and the date range first. Once those pass, type and group
     * are dereferenced, so both must be non-null by then.
     */
    public boolean isFreeToPaidUpgradePlan() {
        return this.isSelectable() && this.isActive() && this.getType().equals(PlanType.PAID) && this.getGroup().equals(defaultPlanGroup);   
    }
    
    /**
     * Returns false when the license has no active plan. Otherwise it is true only for a PAID plan
     * whose id equals the active plan's product plan id, so type and id must be non-null.
     */
    public boolean isPaidUpgradePlan(License license) {
        LicensePlan plan = license.getActivePlan();
        if (plan != null) {
            return this.getType().equals(PlanType.PAID) && this.getId().equals(plan.getProductPlanId());   
        }
        return false;
    }
    
}
