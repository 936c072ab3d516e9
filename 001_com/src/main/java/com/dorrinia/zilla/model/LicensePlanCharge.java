package com.dorrinia.zilla.model;

import java.math.BigDecimal;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A charge the subscription holds: the catalogue charge, how many units and at what unit price.
 */
public class LicensePlanCharge {
    private String id;
    /**
     * The catalogue charge; id is the subscription's own charge.
     */
    private String productPlanChargeId;
    private int quantity;
    private BigDecimal unitPrice;
    
    @JsonProperty("id")
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    @JsonProperty("productPlanChargeId")
    public String getProductPlanChargeId() {
        return productPlanChargeId;
    }
    
    public void setProductPlanChargeId(String productPlanChargeId) {
        this.productPlanChargeId = productPlanChargeId;
    }
    
    @JsonProperty("quantity")
    public int getQuantity() {
        return quantity;
    }
    
    /**
     * Units are whole; a missing quantity counts as 0.
     */
    public void setQuantity(BigDecimal quantity) {
        // intValue drops the fraction, so 2.7 gives 2. A value beyond int range wraps instead of
        // failing.
        this.quantity = quantity == null ? 0 : quantity.intValue();
    }
    
    @JsonProperty("unitPrice")
    public BigDecimal getUnitPrice() {
        return unitPrice;
    }
    
    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }
}
