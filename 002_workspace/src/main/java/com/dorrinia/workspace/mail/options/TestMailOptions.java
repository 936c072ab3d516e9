/*
 * Configures an Email entirely from a caller-supplied JSON object and a product name used as the
 * sender's display name; any missing or mistyped required key ends as an EmailException.
 */
package com.dorrinia.workspace.mail.options;

import com.dorrinia.workspace.mail.MailOptions;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mail options used in mail test, overrides default supplied options
 *
 */
public class TestMailOptions extends MailOptions {
    private final JSONObject settings;
    private final String productName;

    public TestMailOptions(JSONObject settings, String productName) {
        this.settings = settings;
        this.productName = productName;
    }

    @Override
    public void applyTo(Email email) throws EmailException {
        try {
            // getString, getInt and getBoolean throw JSONException when the key is missing or has
            // the wrong type, while optString gives "" for an absent username or password.
            setServer(email, settings.getString("SmtpServer"), settings.getInt("SmtpPort"));
            if (settings.getBoolean("SmtpUseAuthentication")) {
                setAuthentication(email,
                        settings.optString("SmtpUsername"),
                        settings.optString("SmtpPassword"));
            } else {
                setAuthentication(email, null, null);
            }
            setSender(email, settings.getString("FromAddress"), productName);
            if (settings.getBoolean("SmtpUseSTARTTLS")) {
                useSTARTTLS(email);
            }
        } catch (JSONException ex) {
            // Wrapping keeps applyTo to its single EmailException contract; steps done before the
            // failing key stay applied to the email.
            throw new EmailException(ex);
        }
    }
}
