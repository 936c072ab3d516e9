/*
 * Command-line entry point that reindexes the search data of one tenant, chosen by the username
 * passed as the only argument. It sets cloud and static-tenant system properties, starts the
 * application and its service provider, resolves the tenant, makes it current and starts a tenant
 * guard around the work. It then starts a Reindexer, polls until it reports completion, stops the
 * guard and shuts the application down.
 */
package com.dorrinia.workspace.search;

import com.google.common.base.Strings;
import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.LifecycleManager;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.multitenancy.TenantGuard;
import com.dorrinia.workspace.multitenancy.TenantGuardFactory;
import com.dorrinia.workspace.multitenancy.TenantSelector;
import com.dorrinia.workspace.multitenancy.TenantStorage;

public class StandaloneReindexer {

	public static void main(String[] argv) {
		// Exactly one argument is expected; none or more than one ends the run before anything
		// starts.
		if(argv.length != 1) {
			System.out.println("No username supplied");
			return;
		}

		String wsHome = System.getenv("WORKSPACE_HOME");
		if( !Strings.isNullOrEmpty(wsHome)) {
			System.setProperty("com.dorrinia.workspace.home", wsHome);
		}

		// Set before LifecycleManager.startup() so they are already in place when startup and
		// configure run.
		System.setProperty("com.dorrinia.workspace.cloud.enabled", "true");
		System.setProperty("com.dorrinia.workspace.cloud.reindexer.statictenant", "true");

		LifecycleManager.startup();
		ApplicationServiceProvider.configure();

		LogService.mainLogger().info("Standalone reindexer starting");

		Configuration configuration = ApplicationServiceProvider.getConfiguration();

		LogService.mainLogger().info("Mode = " + (ApplicationServiceProvider.isCloud() ? "Cloud" : "OnPremise"));
		String zkServerList = configuration.getProperty("CloudOptions", "ZkServerList", "");
		LogService.mainLogger().info("ZkServerList = " + zkServerList);

		Tenant tenant;
		try {
			// A failed lookup is logged and the application shut down without reindexing.
			tenant = ApplicationServiceProvider.getInstance(TenantSelector.class).selectByUsername(argv[0]);
		} catch (WorkspaceServerException ex) {
			LogService.mainLogger().info("Unable to get tenant", ex);
			LifecycleManager.shutdown();
			return;
		}
		TenantStorage ts = ApplicationServiceProvider.getInstance(TenantStorage.class);
		// The tenant must be current before the guard starts and before the Reindexer works on the
		// database.
		ts.setCurrent(tenant);
		TenantGuard tg = ApplicationServiceProvider.getInstance(TenantGuardFactory.class).create(tenant);
		tg.start();

		// Do the reindexing
		Reindexer reindexer = new Reindexer(ApplicationServiceProvider.getDatabase(), configuration);
		reindexer.reindex();
		// Repeats until waitForCompletion returns true, logging a debug line on each false result.
		while(!reindexer.waitForCompletion()) {
			LogService.mainLogger().debug("Waiting...");
		}

		tg.stop();

		LifecycleManager.shutdown();
	}

}
