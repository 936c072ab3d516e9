/*
 * Prints the build hash from the product version information.
 */
package com.dorrinia.workspace.tags;

public class BuildHashTag extends AbstractProductVersionInfoTag {

    @Override
    protected String getDataToPrint() {
        return productVersionInfo.getBuildHash();
    }
}
