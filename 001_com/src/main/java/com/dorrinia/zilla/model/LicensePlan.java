/*
 * Holds one rate plan of a subscription for JSON output: the ids and names of the plan and of its
 * catalogue product, with its charges in the order they are added. Jackson writes each annotated
 * getter under the key its annotation gives.
 */
package com.dorrinia.zilla.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The subscription's active rate plan, described from its catalogue plan, with the charges the
 * subscription holds for it.
 */
public class LicensePlan {
    /**
     * Id of the subscription's rate plan itself, while productPlanId is the catalogue plan it is
     * described from.
     */
    private String id;
    private String name;
    private String description;
    private String productId;
    private String productName;
    private String productSKU;
    private String productPlanId;
    private List<LicensePlanCharge> charges;
    
    /**
     * The list is made here, so getCharges never returns null and a plan with no charges is
     * written as an empty array.
     */
    public LicensePlan() {
        charges = new ArrayList<LicensePlanCharge>();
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
    
    @JsonProperty("productId")
    public String getProductId() {
        return productId;
    }
    
    public void setProductId(String productId) {
        this.productId = productId;
    }
    
    @JsonProperty("productName")
    public String getProductName() {
        return productName;
    }
    
    public void setProductName(String productName) {
        this.productName = productName;
    }
    
    @JsonProperty("productSKU")
    public String getProductSKU() {
        return productSKU;
    }
    
    public void setProductSKU(String productSKU) {
        this.productSKU = productSKU;
    }
    
    @JsonProperty("productPlanId")
    public String getProductPlanId() {
        return productPlanId;
    }
    
    public void setProductPlanId(String productPlanId) {
        this.productPlanId = productPlanId;
    }
    
    /**
     * Returns the held list itself, so a caller's changes to that list change this plan.
     */
    @JsonProperty("charges")
    public List<LicensePlanCharge> getCharges() {
        return charges;
    }
    
    public void addCharge(LicensePlanCharge charge) {
        this.charges.add(charge);
    }
}
