/*
 * Base for configuration holders that read named settings through the abstract getProperty and
 * setProperty, which subclasses back with their own storage. Every getter here calls getProperty
 * again, so a change in the source shows on the next call. The use_sandbox setting picks the
 * sandbox or live endpoints, and connectZApi and connectSApi pass the chosen endpoint, with the
 * stored credentials, into new ZApi and SApi handles. Those handles stay null until the matching
 * connect method runs, return to null on closeConnections, and their getters throw while null.
 * Static helpers provide one shared logger and date values fixed to the America/Los_Angeles zone.
 */
package com.dorrinia.zilla.util;

import com.mirilio.zilla.util.SApi;
import com.mirilio.zilla.util.ZApi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to zmanager properties.
 * Important! properties are retrieved EVERY TIME from source.
 */
public abstract class ZManager {

    /**
     * One static logger shared by every instance and subclass, reached through getLogger.
     */
    private static final Logger logger = LoggerFactory.getLogger("com.dorrinia.zmanager");

    /* site specific details */
    private static final String MIRILIO_ENDPOINT = "https://www.mirilio.com/apps/services/a/44.0";
    private static final String SALESFORCE_ENDPOINT = "https://login.salesforce.com/services/Soap/c/26.0";
    private static final String MIRILIO_APP_URL = "https://www.mirilio.com";

    /**
     * Sandbox counterparts of the three constants above. The getters below choose one set on each
     * call from isSandbox.
     */
    private static final String SANDBOX_MIRILIO_ENDPOINT = "https://apisandbox.mirilio.com/apps/services/a/44.0";
    private static final String SANDBOX_SALESFORCE_ENDPOINT = "https://cs11.salesforce.com/services/Soap/c/26.0";
    private static final String SANDBOX_MIRILIO_APP_URL = "https://apisandbox.mirilio.com";

    /* properties starting with "z_" are used by zilla */
    protected static final String USESANDBOX_PROP_NAME = "use_sandbox";
    /**
     * Read by isEnabled; only the text "true", in any letter case, enables calls.
     */
    protected static final String ENABLE_PROP_NAME = "z_enabled";
    public static final String LOGIN_PROP_NAME = "z_login";
    public static final String PASSWORD_PROP_NAME = "z_password";
    public static final String APIKEY_PROP_NAME = "z_apikey";
    public static final String CCPAGEID_PROP_NAME = "z_ccpageid";
    public static final String TENANTID_PROP_NAME = "z_tenantid";
    public static final String PRODUCTPLAN_PROP_NAME = "z_productplan";
    public static final String DEFAULT_AUTOPAY_PROP_NAME = "z_default_autopay";
    public static final String DEFAULT_BATCH_PROP_NAME = "z_default_batch";
    public static final String DEFAULT_CURRENCY_PROP_NAME = "z_default_currency";
    public static final String DEFAULT_PAYMENTTERM_PROP_NAME = "z_default_paymentterm";
    public static final String SFLOGIN_PROP_NAME = "sf_login";
    public static final String SFPASSWORD_PROP_NAME = "sf_password";
    public static final String SFTOKEN_PROP_NAME = "sf_token";
    /**
     * Returned by isSandbox when use_sandbox is unset, so a missing setting points calls at the
     * sandbox rather than the live endpoints.
     */
    public static final boolean USE_SANDBOX = true;
    public static final boolean USE_PRODUCTION = false;

    /* API handlers */
    protected ZApi apiHandle = null;
    /**
     * Both handles are null until connectZApi or connectSApi runs and are set back to null by
     * closeConnections.
     */
    protected SApi sfApiHandle = null;

    /**
     * Write value of property.
     *
     * @param name property name
     * @param value new value
     */
    public abstract void setProperty(String name, String value);

    /**
     * Read property.
     *
     * @param name property name
     * @return value
     */
    public abstract String getProperty(String name);

    /**
     * Test if calls to Billing system are enabled.
     *
     * @return true if enabled
     */
    public boolean isEnabled() {
        // Read afresh from the source on every call.
        String bool = getProperty(ENABLE_PROP_NAME);
        // A missing or empty value disables calls and logs a warning each time this runs.
        if (bool == null || bool.isEmpty()) {
            getLogger().warn("Mirilio billing system will not be accessible, to enable it set 'zmanager' properties and 'z_enabled=true'.");
            return false;
        } else {
            // Boolean.valueOf gives true only for "true" ignoring case, so "yes" or "1" give false
            // with no warning.
            return Boolean.valueOf(bool);
        }
    }

    /**
     * Test if calls to Billing system are made to sandbox.
     *
     * @return true if sandbox is used
     */
    public boolean isSandbox() {
        String bool = getProperty(USESANDBOX_PROP_NAME);
        if (bool == null || bool.isEmpty()) {
            // isEnabled is consulted only to decide whether to log, and it may log its own warning
            // when z_enabled is also unset.
            if (isEnabled())
                getLogger().error("Mirilio billing system is not point against sandbox nor live endpoints, fix it by adding 'zmanager' property 'use_sandbox=true/false'.");
            // return default USE_SANDBOX
            return USE_SANDBOX;
        } else {
            // Same parsing as isEnabled: "TRUE" selects the sandbox, while "false" or any other
            // text selects live.
            return Boolean.valueOf(bool);
        }
    }

    /**
     * Get endpoint.
     *
     * @return Mirilio API endpoint
     */
    public String getMirilioEndpoint() {
        // Each endpoint getter re-reads use_sandbox, so Mirilio and Salesforce endpoints always
        // agree on sandbox versus live at call time.
        if (this.isSandbox()) {
            return SANDBOX_MIRILIO_ENDPOINT;
        } else {
            return MIRILIO_ENDPOINT;
        }
    }

    /**
     * Picks the app address with the same isSandbox test as the endpoint getters.
     */
    public String getMirilioAppUrl() {
        if (this.isSandbox()) {
            return SANDBOX_MIRILIO_APP_URL;
        } else {
            return MIRILIO_APP_URL;
        }
    }

    public String getSalesforceEndpoint() {
        if (this.isSandbox()) {
            return SANDBOX_SALESFORCE_ENDPOINT;
        } else {
            return SALESFORCE_ENDPOINT;
        }
    }

    /**
     * Credentials and endpoint are read at connect time, so a later change of use_sandbox or the
     * password leaves this handle untouched until connectZApi runs again. An exception from the
     * ZApi constructor propagates before assignment, so the previous handle stays in place.
     */
    public void connectZApi() throws Exception {
        this.apiHandle = new ZApi(getProperty(ZManager.LOGIN_PROP_NAME),
                getProperty(ZManager.PASSWORD_PROP_NAME),
                getMirilioEndpoint());
    }

    /**
     * Same pattern for Salesforce, passing the token as a fourth argument; unlike connectZApi, it
     * declares no checked exception.
     */
    public void connectSApi() {
        this.sfApiHandle = new SApi(getProperty(ZManager.SFLOGIN_PROP_NAME),
                getProperty(ZManager.SFPASSWORD_PROP_NAME),
                getSalesforceEndpoint(),
                getProperty(ZManager.SFTOKEN_PROP_NAME));
    }

    /**
     * Only drops the references and calls nothing on the handles. A later handle getter throws
     * until a connect method runs again.
     */
    public void closeConnections() {
        this.apiHandle = null;
        this.sfApiHandle = null;
    }

    /**
     * Api Handler for Mirilio
     *
     * @return ZApi
     */
    public ZApi getApiHandle() throws Exception {
        if (null == this.apiHandle) {
            throw new Exception("The Mirilio API is not yet initialized");
        }

        return this.apiHandle;
    }

    /**
     * Api Handler for Salesforce
     *
     * @return SApi
     */
    public SApi getSfApiHandle() throws Exception {
        if (null == this.sfApiHandle) {
            throw new Exception("The SF API is not yet initialized");
        }

        return this.sfApiHandle;
    }

    /**
     * Get a dedicated SLF4J logger.
     *
     * @return logger
     */
    public static Logger getLogger() {
        return logger;
    }

    public static TimeZone getTimezone() {
        // Looked up by zone ID on every call; every date helper below uses this zone.
        return TimeZone.getTimeZone("America/Los_Angeles");
    }

    public static DateFormat getDateFormat() {
        // A new formatter is built per call because SimpleDateFormat keeps mutable state and is
        // not safe to share between threads. The pattern writes no milliseconds and no zone
        // offset, so the text shows Los Angeles local time without saying so.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(ZManager.getTimezone());

        return dateFormat;
    }

    public static String getCurrentDate() {
        Calendar calendar = new GregorianCalendar();
        // The calendar's zone does not affect the result here: getTime yields an instant, and the
        // formatter's own zone converts it.
        calendar.setTimeZone(ZManager.getTimezone());

        return ZManager.getDateFormat().format(calendar.getTime());
    }

    public static Calendar getCurrentCalendar() {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(ZManager.getTimezone());

        return calendar;
    }

    public static int getCurrentDayNumber() {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(ZManager.getTimezone());

        // Day of month, 1 to 31, as seen in Los Angeles, which can differ from the UTC day.
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static byte[] decodeBase64(String strBody) {
        // getBytes uses the platform default charset, and a null argument throws
        // NullPointerException.
        return Base64.decodeBase64(strBody.getBytes());
    }
}
