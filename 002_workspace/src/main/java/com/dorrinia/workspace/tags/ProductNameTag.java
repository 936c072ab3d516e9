/*
 * Supplies the product name to the base tag, which writes it or logs the failure.
 */
package com.dorrinia.workspace.tags;

/**
 * it prints product name.
 */
public class ProductNameTag extends AbstractProductVersionInfoTag {

    @Override
    protected String getDataToPrint() {
        return productVersionInfo.getProductName();
    }
}
