/*
 * A static holder for one Mycila JSR-250 Guice injector, which the rest of the code uses as a
 * service locator through getInstance and its typed shortcuts. setupConfigure builds the injector
 * from the setup modules and replaces any existing one. configure builds it from getModules only
 * when none exists yet. getInstance needs one of the two to have run first. destroy disposes of
 * the injector and shuts the log configuration down last.
 */
package com.dorrinia.workspace;

import com.google.inject.Module;
import com.dorrinia.workspace.api.APIFactory;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.logs.ConfigManager;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.modules.CloudMapModule;
import com.dorrinia.workspace.modules.CloudModule;
import com.dorrinia.workspace.modules.MainModule;
import com.dorrinia.workspace.modules.ServletMapModule;
import com.dorrinia.workspace.modules.SetupModule;
import com.dorrinia.workspace.setup.SetupServletMapModule;
import com.mycila.inject.internal.guava.collect.Lists;
import com.mycila.inject.jsr250.Jsr250;
import com.mycila.inject.jsr250.Jsr250Injector;

import java.util.List;

public class ApplicationServiceProvider {
    /**
     * Null until setupConfigure or configure runs, and null again after destroy.
     */
    private static Jsr250Injector injector;

    /**
     * Replaces the injector without checking whether one already exists.
     */
    public static synchronized void setupConfigure() {
        try {
            injector = Jsr250.createInjector(new SetupModule(), new SetupServletMapModule());
        }
        catch (Throwable th) {
            throw new IllegalStateException("Dependency manager could not be initialized", th);
        }
    }

    public static Database getDatabase() {
        return getInstance(Database.class);
    }

    public static synchronized void configure() {
        // A second call does nothing; after setupConfigure, configure also returns here until
        // destroy clears the injector.
        if (injector != null) {
            return;
        }
        
        try {
            injector = Jsr250.createInjector(getModules());
        }
        catch (Throwable th) {
            throw new IllegalStateException("Dependency manager could not be initialized", th);
        }
    }

    public static <T> T getInstance(Class<T> clazz) {
        return injector.getInstance(clazz);
    }

    public static APIFactory getAPIFactory() {
        return getInstance(APIFactory.class);
    }

    public static void destroy() {
        // Does nothing when the injector was never built or has already been destroyed.
        if (injector == null) {
            return;
        }

        LogService.mainLogger().info("Shutdown in progress");
        
        // The log configuration is fetched before the injector is destroyed, because
        // getConfiguration needs the injector. Logging is shut down last so that "Shutdown done"
        // can still be written.
        ConfigManager logConfig = getConfiguration().getLogConfig();

        injector.destroy();
        injector = null;
        LogService.mainLogger().info("Shutdown done");
        logConfig.shutdown();
    }

    public static Configuration getConfiguration() {
        return getInstance(Configuration.class);
    }

    public static FileStoreOperations getFileStoreOperations() {
        return getInstance(FileStoreOperations.class);
    }

    public static Authorizer getAuthorizer() {
        return getInstance(Authorizer.class);
    }

    private static List<Module> getModules() {
        List<Module> rv = Lists.newArrayList();

        // MainModule is always installed; the two cloud modules are added when isCloud is true,
        // and ServletMapModule otherwise.
        rv.add(new MainModule());
        if (isCloud()) {
            rv.add(new CloudMapModule());
            rv.add(new CloudModule());
        }
        else {
            rv.add(new ServletMapModule());
        }

        return rv;
    }

    /**
     * Reads the system property "com.dorrinia.workspace.cloud.enabled"; anything other than "true"
     * (case ignored) means not cloud.
     */
    public static boolean isCloud() {
        return Boolean.parseBoolean(System.getProperty("com.dorrinia.workspace.cloud.enabled", "false"));
    }
}
