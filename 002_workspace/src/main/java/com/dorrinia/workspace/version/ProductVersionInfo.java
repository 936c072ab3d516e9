/*
 * Turns the build constants inherited from Version into display strings and derived values,
 * leaving edition-specific names and logo paths to subclasses. Each instance computes a hex MD5 of
 * the build number's decimal text and a build date parsed from BUILD_DATE, or the current time
 * when that text is "N/A". getVersion formats major.minor.revision, adds the type name and suffix
 * for builds that are not final, and can add the build number.
 */
package com.dorrinia.workspace.version;

import com.dorrinia.workspace.DateHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;

public abstract class ProductVersionInfo extends Version {

    public enum BuildType {
        alpha,
        beta,
        RC,
        patch,
        Final;

        /**
         * Only the first character is read, so "B2" maps to beta; an unknown letter throws, and an
         * empty string fails in charAt, which is why getVersion checks isEmpty first.
         */
        public static BuildType typeToEnum(String type) {
            switch(type.charAt(0)) {
                case 'A': return alpha;
                case 'B': return beta;
                case 'R': return RC;
                case 'P': return patch;
                case 'T': return Final;
                default: throw new IllegalArgumentException("Wrong type '" + type + "'");
            }
        }
    };

    private final String buildHash;
    private Date buildDate = null;

    public ProductVersionInfo() {
        String hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            hash = new String(Hex.encodeHex(md.digest(Integer.toString(BUILD_NUMBER).getBytes())));
        } catch (NoSuchAlgorithmException ex) {
        }

        // If MD5 is unavailable the exception is swallowed and buildHash stays null.
        buildHash = hash;

        if (BUILD_DATE.equals("N/A")) {
            buildDate = new Date();
        } else {
            try {
                // Locks the shared format object so that concurrent constructions do not parse
                // with it at the same time; a parse failure leaves buildDate null.
                synchronized (DateHelper.ymdDateFormat) {
                    buildDate = DateHelper.ymdDateFormat.parse(BUILD_DATE);
                }
            } catch (ParseException ex) {
            }
        }
    }

    public abstract String getProductName();

    public abstract String getSocialLogoUrl();

    public abstract String getDesktopClientName();

    public abstract String getDesktopClientPackagePrefix();

    public String getVersion(boolean includeBuildNumber) {
        return getVersion(MAJOR_PRODUCT_VERSION, MINOR_PRODUCT_VERSION, REVISION_NUMBER, BUILD_TYPE, BUILD_NUMBER, includeBuildNumber);
    }


    public String getDCLatestCompatibleVersion(boolean includeBuildNumber) {
        // Passes an empty build type, so only numbers appear, for example "2.1.0 build 1565" with
        // the build number included.
        return getVersion(OLDEST_COMPATIBLE_MAJOR_DC_VERSION, OLDEST_COMPATIBLE_MINOR_DC_VERSION, OLDEST_COMPATIBLE_REVISION_DC_NUMBER, "", OLDEST_COMPATIBLE_BUILD_DC_NUMBER, includeBuildNumber);
    }

    public String getVersion(int majorVersionNumber, int minorVersionNumber, int revisionNumber, String buildType, int buildNumber, boolean includeBuildNumber) {
        StringBuilder version = new StringBuilder();
        version.append(String.format("%d.%d.%d", majorVersionNumber, minorVersionNumber, revisionNumber));
        // With build type "B2" and the build number included, 2.1.1 gives "2.1.1 beta 2 build
        // 1980"; "T", "T0" and "" add no type, so the current constants give "2.1.1 build 1980".
        if (!buildType.isEmpty() && !buildType.equals("T") && !buildType.equals("T0")) {
            version.append(" ");
            BuildType type = BuildType.typeToEnum(buildType);
            version.append(type == null ? "unknown" : type);
            version.append(" ");
            version.append(buildType.substring(1));
        }
        if (includeBuildNumber) {
            version.append(" build ");
            version.append(buildNumber);
        }
        return version.toString();
    }

    public Date getBuildDate() {
        return buildDate;
    }

    public Date getBetaExpirationDate() {
        return DateHelper.addMonths(buildDate, 3);
    }

    public boolean isFinal() {
        // Any type not starting with A, B or R counts as final, including patch builds starting
        // with P.
        return !BUILD_TYPE.matches("[ABR].*");
    }

    public BuildType getBuildType() {
        return BuildType.typeToEnum(BUILD_TYPE);
    }

    public String getBuildHash() {
        return buildHash;
    }
}
