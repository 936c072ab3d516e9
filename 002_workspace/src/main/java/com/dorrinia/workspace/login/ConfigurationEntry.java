package com.dorrinia.workspace.login;

import com.dorrinia.workspace.login.auth.AuthModule;

import java.util.Map;

import javax.inject.Provider;

/**
 * Configuration class for login modules.
 */
public class ConfigurationEntry {

    public static enum ControlFlag {

        /**
         * Module is required to succeed.
         */
        REQUIRED,
        /**
         * Success of the module is sufficient to finish the authentication.
         */
        SUFFICIENT,
        /**
         * Module is optional.
         */
        OPTIONAL
    };
    private ControlFlag flag;
    private Provider<? extends AuthModule> moduleProvider;

    public ConfigurationEntry(Provider<? extends AuthModule> module, ControlFlag flag) {
        this.flag = flag;
        this.moduleProvider = module;
    }

    public ControlFlag getFlag() {
        return flag;
    }

    /**
     * Every call gets a module from the provider and stamps it with this entry's flag; sharedState
     * is not used here.
     */
    public AuthModule createModule(Map sharedState) throws Exception {
        AuthModule module = moduleProvider.get();
        module.setFlag(flag);
        return module;
    }
}
