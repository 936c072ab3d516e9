package com.dorrinia.zilla.util;

import com.dorrinia.cloud.zoolib.ConfigKeyReader;
import com.dorrinia.cloud.zoolib.Zook;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Load zmanager settings from ZK. 
 */
public class ZManagerZook extends ZManager {

    public static final String ZOOK_KEY_ROOT = "zmanager";    
    public static final String ZOOK_PROPERTIES_KEY =  "properties";
    
    private ConfigKeyReader zookConfig;

    /**
     * Constructor with parent zook & zmanager root key.
     *
     * @param zook parent zook
     */
    public ZManagerZook(Zook zook) {
        this.zookConfig = zook.newConfigKeyReader(ZOOK_KEY_ROOT);
    }

    /**
     * Constructor with zook config with zmanager root key.
     *
     * @param zookConfig config which points to "zmanager" root key
     */
    public ZManagerZook(ConfigKeyReader zookConfig) {
        this.zookConfig = zookConfig;
    }

    /**
     * Write value of property.
     *
     * @param name property name
     * @param value value
     */
    @Override
    public void setProperty(String name, String value) {
         /* NOT SUPPORTED FOR PROPERTY MANAGER */
    }

    /**
     * Read property.
     *
     * @param name property name
     * @return value
     */
    @Override
    public String getProperty(String name) {
        if (this.zookConfig == null) {
            return null;
        }
        // The whole property block is fetched on every lookup, so each getProperty sees the
        // current stored value.
        String zmanagerProperties = zookConfig.getValueAsString(ZOOK_PROPERTIES_KEY);
        return parseProperty(zmanagerProperties, name);
    }
    
    private String parseProperty( String zmanagerProperties, String name ) {
            // Matches a line "name=value" in the multi-line block; the name is used as a regex, so
            // characters like '.' match any character.
            String regexp  = "^" + name + "=(.*)$";
            Pattern propPattern = Pattern.compile(regexp, Pattern.MULTILINE);
            Matcher match = propPattern.matcher(zmanagerProperties);
            if (match.find()) {
                try {
                    // The value runs to end of line and is not trimmed, so "z_enabled=true " keeps
                    // the trailing space.
                    return match.group(1);
                } catch( Exception e ) {
                    ZManager.getLogger().warn("Zook property zmanager/properties/{} is missing.", name, e);
                    return "";
                }
            } else {
                // A missing key yields an empty string, not null; callers' isEmpty checks treat
                // both alike.
                ZManager.getLogger().warn("Zook property zmanager/properties/{} is missing.", name);
                return "";
            }
    }
}
