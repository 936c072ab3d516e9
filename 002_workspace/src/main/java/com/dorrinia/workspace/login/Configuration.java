/*
 * Builds a fixed list of authentication module entries for the deployment type and gives each
 * authentication attempt a ModuleIterator over it. On-premise installs list LocalAuthModule,
 * DSAuthModule and ExternalAuthModule; cloud installs list CloudAuthModule and ExternalAuthModule.
 * Every entry is SUFFICIENT, so in Authenticator the first module returning an identity ends
 * authentication.
 */
package com.dorrinia.workspace.login;

import com.google.inject.Provider;
import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.login.auth.CloudAuthModule;
import com.dorrinia.workspace.login.auth.DSAuthModule;
import com.dorrinia.workspace.login.auth.ExternalAuthModule;
import com.dorrinia.workspace.login.auth.LocalAuthModule;
import com.dorrinia.workspace.login.credentials.Credentials;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Configuration for authentication.
 */
@Singleton
public class Configuration {

    /**
     * Each row holds a single entry; the rows are listed in the order the constructor writes them.
     */
    private final ConfigurationEntry[][] CONFIG;

    @Inject
    public Configuration(com.dorrinia.workspace.Configuration config, Provider<LocalAuthModule> localProvider,
            Provider<DSAuthModule> dsProvider, Provider<ExternalAuthModule> externalProvider,
            Provider<CloudAuthModule> cloudProvider) {

        // The deployment type is read once, at construction, when this singleton is created.
        if (!ApplicationServiceProvider.isCloud()) {
            // Providers are stored instead of modules; ConfigurationEntry.createModule gets a
            // module from its provider and stamps it with the entry's flag.
            CONFIG = new ConfigurationEntry[][]{
                {new ConfigurationEntry(localProvider, ConfigurationEntry.ControlFlag.SUFFICIENT)},
                {new ConfigurationEntry(dsProvider, ConfigurationEntry.ControlFlag.SUFFICIENT)},
                {new ConfigurationEntry(externalProvider, ConfigurationEntry.ControlFlag.SUFFICIENT)}};
        } else {
            CONFIG = new ConfigurationEntry[][]{
                {new ConfigurationEntry(cloudProvider, ConfigurationEntry.ControlFlag.SUFFICIENT)},
                {new ConfigurationEntry(externalProvider, ConfigurationEntry.ControlFlag.SUFFICIENT)}};
        }
    }

    public ModuleIterator getModulesForAuth(Credentials credentials) throws LoginException {
        // A new iterator is built on every call.
        return new ModuleIterator(CONFIG, credentials);
    }
}
