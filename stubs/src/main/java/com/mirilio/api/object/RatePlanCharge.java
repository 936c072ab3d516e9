/*
 * Stand-in for the billing service's RatePlanCharge object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

import java.math.BigDecimal;

public class RatePlanCharge extends ZObject {

    public BigDecimal getPrice() {
        return (BigDecimal) getField("Price");
    }

    public BigDecimal getQuantity() {
        return (BigDecimal) getField("Quantity");
    }

    public void setQuantity(BigDecimal v) {
        setField("Quantity", v);
    }

    public String getProductRatePlanChargeId() {
        return (String) getField("ProductRatePlanChargeId");
    }

    public void setProductRatePlanChargeId(String v) {
        setField("ProductRatePlanChargeId", v);
    }
}
