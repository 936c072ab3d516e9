package com.dorrinia.workspace.logs;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds settings for all types of log file. Log files may have various configuration depending on its type.
 */
public class LogSettings {

    /**
     * The Properties form uses flat keys, while the JSON form nests them under general, rotation
     * and syslog. "syslog" is a group name in JSON but the enabled flag in Properties.
     */
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_FILE_NAME = "fileName";
    private static final String KEY_PERIOD = "period";
    private static final String KEY_MAX_LOG_SIZE = "maxLogSize";
    private static final String KEY_ROTATE_COUNT = "rotateCount";
    private static final String KEY_SERVER_URL = "serverUrl";
    private static final String KEY_FACILITY = "facility";
    private static final String KEY_SEVERITY = "severity";
    private static final String KEY_GENERAL = "general";
    private static final String KEY_ROTATION = "rotation";
    private static final String KEY_SYSLOG = "syslog";


    /**
     * Periods of rotating log files in log dir.
     */
    public static enum RotationPeriod {
        ROTATE_NEVER("RotateNever"),
        ROTATE_HOURLY("RotateHourly"),
        ROTATE_DAILY("RotateDaily"),
        ROTATE_WEEKLY("RotateWeekly"),
        ROTATE_MONTHLY("RotateMonthly");

        private final String alias;

        RotationPeriod(String alias) {
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * Finds RotationPeriod by its value (name) or alias.
         */
        public static RotationPeriod getValue(String value) {
            for (RotationPeriod rotation : RotationPeriod.values()) {
                if (rotation.name().equals(value) || rotation.alias.equals(value)) return rotation;
            }
            throw new IllegalArgumentException((String.format("No such value %s", value)));
        }
    }

    private boolean enabled;
    private String fileName;
    private RotationPeriod period;
    private int maxLogSize;
    private int rotateCount;
    private boolean syslogEnabled;
    private String serverUrl;

    public LogSettings() {
    }

    public LogSettings(boolean enabled, String fileName, RotationPeriod period, int maxLogSize, int rotateCount, boolean syslogEnabled, String serverUrl) {
        this.enabled = enabled;
        this.fileName = fileName;
        this.period = period;
        this.maxLogSize = maxLogSize;
        this.rotateCount = rotateCount;
        this.syslogEnabled = syslogEnabled;
        this.serverUrl = serverUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Compares all seven fields, with a null fileName or serverUrl equal only to null. This
        // matches the fields hashCode mixes.
        if (o == null) return false;
        if (o instanceof LogSettings) {
            LogSettings second = (LogSettings) o;
            // We need to take care about null fileName/serverUrl
            if (second.enabled == enabled && second.period == period && second.maxLogSize == maxLogSize && second.rotateCount == rotateCount &&
                    (second.fileName == null ? fileName == null : second.fileName.equals(fileName)) && second.syslogEnabled == syslogEnabled &&
                    (second.serverUrl == null ? serverUrl == null : second.serverUrl.equals(serverUrl))) return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 59 * hash + (this.enabled ? 1 : 0);
        hash = 59 * hash + (this.fileName != null ? this.fileName.hashCode() : 0);
        hash = 59 * hash + (this.period != null ? this.period.hashCode() : 0);
        hash = 59 * hash + this.maxLogSize;
        hash = 59 * hash + this.rotateCount;
        hash = 59 * hash + (this.syslogEnabled ? 1 : 0);
        hash = 59 * hash + (this.serverUrl != null ? this.serverUrl.hashCode() : 0);
        return hash;
    }

    /**
     * Determines that the log file is enabled.
     * @return true if log file is enabled, false otherwise.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns name of the corresponding log file.
     * @return name of the corresponding log file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Returns maxLogSize of the log file in order to rotation of log files according to size of log file
     * is possible.
     * @return maxLogSize of the log file
     */
    public int getMaxLogSize() {
        return maxLogSize;
    }

    /**
     * Returns period for log rotation.
     * @return period for log rotation.
     */
    public RotationPeriod getPeriod() {
        return period;
    }

    /**
     * Number of rotated files.
     * @return number of rotated files
     */
    public int getRotateCount() {
        return rotateCount;
    }

    /**
     * URL of syslog server where this type of logs should be sent.
     * @return URL of syslog server where this type of logs should be sent.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Determines if this logger uses syslog
     * @return if logger uses syslog
     */
    public boolean isSyslogEnabled() {
        return syslogEnabled;
    }

    /**
     * Converts log settings to JSONObject according to API requirements.
     * @return log settings as JSONObject.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject general = new JSONObject();
        {
            general.put(KEY_ENABLED, enabled);
            general.put(KEY_FILE_NAME, fileName);
        }
        JSONObject rotation = new JSONObject();
        {
            // Throws NullPointerException if period was never set, for example with the
            // no-argument constructor.
            rotation.put(KEY_PERIOD, period.getAlias());
            rotation.put(KEY_MAX_LOG_SIZE, maxLogSize);
            rotation.put(KEY_ROTATE_COUNT, rotateCount);
        }
        JSONObject syslog = new JSONObject();
        {
            syslog.put(KEY_ENABLED, syslogEnabled);
            syslog.put(KEY_SERVER_URL, serverUrl);
            // Facility and severity are always sent as 18 and 5 and are not stored.
            syslog.put(KEY_FACILITY, 18);
            syslog.put(KEY_SEVERITY, ConfigManager.SYSLOG_SEVERITY);
        }
        JSONObject json = new JSONObject();
        json.put(KEY_GENERAL, general);
        json.put(KEY_ROTATION, rotation);
        json.put(KEY_SYSLOG, syslog);
        return json;
    }


    /**
     * Only fields present in JSONObject are updated so this can be used in request with only some values set.
     */
    public void updateFromJson(JSONObject json) throws JSONException {
        JSONObject general = json.optJSONObject(KEY_GENERAL);
        if (general != null) {
            enabled = general.optBoolean(KEY_ENABLED, enabled);
            fileName = general.optString(KEY_FILE_NAME, fileName);
        }

        JSONObject rotation = json.optJSONObject(KEY_ROTATION);
        if (rotation != null) {
            // A period that is present but unknown throws IllegalArgumentException. Fields read
            // before it are already updated at that point.
            if (rotation.has("period")) period = RotationPeriod.getValue(rotation.getString(KEY_PERIOD));
            maxLogSize = rotation.optInt(KEY_MAX_LOG_SIZE, maxLogSize);
            rotateCount = rotation.optInt(KEY_ROTATE_COUNT, rotateCount);
        }

        JSONObject syslog = json.optJSONObject(KEY_SYSLOG);
        if (syslog != null) {
            // Unlike the other groups, both keys are required once syslog is present. A missing
            // one throws JSONException.
            syslogEnabled = syslog.getBoolean(KEY_ENABLED);
            serverUrl = syslog.getString(KEY_SERVER_URL);
        }
    }

    /**
     * Load log settings from Properties object whose are produced by toProperties method.
     */
    public void fromProperties(Properties properties) {
        // Defaults are: size -1, period ROTATE_DAILY, count 30, and empty strings. A parse error
        // stops at the failing field and keeps the values already assigned.
        try {
            enabled = Boolean.parseBoolean(properties.getProperty(KEY_ENABLED));
            fileName = properties.getProperty(KEY_FILE_NAME, "");
            maxLogSize = Integer.parseInt(properties.getProperty(KEY_MAX_LOG_SIZE, "-1"));
            period = RotationPeriod.getValue(properties.getProperty(KEY_PERIOD, RotationPeriod.ROTATE_DAILY.toString()));
            rotateCount = Integer.parseInt(properties.getProperty(KEY_ROTATE_COUNT, "30"));
            syslogEnabled = Boolean.parseBoolean(properties.getProperty(KEY_SYSLOG));
            serverUrl = properties.getProperty(KEY_SERVER_URL, "");
        } catch (Exception ex) {
            LogService.mainLogger().error("Cannot parse log settings properties", ex);
        }
    }

    /**
     * Converts log settings to Properties object and returns it.
     * @return log settings as Properties object
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        properties.setProperty(KEY_ENABLED, enabled + "");
        // setProperty throws NullPointerException on a null fileName or serverUrl.
        properties.setProperty(KEY_FILE_NAME, fileName);
        properties.setProperty(KEY_MAX_LOG_SIZE, maxLogSize + "");
        // The enum name is stored here, not the alias. getValue accepts both when reading back.
        properties.setProperty(KEY_PERIOD, period.toString());
        properties.setProperty(KEY_ROTATE_COUNT, rotateCount + "");
        properties.setProperty(KEY_SYSLOG, syslogEnabled + "");
        properties.setProperty(KEY_SERVER_URL, serverUrl);
        return properties;
    }

}
