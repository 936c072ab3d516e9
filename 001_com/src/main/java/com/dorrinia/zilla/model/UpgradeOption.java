/*
 * Extends a product plan charge with what is needed to offer it as an upgrade. It records whether
 * the purchase is NEW or an ADD, a renewal period, default, minimum and maximum amounts, and a
 * flag for whether the quantity can be chosen.
 */
package com.dorrinia.zilla.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class UpgradeOption extends ProductPlanCharge {
        
    /**
     * Copies the charge's type, users, storage, unit price, id, name, description, unit of
     * measure, plan id and product id. The upgrade-specific fields keep their defaults until set:
     * operation null, renewal period 0, amounts 1, 1 and 0, and not quantifiable.
     */
    public UpgradeOption(ProductPlanCharge charge) {
        this.setType(charge.getType());
        this.setUsers(charge.getUsers());
        this.setStorage(charge.getStorage());
        this.setUnitPrice(charge.getUnitPrice());
        this.setId(charge.getId());
        this.setName(charge.getName());
        this.setDescription(charge.getDescription());
        this.setUOM(charge.getUOM());
        this.setPlanId(charge.getPlanId());
        this.setProductId(charge.getProductId());
    }
    
    public enum OperationType {
        NEW,
        ADD
    };
      
    private OperationType operation;
    private int renewalPeriod;
    private int defaultAmount = 1;
    private int minAmount = 1;
    private int maxAmount = 0;
    private boolean quantifiable = false;
        
    @JsonProperty("operation")
    public OperationType getOperation() {
        return operation;
    }
    
    public void setOperation(OperationType type) {
        operation = type;    }
    
    @JsonProperty("renewalPeriod")
    public int getRenewalPeriod() {
        return renewalPeriod;
    }
    
    public void setRenewalPeriod(int renewalPeriod) {
        this.renewalPeriod = renewalPeriod;
    }
    
    @JsonProperty("defaultAmount")
    public int getDefaultAmount() {
        return defaultAmount;
    }
    
    public void setDefaultAmount(int amount) {
        defaultAmount = amount;
    }
    
    @JsonProperty("minAmount")
    public int getMinAmount() {
        return minAmount;
    }
    
    public void setMinAmount(int amount) {
        minAmount = amount;
    }

    @JsonProperty("maxAmount")
    public int getMaxAmount() {
        return maxAmount;
    }
    
    public void setMaxAmount(int amount) {
        maxAmount = amount;
    }

    @JsonProperty("quantifiable")
    public boolean isQuantifiable() {
        return quantifiable;
    }
    
    public void setQuantifiable(boolean quantifiable) {
        this.quantifiable = quantifiable;
    }
     
}
