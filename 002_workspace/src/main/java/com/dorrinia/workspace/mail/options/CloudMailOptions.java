/*
 * Configures an outgoing Email from service discovery. Each applyTo call takes a fresh snapshot of
 * the registered "smtp" services and picks one at random. The chosen service supplies the address,
 * port and custom properties for login and STARTTLS. The sender address and name come from config
 * keys under the "app" root. Picking per call spreads messages across the servers, and the static
 * Random is the only state shared between calls.
 */
package com.dorrinia.workspace.mail.options;

import com.google.inject.Inject;
import com.dorrinia.cloud.zoolib.ConfigKeyReader;
import com.dorrinia.cloud.zoolib.Service;
import com.dorrinia.cloud.zoolib.ServiceLocator;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.mail.MailOptions;

import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;

public class CloudMailOptions extends MailOptions {

    private static final String APP_CONFIG_KEY_ROOT = "app";
    private static final String DEFAULT_FROM_ADDRESS_KEY = "smtpDefaultFromAddress";
    private static final String DEFAULT_FROM_NAME_KEY = "smtpDefaultFromName";
    
    private static final String SMTP_USE_STARTTLS = "smtp.useSTARTTLS";
    private static final String SMTP_USE_AUTHENTICATION = "smtp.useAuthentication";
    private static final String SMTP_USERNAME = "smtp.username";
    private static final String SMTP_PASSWORD = "smtp.password";
    
    private static final Random RANDOM = new Random();

    private final ServiceLocator locator;
    private final ConfigKeyReader configReader;

    @Inject
    public CloudMailOptions(Zook zook) {
        locator = zook.newServiceLocator("smtp");
        configReader = zook.newConfigKeyReader(APP_CONFIG_KEY_ROOT);
    }

    @Override
    public void applyTo(Email email) throws EmailException {
        Service service = getAnyService();
        setServer(email, service.getAddress(), service.getPort());

        // Login and STARTTLS settings come from the chosen service, so they always belong to the
        // host set just above; both flags default to "false" when the property is absent.
        Properties config = service.getCustomProperties();
        if (Boolean.parseBoolean(config.getProperty(SMTP_USE_AUTHENTICATION, "false"))) {
            setAuthentication(email,
                    config.getProperty(SMTP_USERNAME),
                    config.getProperty(SMTP_PASSWORD));
        } else {
            setAuthentication(email, null, null);
        }

        setSender(email, configReader.getValueAsString(DEFAULT_FROM_ADDRESS_KEY),
                configReader.getValueAsString(DEFAULT_FROM_NAME_KEY));

        if (Boolean.parseBoolean(config.getProperty(SMTP_USE_STARTTLS, "false"))) {
            useSTARTTLS(email);
        }
    }

    /**
     * An empty snapshot throws EmailException, so callers see a mail failure rather than an index
     * error. With three services, nextInt(3) yields index 0, 1 or 2; a single service is returned
     * without drawing a number.
     */
    private Service getAnyService() throws EmailException {
        List<Service> services = locator.getAllServicesSnapshot();
        if (services.isEmpty()) {
            throw new EmailException("No SMTP server available.");
        }

        return services.get(services.size() > 1 ? RANDOM.nextInt(services.size()) : 0);
    }

}
