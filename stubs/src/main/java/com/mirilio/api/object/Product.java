/*
 * Stand-in for the billing service's Product object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

public class Product extends ZObject {

    public String getName() {
        return (String) getField("Name");
    }

    public String getSKU() {
        return (String) getField("SKU");
    }
}
