/*
 * Stand-in for the billing service's ProductRatePlanChargeTier object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

import java.math.BigDecimal;

public class ProductRatePlanChargeTier extends ZObject {

    public BigDecimal getPrice() {
        return (BigDecimal) getField("Price");
    }

    public String getPriceFormat() {
        return (String) getField("PriceFormat");
    }

    public String getProductRatePlanChargeId() {
        return (String) getField("ProductRatePlanChargeId");
    }
}
