/*
 * Builds a reduced Guice configuration of fixed on-premise choices and inert stubs, with login
 * going through SetupLoginStrategy. Cloud-dependent services are bound straight to their
 * on-premise or no-op classes, with no isCloud() check. Its keys overlap MainModule's, for example
 * LoginStrategy and DatabaseConfig, so Guice rejects both modules in one injector. The database
 * follows only the ExternalDb switch, while update checking, mail options and Zook are replaced by
 * stubs that do nothing or return null.
 */
package com.dorrinia.workspace.modules;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.UpdateChecker;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallRegistryConf;
import com.dorrinia.workspace.api.PoolConf;
import com.dorrinia.workspace.cloud.NoopOrchestration;
import com.dorrinia.workspace.cloud.Orchestration;
import com.dorrinia.workspace.db.DatabaseConfig;
import com.dorrinia.workspace.db.DerbyDbConfig;
import com.dorrinia.workspace.db.MySqlDbConfig;
import com.dorrinia.workspace.filestore.counter.FreeSpaceCounter;
import com.dorrinia.workspace.filestore.counter.OnPremiseFreeSpaceCounter;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.licensing.OnPremiseLicenseHolder;
import com.dorrinia.workspace.login.LoginStrategy;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.login.authorize.RequestAuthorizer;
import com.dorrinia.workspace.mail.MailOptions;
import com.dorrinia.workspace.setup.SetupLoginStrategy;
import com.dorrinia.workspace.version.OnPremiseProductVersionInfo;
import com.dorrinia.workspace.version.ProductVersionInfo;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(LoginStrategy.class).to(SetupLoginStrategy.class);
        bind(Authorizer.class).to(RequestAuthorizer.class);
        bind(FreeSpaceCounter.class).to(OnPremiseFreeSpaceCounter.class);
        bind(Orchestration.class).to(NoopOrchestration.class);
        bind(ProductVersionInfo.class).to(OnPremiseProductVersionInfo.class);
        bind(LicenseHolder.class).to(OnPremiseLicenseHolder.class);
        bind(APICallRegistryConf.class).to(PoolConf.class);
    }
    
    @Provides
    @Singleton
    DatabaseConfig provideDbConfig(Configuration config) {
        // Unlike MainModule there is no multitenant branch, and Boolean.valueOf is true only for
        // "true" in any letter case, so any other value picks Derby.
        if (Boolean.valueOf(config.getProperty("ExternalDb", "Enabled", "false"))) {
            return new MySqlDbConfig(config);
        } else {
            return new DerbyDbConfig(config);
        }
    }

    @Provides
    @Singleton
    UpdateChecker provideUpdateChecker() {
        // In this anonymous stub, performCheck, init and shutdown do nothing, getNewVersionInfoURL
        // returns null, and getLastCheckResult returns a new empty JSONObject on each call.
        return new UpdateChecker() {
            @Override
            public JSONObject getLastCheckResult() {
                return new JSONObject();
            }

            @Override
            public String getNewVersionInfoURL() {
                return null;
            }

            @Override
            public void performCheck(boolean isManual) throws JSONException, WorkspaceServerException {
            }

            @Override
            public void init() throws Exception {
            }

            @Override
            public void shutdown() {
            }
        };
    }

    @Provides
    @Singleton
    MailOptions provideMailOptions() {
        // The stub's applyTo never modifies the Email and never throws EmailException.
        return new MailOptions() {
            @Override
            public void applyTo(Email message) throws EmailException {
                // do nothing.
            }
        };
    }
    
    @Provides
    @Singleton
    Zook provideZook(Configuration configuration) {
        // Always returns null; the Configuration parameter is not read.
        return null;
    }
}
