/*
 * Updates the current user's settings from optional request parameters and saves them back on the
 * user as a JSON string. Each parameter that is present overwrites its own key. The value "auto"
 * for language or timezone removes the stored key instead of storing that word, and a concrete
 * timezone is stored together with its raw offset in minutes. The user is validated only after the
 * new settings string has been set.
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.validation.Validator;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings API.
 *
 */
public class SettingsHandler extends APIHandler {

    /**
     * Sets the settings.
     *
     * @param params parameters
     *      language        optional, or "auto"
     *      timezone        optional, ID (from TimeZone.getAvailableIDs()) or "auto" for current browser timezone
     *      activityEmailNotifications    optional
     *      hasDesktopClient    optional
     */
    @APICall(method = "Settings.set")
    public void setSettingsMethod(final JSONObject params) throws WorkspaceServerException, JSONException {

        // get the settings
        User user = getCurrentUser();
        JSONObject settings = user.getSettingsJSON();
        // A user with no settings yet starts from an empty object, so the put and remove calls
        // below always have an object to work on.
        if (settings == null) {
            settings = new JSONObject();
        }

        // set language
        if (params.has("language")) {
            String language = params.getString("language");
            // "auto" deletes the key rather than storing the literal word, so afterwards no
            // explicit language is kept in the settings.
            if ("auto".equals(language)) {
                settings.remove("language");
            } else {
                settings.put("language", language);
            }
        }

        if (params.has("activityEmailNotifications")) {
            settings.put("activityEmailNotifications", params.getBoolean("activityEmailNotifications"));
        }

        if (params.has("hasDesktopClient")) {
            settings.put("hasDesktopClient", params.getBoolean("hasDesktopClient"));
        }

        // set timezone
        if (params.has("timezone")) {
            String timezone = params.getString("timezone");
            if ("auto".equals(timezone)) {
                settings.remove("timezone");
            } else {
                // The raw offset excludes daylight saving and is converted from milliseconds to
                // minutes, e.g. 3,600,000 / 1000 / 60 = 60.
                TimeZone tz = TimeZone.getTimeZone(timezone);
                JSONObject timezoneJson = new JSONObject()
                        .put("id", timezone)
                        .put("offset", (tz.getRawOffset() / 1000 / 60));

                settings.put("timezone", timezoneJson);
            }
        }

        // save the settings
        user.setSettings(settings.toString());
        // Validation runs after setSettings, so it sees the user with the updated settings string.
        Validator.validate(user);
    }
}
