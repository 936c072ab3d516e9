/*
 * Drives the server's process-wide lifecycle through static state: init applies JVM and library
 * defaults, startup picks between setup mode and full run mode, and shutdown notifies
 * orchestration and then tears the service provider down. The volatile serverState holds the
 * outcome of startup, and callers read it through getServerState; it starts as NOT_INITIALIZED,
 * and startup returns at once while it is INITIALIZED. Run mode loads the configuration, prepares
 * the data directory and database, may trigger reindexing and registers with orchestration. A
 * store failure stops that path early with STORE_NOT_AVAILABLE.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.cloud.Orchestration;
import com.dorrinia.workspace.directory.EnumAwareConverter;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.search.Reindexer;
import com.dorrinia.workspace.translations.Translator;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletContext;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.poi.extractor.ExtractorFactory;

/**
 * Class for server lifecycle manipulation
 * 
 */
public class LifecycleManager {

    /**
     * Server states
     */
    public enum ServerState {
        INITIALIZED,
        /**
         * Initial state, and also the state setup mode sets when no configuration file is found.
         */
        NOT_INITIALIZED,
        /**
         * Set when loading the configuration file throws; run mode still goes on to initialize the
         * store after this.
         */
        BROKEN_CONFIG,
        /**
         * Set when initializing the data directory or database throws an Exception; reindexing and
         * orchestration registration are then skipped.
         */
        STORE_NOT_AVAILABLE
    }

    /**
     * Volatile so that a state written by the startup thread is seen by request threads without
     * locking.
     */
    private static volatile ServerState serverState = ServerState.NOT_INITIALIZED;

    public static void setServerState(ServerState serverState) {
        LifecycleManager.serverState = serverState;
    }

    public static ServerState getServerState() {
        return serverState;
    }

    /**
     * Sets up process-wide defaults (logging level, locale, converters, translations, document extractors).
     * Has to be called once at server startup.
     */
    public static void init(ServletContext context) {
        LogManager.getRootLogger().setLevel(Level.WARN);

        Locale.setDefault(DateHelper.defaultLocale);

        ConvertUtils.register(new DateConverter(), Date.class);
        ConvertUtils.register(new EnumAwareConverter(), String.class);
        Translator.setServletContext(context);

        // make POI prefer event based extractors in all threads
        ExtractorFactory.setAllThreadsPreferEventExtractors(true);
    }

    /**
     * Initializes the server.
     */
    public static void startup() {
        startup(null);
    }

    /**
     * See startup() for more info. This method allows to set initial store parameters.
     * @param params initial connection parameters
     */
    public static void startup(Database.InitParameters params) {
        // Once a run has succeeded, repeated calls do nothing; any other state, including
        // BROKEN_CONFIG or STORE_NOT_AVAILABLE, lets startup run again.
        if (getServerState() == ServerState.INITIALIZED) {
            return;
        }

        // Setup mode is chosen only when no config file exists and no parameters were given, so
        // passing params forces run mode even on a fresh home directory.
        if (isNewInstall() && params == null) {
            setupMode();
        } else {
            runMode(params);
        }
    }

    private static boolean isNewInstall() {
        // The home directory is the com.dorrinia.workspace.home system property, or the user's
        // home directory when that property is unset.
        String homeDir = System.getProperty("com.dorrinia.workspace.home");
        if (homeDir == null) {
            homeDir = System.getProperty("user.home");
        }
        File homeDirectory = new File(homeDir);

        File configFile = new File(homeDirectory, "workspace.cfg");
        File backupConfigFile = new File(homeDirectory, "workspace.cfg.bak");
        // The legacy XML file is checked only when neither the main nor the backup config exists;
        // if the legacy file is present, it counts as an existing configuration.
        if (!configFile.exists() && !backupConfigFile.exists()) {
            File legacyConfigFile = new File(homeDirectory, "workspace-config.xml");
            if (legacyConfigFile.exists()) {
                configFile = legacyConfigFile;
            }
        }

        return !configFile.exists();
    }

    private static void setupMode() {
        setServerState(ServerState.NOT_INITIALIZED);

        ApplicationServiceProvider.setupConfigure();

        Configuration configuration = ApplicationServiceProvider.getConfiguration();
        LogService.mainLogger().info(String.format("Configuration file %s not found. It seems the server is not configured yet.",
                configuration.getConfigFile().getAbsolutePath()));
    }

    private static void runMode(Database.InitParameters params) {
        // server can be initialized (or VM started) more than once, so be sure to remove previously created services
        ApplicationServiceProvider.destroy();

        ApplicationServiceProvider.configure();

        Configuration configuration = ApplicationServiceProvider.getConfiguration();

        try {
            // Load errors are caught so that the loggers below are still set up; an INITIALIZED
            // state set here can still be replaced by STORE_NOT_AVAILABLE further down.
            configuration.loadConfigurationFromConfigfile();
            setServerState(ServerState.INITIALIZED);
        } catch (Exception ex) {
            setServerState(ServerState.BROKEN_CONFIG);
            LogService.mainLogger().error("Error parsing configuration file", ex);
        }

        configuration.getLogConfig().setupAllLoggers();

        // Tells initDataDirectory whether explicit connection parameters were supplied.
        boolean hasParams = params != null;

        try {
            configuration.initDataDirectory(hasParams);
            eagerLoad(params);
        } catch (Exception e) {
            // A missing store is logged with just the data directory path; every other Exception
            // is logged with its stack trace.
            if (e instanceof WorkspaceServerException && ((WorkspaceServerException)e).getErrorCode() == ErrorCode.STORE_NOT_FOUND) {
                LogService.mainLogger().error(String.format("No store found on the path %s", configuration.getDataDirectory()));
            } else {
                LogService.mainLogger().error("Error during database initialization", e);
            }
            setServerState(ServerState.STORE_NOT_AVAILABLE);
            return;
        } catch (Throwable ex) {
            LogService.mainLogger().error("Failed to load configuration", ex);
            throw new ExceptionInInitializerError(ex);
        }

        LogService.mainLogger().info(String.format("Store path=%s", configuration.getDataDirectory()));

        startStoreReindexingIfNecessary();

        // we should inform the orchestration that we starts
        Orchestration orchestration = ApplicationServiceProvider.getInstance(Orchestration.class);
        orchestration.registerApp();
    }

    private static void startStoreReindexingIfNecessary() {
        Configuration configuration = ApplicationServiceProvider.getInstance(Configuration.class);

        // Multitenant setups skip the index version check entirely.
        if (configuration.isMultitenant()) {
            return;
        }

        String indexVersion = configuration.getProperty("Properties", "IndexVersion");
        // Any IndexVersion other than "3", including a missing property that reads as null,
        // deletes the index-text cache under the data directory and starts a full reindex.
        if (!"3".equals(indexVersion)) {
            // remove old index cache files
            File indexCacheDir = new File(configuration.getDataDirectory(), "index-text");
            try {
                FileUtils.deleteDirectory(indexCacheDir);
            } catch (IOException e) {
                // A failed delete is logged only at debug level, and reindexing still starts.
                LogService.searchDebugLogger().debug("Couldn't remove old index cache", e);
            }

            Reindexer reindexer = ApplicationServiceProvider.getInstance(Reindexer.class);
            reindexer.reindex();

            LogService.mainLogger().info("Data reindexing started");
        }
    }

    public static void shutdown() {
        // we should inform the orchestration that we stop
        ApplicationServiceProvider.getInstance(Orchestration.class).destroy();

        ApplicationServiceProvider.destroy();
    }

    private static void eagerLoad(Database.InitParameters params) throws Exception {
        Database database = ApplicationServiceProvider.getDatabase();
        // Exceptions from these calls propagate to runMode, which turns them into
        // STORE_NOT_AVAILABLE.
        database.init(params);

        // request the service manager right away so it is created during startup
        ApplicationServiceProvider.getInstance(ServiceManager.class);

        database.setupDatabaseLogin(params);
    }

}
