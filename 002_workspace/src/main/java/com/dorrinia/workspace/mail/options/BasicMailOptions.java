/*
 * Configures an outgoing Email from the "Properties" section of the Configuration: SMTP server and
 * port, optional login, sender address with the product name as display name, and optional
 * STARTTLS. Each applyTo call rereads the settings, so a configuration change takes effect on the
 * next message.
 */
package com.dorrinia.workspace.mail.options;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.PasswordScrambler;
import com.dorrinia.workspace.mail.MailOptions;
import com.dorrinia.workspace.version.ProductVersionInfo;

import javax.inject.Inject;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;

public class BasicMailOptions extends MailOptions {

    private static final String CFG = "Properties";

    private final Configuration configuration;
    private final ProductVersionInfo productVersionInfo;

    @Inject
    public BasicMailOptions(Configuration configuration, ProductVersionInfo productVersionInfo) {
        this.configuration = configuration;
        this.productVersionInfo = productVersionInfo;
    }

    @Override
    public void applyTo(Email email) throws EmailException {
        setServer(email, configuration.getProperty(CFG, "SmtpServer"), getSmtpPort());
        // Boolean.parseBoolean gives false for a missing value or any value other than "true", so
        // an absent flag means no login; the stored password is unscrambled before it is passed
        // on.
        if (Boolean.parseBoolean(configuration.getProperty(CFG, "SmtpUseAuthentication"))) {
            setAuthentication(email,
                    configuration.getProperty(CFG, "SmtpUsername"),
                    PasswordScrambler.unscramblePassword(configuration.getProperty(CFG, "SmtpPassword")));
        } else {
            setAuthentication(email, null, null);
        }

        setSender(email, configuration.getProperty(CFG, "FromAddress"), productVersionInfo.getProductName());

        if (Boolean.parseBoolean(configuration.getProperty(CFG, "SmtpUseSTARTTLS"))) {
            useSTARTTLS(email);
        }
    }

    /**
     * Falls back to 25 when SmtpPort is absent or not an integer: "587" gives 587, while "smtp" or
     * null gives 25.
     */
    private int getSmtpPort() {
        int port = 25;
        String portStr = configuration.getProperty(CFG, "SmtpPort");
        if (portStr != null) {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException ex) {
                // keep the default port
            }
        }
        return port;
    }

}
