package com.dorrinia.zilla.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties stored in mapping.
 */
public class ZManagerMap extends ZManager {

    /**
     * May be null when the map constructor is given null; getters and setters tolerate that.
     */
    private Map<String, String> config;

    /**
     * Construct ZManagerMap and initialize new empty map.
     */
    public ZManagerMap() {
        config = new HashMap<String, String>();
    }

    /**
     * Construct ZManagerMap with already prepared Map<String, String>.
     *
     * @param config
     */
    public ZManagerMap(Map<String, String> config) {
        // Keeps the caller's map itself, so later writes through setProperty are visible to the
        // caller and vice versa.
        this.config = config;
    }

    /**
     * Write value of property.
     *
     * @param name property name
     * @param value new value
     */
    @Override
    public void setProperty(String name, String value) {
        if (this.config == null) {
            this.config = new HashMap<String, String>();
        }
        this.config.put(name, value);
    }

    /**
     * Read property.
     *
     * @param name property name
     * @return value of property
     */
    @Override
    public String getProperty(String name) {
        // A null map behaves as if every property were unset.
        if (this.config == null) {
            return null;
        }
        return this.config.get(name);
    }

    /**
     * Test if calls to Mirilio billing system are enabled.
     *
     * @return true if enabled
     */
    @Override
    public boolean isEnabled() {
        // Unlike the base class, an unset z_enabled means enabled, and no warning is logged.
        String bool = this.getProperty(ENABLE_PROP_NAME);
        if (bool == null || bool.isEmpty()) {
            return true;
        } else {
            return Boolean.valueOf(bool);
        }
    }

    /**
     * Write Mirilio login properties to the map and connect.
     *
     * @param login
     * @param password
     * @param sandbox if true, sandbox API is used, otherwise live API
     * @throws java.lang.Exception
     */
    public void setZApiLogin(String login, String password, boolean sandbox) throws Exception {
        this.setProperty(ZManager.LOGIN_PROP_NAME, login);
        this.setProperty(ZManager.PASSWORD_PROP_NAME, password);
        // Sets the shared use_sandbox flag, which also switches the Salesforce endpoint; the later
        // of the two login calls decides both.
        this.setProperty(ZManager.USESANDBOX_PROP_NAME, Boolean.toString(sandbox));
        // Connects after storing properties, because connectZApi reads them back from the map.
        this.connectZApi();
    }

    /**
     * Write Salesforce login properties to the map and connect.
     *
     * @param login
     * @param password
     * @param sandbox if true, sandbox API is used, otherwise live API
     * @param token
     */
    public final void setSApiLogin(final String login, final String password, final boolean sandbox, final String token) {
        this.setProperty(ZManager.SFLOGIN_PROP_NAME, login);
        this.setProperty(ZManager.SFPASSWORD_PROP_NAME, password);
        // Overwrites the same use_sandbox flag as setZApiLogin, redirecting any later Mirilio
        // connect as well.
        this.setProperty(ZManager.USESANDBOX_PROP_NAME, Boolean.toString(sandbox));
        this.setProperty(ZManager.SFTOKEN_PROP_NAME, token);
        this.connectSApi();
    }
}
