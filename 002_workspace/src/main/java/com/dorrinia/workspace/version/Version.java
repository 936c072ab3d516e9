/*
 * Holds the version constants that ProductVersionInfo inherits: the product's major, minor,
 * revision, build type code, build date text and build number, plus the oldest compatible DC
 * version numbers.
 */
package com.dorrinia.workspace.version;

class Version {

    public static final int MAJOR_PRODUCT_VERSION = 2;
    public static final int MINOR_PRODUCT_VERSION = 1;
    public static final int REVISION_NUMBER = 1;
    public static final String BUILD_TYPE = "T";
    public static final String BUILD_DATE = "21 May 2013";
    public static final int BUILD_NUMBER = 1980;

    public static final int OLDEST_COMPATIBLE_MAJOR_DC_VERSION = 2;
    public static final int OLDEST_COMPATIBLE_MINOR_DC_VERSION = 1;
    public static final int OLDEST_COMPATIBLE_REVISION_DC_NUMBER = 0;
    public static final int OLDEST_COMPATIBLE_BUILD_DC_NUMBER = 1565;
}
