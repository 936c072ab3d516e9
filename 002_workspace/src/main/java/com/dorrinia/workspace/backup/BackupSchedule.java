/*
 * Holds one scheduled backup: guid, enabled flag, backup type, weekday, time in seconds and
 * description. It converts to and from JSON for the API and to and from Properties for stored
 * configuration. Each new instance gets a random UUID as its guid; the Properties constructor then
 * overwrites fields, and the guid too when the properties contain one. JSON uses the display forms
 * of day and type, while Properties read them back by enum constant name. The Day enum accepts
 * either form through getValue.
 */
package com.dorrinia.workspace.backup;

import com.dorrinia.workspace.logs.LogService;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.beanutils.BeanUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupSchedule {
    public enum Day {
        MONDAY("Monday"),
        TUESDAY("Tuesday"),
        WEDNESDAY("Wednesday"),
        THURSDAY("Thursday"),
        FRIDAY("Friday"),
        SATURDAY("Saturday"),
        SUNDAY("Sunday");

        private String stringRepresentation;

        private Day(String alias) {
            stringRepresentation = alias;
        }

        public String getStringRepresentation() {
            return stringRepresentation;
        }

        /**
         * Accepts either the constant name ("MONDAY") or the display form ("Monday"); null or any
         * other text throws IllegalArgumentException.
         */
        public static Day getValue(String value) {
            for (Day day : Day.values()) {
                if (day.name().equals(value) || day.stringRepresentation.equals(value)) {
                    return day;
                }
            }
            throw new IllegalArgumentException(String.format("No such value %s", value));
        }
    }

    private String guid;
    private boolean enabled;
    private BackupType type;
    private Day day;
    /**
     * Seconds, split by toJson into hours, minutes and seconds and rebuilt by updateFromJson from
     * those three parts.
     */
    private int time;
    private String description;

    public BackupSchedule() {
        UUID uuid = UUID.randomUUID();
        guid = uuid.toString();
    }

    public BackupSchedule(Properties properties) {
        // Populating after this() lets a stored guid replace the random one; properties without a
        // guid keep the fresh random value.
        this();
        updateFromProperties(properties);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("guid : ").append(guid)
          .append(", ").append("enabled : ").append(enabled)
          .append(", ").append("type : ").append(type)
          .append(", ").append("day : ").append(day)
          .append(", ").append("time : ").append(time)
          .append(", ").append("descr. : ").append(description);
        return sb.toString();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject time = new JSONObject();
        // Example: 3661 seconds gives hours 1, minutes 1, seconds 1; 3600 gives 1, 0, 0.
        time.put("hours", this.time / 3600);
        time.put("minutes", this.time % 3600 / 60);
        time.put("seconds", this.time % 60);

        json.put("id", guid);
        json.put("isEnabled", enabled);
        // type and day must be set before this is called, since their display forms are read
        // directly from them.
        json.put("type", type.getStringRepresentation());
        json.put("day", day.getStringRepresentation());
        json.put("time", time);
        json.put("description", description);
        return json;
    }

    /**
     * Only the keys present are applied, so a partial object leaves other fields as they were; an
     * exception partway leaves earlier fields already changed. The id key is never read here.
     */
    public void updateFromJson(JSONObject json) throws JSONException {
        if (json.has("isEnabled")) {
            enabled = json.getBoolean("isEnabled");
        }
        if (json.has("type")) {
            type = BackupType.getValue(json.getString("type"));
        }
        if (json.has("day")) {
            day = Day.getValue(json.getString("day"));
        }
        if (json.has("time")) {
            // All three parts are required once time is present; hours 1, minutes 30, seconds 0
            // gives 5400. No range check is made.
            int seconds = 0;

            JSONObject time = json.getJSONObject("time");
            seconds += time.getInt("hours") * 60 * 60;
            seconds += time.getInt("minutes") * 60;
            seconds += time.getInt("seconds");

            this.time = seconds;
        }
        if (json.has("description")) {
            description = json.getString("description");
        }
    }

    public String getGuid() {
        return guid;
    }

    public Day getDay() {
        return day;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTime() {
        return time;
    }

    public BackupType getType() {
        return type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public Properties toProperties() {
        Properties properties = new Properties();
        try {
            // Convert bean properties to map
            Map<String, Object> propertyMap = BeanUtils.describe(this);
            // Copy the non-null map values into the properties
            for (String key : propertyMap.keySet()) {
                if (!key.equals("class")) {
                    Object value = propertyMap.get(key);
                    if (value != null) {
                        properties.put(key, value);
                    }
                }
            }
        } catch (Exception ex) {
            // On failure the properties copied so far are returned, possibly none.
            LogService.mainLogger().error("Cannot convert bean properties to XML", ex);
        }
        return properties;
    }

    public void updateFromProperties(Properties props) {
        try {
            // populate fills only properties that have setters; day and type have none, so they
            // are set by hand below even when populate failed.
            BeanUtils.populate(this, props);
        } catch (Exception ex) {
            LogService.mainLogger().error("Cannot set properties on a bean", ex);
        }

        String value = props.getProperty("day");
        if (value != null) {
            // valueOf needs the exact constant name such as "MONDAY", unlike getValue; any other
            // text throws IllegalArgumentException, which is not caught here.
            day = Day.valueOf(value);
        }
        value = props.getProperty("type");
        if (value != null) {
            type = BackupType.valueOf(value);
        }
    }
}
