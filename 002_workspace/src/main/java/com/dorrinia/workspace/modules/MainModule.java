/*
 * Wires the main application's Guice bindings: fixed interface-to-class bindings, assisted-inject
 * factories, and @Provides methods that each pick one implementation per deployment. Most
 * providers branch on the static ApplicationServiceProvider.isCloud() flag, while others read
 * Configuration properties or the statictenant system property. Every provider except
 * provideSearchSession is @Singleton, so it runs at most once per injector and its choice holds
 * for that injector's life. Providers that call injector.getInstance construct only the chosen
 * class and let Guice supply its dependencies, while simple fallbacks are created with new.
 * provideFileStore consumes the Zook and StatsCollector singletons that other providers here
 * produce.
 */
package com.dorrinia.workspace.modules;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.NoopUpdateChecker;
import com.dorrinia.workspace.StandardUpdateChecker;
import com.dorrinia.workspace.UpdateChecker;
import com.dorrinia.workspace.UpdateCheckerStatistics;
import com.dorrinia.workspace.UpdateCheckerStatisticsProvider;
import com.dorrinia.workspace.antivir.AntivirNotificator;
import com.dorrinia.workspace.antivir.AntivirNotificatorFactory;
import com.dorrinia.workspace.api.APICallRegistryConf;
import com.dorrinia.workspace.api.PoolConf;
import com.dorrinia.workspace.api.client.ClientAPIScope;
import com.dorrinia.workspace.api.client.CloudAPIScope;
import com.dorrinia.workspace.api.client.OnPremiseAPIScope;
import com.dorrinia.workspace.backup.BackupService;
import com.dorrinia.workspace.backup.LocalBackupService;
import com.dorrinia.workspace.backup.NoopBackupService;
import com.dorrinia.workspace.cloud.CloudOrchestration;
import com.dorrinia.workspace.cloud.NoopOrchestration;
import com.dorrinia.workspace.cloud.Orchestration;
import com.dorrinia.workspace.db.DatabaseConfig;
import com.dorrinia.workspace.db.DerbyDbConfig;
import com.dorrinia.workspace.db.MultitenantDbConfig;
import com.dorrinia.workspace.db.MySqlDbConfig;
import com.dorrinia.workspace.directory.DirectoryServiceManager;
import com.dorrinia.workspace.directory.SynchronizedDS;
import com.dorrinia.workspace.events.FireEventAfterCompletion;
import com.dorrinia.workspace.events.FireEventAfterCompletionFactory;
import com.dorrinia.workspace.filestore.DiskFileStore;
import com.dorrinia.workspace.filestore.FileStore;
import com.dorrinia.workspace.filestore.ForwardingFileStore;
import com.dorrinia.workspace.filestore.counter.CloudFreeSpaceCounter;
import com.dorrinia.workspace.filestore.counter.FreeSpaceCounter;
import com.dorrinia.workspace.filestore.counter.OnPremiseFreeSpaceCounter;
import com.dorrinia.workspace.filestore.s3.S3FileStore;
import com.dorrinia.workspace.filestore.stats.NoopStatsCollector;
import com.dorrinia.workspace.filestore.stats.RealStatsCollector;
import com.dorrinia.workspace.filestore.stats.StatsCollector;
import com.dorrinia.workspace.licensing.CloudLicenseHolder;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.licensing.OnPremiseLicenseHolder;
import com.dorrinia.workspace.login.BaseLoginStrategy;
import com.dorrinia.workspace.login.LoginStrategy;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.login.authorize.RequestAuthorizer;
import com.dorrinia.workspace.mail.CloudSendLinkEmailBuilder;
import com.dorrinia.workspace.mail.MailOptions;
import com.dorrinia.workspace.mail.OnPremiseSendLinkEmailBuilder;
import com.dorrinia.workspace.mail.SendLinkEmailBuilder;
import com.dorrinia.workspace.mail.options.BasicMailOptions;
import com.dorrinia.workspace.mail.options.CloudMailOptions;
import com.dorrinia.workspace.multitenancy.CloudTenantSelector;
import com.dorrinia.workspace.multitenancy.NoopTenantSelector;
import com.dorrinia.workspace.multitenancy.StaticTenantStorage;
import com.dorrinia.workspace.multitenancy.TenantSelector;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.workspace.previews.TaskFactory;
import com.dorrinia.workspace.previews.TaskId;
import com.dorrinia.workspace.previews.tasks.DocumentToPdfTask;
import com.dorrinia.workspace.previews.tasks.NumberOfPagesTask;
import com.dorrinia.workspace.previews.tasks.PdfPageToPngTask;
import com.dorrinia.workspace.search.LuceneSearchSession;
import com.dorrinia.workspace.search.SearchSession;
import com.dorrinia.workspace.search.SolrSearchSession;
import com.dorrinia.workspace.toolsUpdate.CloudClientPolicy;
import com.dorrinia.workspace.toolsUpdate.CloudPolicyManager;
import com.dorrinia.workspace.toolsUpdate.CloudUpdater;
import com.dorrinia.workspace.toolsUpdate.LocalUpdater;
import com.dorrinia.workspace.toolsUpdate.ToolsUpdaterService;
import com.dorrinia.workspace.version.CloudProductVersionInfo;
import com.dorrinia.workspace.version.OnPremiseProductVersionInfo;
import com.dorrinia.workspace.version.ProductVersionInfo;
import com.dorrinia.workspace.watch.LocalNotificationDispatcher;
import com.dorrinia.workspace.watch.Notifiable;

import java.io.File;

public class MainModule extends AbstractModule {
    @Override
    protected void configure() {

        // DirectoryServiceManager acts as a Guice Provider here, so its get() supplies each
        // SynchronizedDS that is requested.
        bind(SynchronizedDS.class).toProvider(DirectoryServiceManager.class);

        bind(LoginStrategy.class).to(BaseLoginStrategy.class);
        bind(Notifiable.class).to(LocalNotificationDispatcher.class);
        
        // Guice generates the FireEventAfterCompletionFactory implementation, and implement() maps
        // the created type to itself, so factory calls build FireEventAfterCompletion from
        // caller-supplied arguments plus injected ones.
        install(new FactoryModuleBuilder()
            .implement(FireEventAfterCompletion.class, FireEventAfterCompletion.class)
            .build(FireEventAfterCompletionFactory.class));
        
        // One generated TaskFactory builds all four preview task types, and each implement() maps
        // one TaskFactory return type to that same concrete class.
        install(new FactoryModuleBuilder()
            .implement(NumberOfPagesTask.class, NumberOfPagesTask.class)
            .implement(DocumentToPdfTask.class, DocumentToPdfTask.class)
            .implement(PdfPageToPngTask.class, PdfPageToPngTask.class)
            .implement(TaskId.class, TaskId.class)
            .build(TaskFactory.class));

        bind(Authorizer.class).to(RequestAuthorizer.class);

        bind(UpdateCheckerStatistics.class).toProvider(UpdateCheckerStatisticsProvider.class);

        bind(CloudClientPolicy.class).toProvider(CloudPolicyManager.class);

        // Same assisted-inject pattern, giving AntivirNotificatorFactory a generated
        // implementation that creates AntivirNotificator instances.
        install(new FactoryModuleBuilder()
                .implement(AntivirNotificator.class, AntivirNotificator.class)
                .build(AntivirNotificatorFactory.class));

        bind(APICallRegistryConf.class).to(PoolConf.class);
    }

    @Provides
    @Singleton
    DatabaseConfig provideDbConfig(Configuration config) {
        if (config.isMultitenant()) {
            return new MultitenantDbConfig(config);
        }

        // Boolean.valueOf is true only for the string "true" in any letter case, so "yes" or "1"
        // still selects Derby, as does the default "false".
        if (Boolean.valueOf(config.getProperty("ExternalDb", "Enabled", "false"))) {
            return new MySqlDbConfig(config);
        } else {
            return new DerbyDbConfig(config);
        }
    }

    @Provides
    @Singleton
    FileStore provideFileStore(Configuration config, Zook zook, StatsCollector statsCollector) {
        boolean s3Enabled = Boolean.valueOf(config.getProperty("CloudOptions", "FileStoreS3", "false"));
        if(s3Enabled) {
            // This lookup passes no default value; if it yields null, the java.io.File constructor
            // throws NullPointerException and FileStore provision fails.
            File tempDir = new File(config.getProperty("CloudOptions", "FileStoreTemp"));
            return new S3FileStore(zook, tempDir, statsCollector);
        }

        if (Boolean.valueOf(config.getProperty("ExternalFileStore", "Enabled", "false"))) {
            return new ForwardingFileStore(config, statsCollector);
        } else {
            // Reached only when both switches are off, and the disk store is then given the
            // configured data directory.
            return new DiskFileStore(config.getDataDirectory(), statsCollector);
        }
    }

    @Provides
    @Singleton
    StatsCollector provideFileStoreStatsCollector(Configuration config) {
        // The key lives in the CloudOptions section but is read whether or not the deployment is
        // cloud; when it is off, the no-op collector is the instance the file store receives.
        boolean statsEnabled = Boolean.valueOf(config.getProperty("CloudOptions", "fs.stats.enabled", "false"));
        if (statsEnabled) {
            return new RealStatsCollector(config);
        } else {
            return new NoopStatsCollector();
        }
    }

    @Provides
    SearchSession provideSearchSession(Configuration configuration, Injector injector) {
        if (configuration.isExternalSearch()) {
            return injector.getInstance(SolrSearchSession.class);
        }
        else {
            return new LuceneSearchSession();
        }
    }

    @Provides
    @Singleton
    UpdateChecker provideUpdateChecker(Configuration configuration, Injector injector) {
        if (ApplicationServiceProvider.isCloud()) {
            return new NoopUpdateChecker();
        } else {
            return injector.getInstance(StandardUpdateChecker.class);
        }
    }
    
    @Provides
    @Singleton
    BackupService provideBackupService(Configuration configuration, Injector injector) {
        if (configuration.isMultitenant()) {
            // No local backup in multitenant mode
            return new NoopBackupService();
        }
        
        // Reached only when not multitenant, and built through the injector so LocalBackupService
        // gets its own injected dependencies.
        return injector.getInstance(LocalBackupService.class);
    }
    
    @Provides
    @Singleton
    Zook provideZook(Configuration configuration) {
        // Outside cloud mode the provider returns null instead of constructing a Zook.
        if (!ApplicationServiceProvider.isCloud()) {
            return null;
        }

        // An empty ZkServerList default reaches Zook as-is; the path prefix defaults to "/dorrinia".
        return new Zook(
                configuration.getProperty("CloudOptions", "ZkServerList", ""),
                configuration.getProperty("CloudOptions", "ZkPathPrefix", "/dorrinia"));
    }

    @Provides
    @Singleton
    Orchestration provideOrchestration(Configuration configuration, Injector injector) {
        // Both conditions must hold for CloudOrchestration: cloud mode, and the statictenant
        // system property not equal to "true" under Boolean.parseBoolean. A cloud run started with
        // that property set to "true" gets NoopOrchestration, as does every on-premise run.
        if (ApplicationServiceProvider.isCloud()) {
            if (!Boolean.parseBoolean(System.getProperty("com.dorrinia.workspace.cloud.reindexer.statictenant", "false"))) {
                return injector.getInstance(CloudOrchestration.class);
            }
        }
        return new NoopOrchestration();
    }
    
    @Provides
    @Singleton
    TenantSelector provideTenantSelector(Configuration configuration, Injector injector) {
        // Cloud mode resolves CloudTenantSelector and its dependencies through the injector, while
        // on premise a plain NoopTenantSelector is created directly.
        if (ApplicationServiceProvider.isCloud()) {
            return injector.getInstance(CloudTenantSelector.class);
        }
        else {
            return new NoopTenantSelector();
        }
    }

    @Provides
    @Singleton
    MailOptions provideMailOptions(Injector injector) {
        if (ApplicationServiceProvider.isCloud()) {
            return injector.getInstance(CloudMailOptions.class);
        }
        else {
            return injector.getInstance(BasicMailOptions.class);
        }
    }
    
    @Provides
    @Singleton
    FreeSpaceCounter provideFreeSpaceCounter(Injector injector) {
        // As in the providers below, only the branch that is taken instantiates its class, so the
        // other variant's dependencies are never resolved.
        if (ApplicationServiceProvider.isCloud()) {
            return injector.getInstance(CloudFreeSpaceCounter.class);
        }
        return injector.getInstance(OnPremiseFreeSpaceCounter.class);
    }
    
    @Provides
    @Singleton
    ProductVersionInfo provideProductVersionInfo(Injector injector) {
        if (ApplicationServiceProvider.isCloud()) {
            return injector.getInstance(CloudProductVersionInfo.class);
        }
        return injector.getInstance(OnPremiseProductVersionInfo.class);
    }
    
    @Provides
    @Singleton
    ClientAPIScope provideProductAPIScope(Injector injector) {
        if (ApplicationServiceProvider.isCloud()) {
            return injector.getInstance(CloudAPIScope.class);
        }
        return injector.getInstance(OnPremiseAPIScope.class);
    }
    
    @Provides
    @Singleton
    LicenseHolder provideLicenseHolder(Injector injector) {
        return ApplicationServiceProvider.isCloud()
                ? injector.getInstance(CloudLicenseHolder.class)
                : injector.getInstance(OnPremiseLicenseHolder.class);
    }
    
    @Provides
    @Singleton
    TenantStorage provideTenantStorage(Injector injector) {
        // Reads the same system property as provideOrchestration, so a static-tenant cloud run
        // pairs StaticTenantStorage with NoopOrchestration. This check ignores cloud mode, so the
        // property alone decides the storage class.
        if(Boolean.parseBoolean(System.getProperty("com.dorrinia.workspace.cloud.reindexer.statictenant", "false"))) {
            return new StaticTenantStorage();
        }
        
        return new TenantStorage();
    }
    
    @Provides
    @Singleton
    SendLinkEmailBuilder provideSendLinkEmailBuilder(Injector injector) {
        if (ApplicationServiceProvider.isCloud()) {
            return injector.getInstance(CloudSendLinkEmailBuilder.class);
        }
        else {
            return injector.getInstance(OnPremiseSendLinkEmailBuilder.class);
        }
    }
    
    @Provides
    @Singleton
    ToolsUpdaterService provideToolsUpdaterService(Injector injector) {
        if (ApplicationServiceProvider.isCloud()) {
            return injector.getInstance(CloudUpdater.class);
        }
        else {
            return injector.getInstance(LocalUpdater.class);
        }
    }
}
