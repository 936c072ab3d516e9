/*
 * Lists catalogue plans for JSON output; plans keep the order addOption appends them in, and the
 * constructor makes the list, so it is empty, not null, when none is added.
 */
package com.dorrinia.zilla.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The catalogue plans offered, as loaded by ProductPlanManager.
 */
public class ProductPlans {
    private boolean success;
    private List<ProductPlan> plans;
    
    public ProductPlans() {
        plans = new ArrayList<ProductPlan>();
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    @JsonProperty("plans")
    public List<ProductPlan> getPlans() {
        return plans;
    }
    
    public void addOption(ProductPlan plan) {
        this.plans.add(plan);
    }
}
