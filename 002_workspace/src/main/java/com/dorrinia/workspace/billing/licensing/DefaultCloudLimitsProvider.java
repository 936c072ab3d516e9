/*
 * Reads default limits from one text value, defaultLimits, under the config root app, holding
 * key=value lines, and parses the requested key into a number. Each getter logs an error and
 * returns 0 when the key is missing or its value is not a valid number. getFreemiumMaxSpaceBytes
 * combines the admin and invited-user quotas and caps the result with the freemium maximum. Each
 * call fetches the text from the reader again and reparses it.
 */
package com.dorrinia.workspace.billing.licensing;

import com.dorrinia.cloud.zoolib.ConfigKeyReader;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.billing.AccountStatus;
import com.dorrinia.workspace.logs.LogService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Providing of default Cloud limits, when a tenant has a Freemium license -
 * its limits depend on its number of users.
 * 
 * 
 */
@Singleton
public class DefaultCloudLimitsProvider implements TenantLimits {

    protected static final String APP_CONFIG_KEY_ROOT = "app";
    protected static final String APP_CONFIG_KEY_PROPERTIES = "defaultLimits";

    /**
     * Each key must match the start of a line exactly, followed by an equals sign, for example the
     * line freemium_max_users=5.
     */
    protected static final String FREEMIUM_MAX_SPACE = "freemium_max_space";
    protected static final String FREEMIUM_MAX_USERS = "freemium_max_users";
    protected static final String SPACE_WARN_THRESHOLD = "space_warn_threshold";
    protected static final String SPACE_BLOCK_THRESHOLD = "space_block_threshold";
    protected static final String FILE_MAX_SIZE = "file_max_size";
    protected static final String INVITED_USER_SPACE = "invited_user_space";
    protected static final String ADMIN_USER_SPACE = "admin_user_space";

    private final ConfigKeyReader configReader;

    @Inject
    public DefaultCloudLimitsProvider(Zook zook) {
        this.configReader = zook.newConfigKeyReader(APP_CONFIG_KEY_ROOT);
    }

    @Override
    public long getMaxSpaceBytes() {
        try {
            // The captured value runs to the end of the line, so a line "freemium_max_space=100 "
            // with a trailing space fails parseLong and yields 0.
            return Long.parseLong(getProperty(FREEMIUM_MAX_SPACE, "0"));
        } catch (NumberFormatException e) {
            LogService.mainLogger().error("Bad format of {} default value from Zookeeper.", FREEMIUM_MAX_SPACE, e);
            return 0;
        }
    }
    
    @Override
    public long getMaxUsers() {
        try {
            return Long.parseLong(getProperty(FREEMIUM_MAX_USERS, "0"));
        } catch (NumberFormatException e) {
            LogService.mainLogger().error("Bad format of {} default value from Zookeeper.", FREEMIUM_MAX_USERS, e);
            return 0;
        }
    }

    @Override
    public AccountStatus getAccountStatus() {
        // Always FREE, because these defaults apply only to freemium tenants.
        return AccountStatus.FREE;
    }

    @Override
    public double getTresholdWarning() {
        try {
            // A missing key parses the default "0.0" and returns 0.0. FreemiumCloudTenantLicense
            // uses these thresholds only when the holder's value is not positive.
            return Double.parseDouble(getProperty(SPACE_WARN_THRESHOLD, "0.0"));
        } catch (NumberFormatException e) {
            LogService.mainLogger().error("Bad format of {} default value from Zookeeper.", SPACE_WARN_THRESHOLD, e);
            return 0;
        }
    }

    @Override
    public double getTresholdBlock() {
        try {
            return Double.parseDouble(getProperty(SPACE_BLOCK_THRESHOLD, "0.0"));
        } catch (NumberFormatException e) {
            LogService.mainLogger().error("Bad format of {} default value from Zookeeper.", SPACE_BLOCK_THRESHOLD, e);
            return 0;
        }
    }

    @Override
    public long getFileMaxSizeBytes() {
        try {
            return Long.parseLong(getProperty(FILE_MAX_SIZE, "0"));
        } catch (NumberFormatException e) {
            LogService.mainLogger().error("Bad format of {} default value from Zookeeper.", FILE_MAX_SIZE, e);
            return 0;
        }
    }

    /**
     * Loads invited user space quota from zookeeper. If error occurs logs and returns 0.
     * @return invited user space quota
     */
    public long getInvitedUserSpaceBytes() {
        try {
            return Long.parseLong(getProperty(INVITED_USER_SPACE, "0"));
        } catch (NumberFormatException e) {
            LogService.mainLogger().error(
                    "Bad format of {} default value from Zookeeper.", INVITED_USER_SPACE, e);
            return 0;
        }
    }

    /**
     * Loads admin space quota from zookeeper. If error occurs logs and returns 0.
     * @return admin space quota
     */
    public long getAdminUserSpaceBytes() {
        try {
            return Long.parseLong(getProperty(ADMIN_USER_SPACE, "0"));
        } catch (NumberFormatException e) {
            LogService.mainLogger().error("Bad format of {} default value from Zookeeper.", ADMIN_USER_SPACE, e);
            return 0;
        }
    }

    /**
     * Returns Freemium tenant max space bytes for given number of users.
     * Max space bytes for tenant with free license are calculated as max amount
     * for n free users or max free tenant space from Zookeeper, which is lower.
     * 
     * @param users
     * @return 
     */
    public long getFreemiumMaxSpaceBytes(long users) {
        // Example with max space 10000, admin space 3000 and invited space 1000: 4 users gives
        // min(10000, 3000 + 3 × 1000) = 6000, while 12 users gives min(10000, 14000) = 10000.
        return Math.min(getMaxSpaceBytes(),
                    getAdminUserSpaceBytes() + (users - 1) * getInvitedUserSpaceBytes());
    }

    private String getProperty(String key, String defaultValue) {
        String properties = configReader.getValueAsString(APP_CONFIG_KEY_PROPERTIES);
        // The key is inserted into the regex unquoted. The constants hold only letters and
        // underscores, so no pattern characters are involved. MULTILINE lets ^ and $ match at each
        // line, and the first matching line wins.
        String regexp = "^" + key + "=(.*)$";
        Pattern propPattern = Pattern.compile(regexp, Pattern.MULTILINE);
        Matcher match = propPattern.matcher(properties);
        if (match.find()) {
            try {
                return match.group(1);
            } catch (Exception e) {
                LogService.mainLogger().error("Zook property app/defaultLimits/{} is missing", key, e);
                return defaultValue;
            }
        }
        // A missing key is logged, and the caller's default string is returned for parsing.
        LogService.mainLogger().error("Zook property app/defaultLimits/{} is missing", key);
        return defaultValue;
    }
}
