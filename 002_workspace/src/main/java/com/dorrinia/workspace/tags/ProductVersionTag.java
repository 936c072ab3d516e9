/*
 * Prints the product version as returned by getVersion(true), the same value IncludeFile puts in
 * PRODUCT_VERSION.
 */
package com.dorrinia.workspace.tags;

public class ProductVersionTag extends AbstractProductVersionInfoTag {

    @Override
    protected String getDataToPrint() {
        return productVersionInfo.getVersion(true);
    }
}
