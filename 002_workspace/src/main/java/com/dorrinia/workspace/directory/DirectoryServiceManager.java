/*
 * Owns the single running directory synchronizer and hands it out through get(), which returns
 * null while none runs or its config is disabled. At startup, init loads the "DirectoryService"
 * properties from the configuration store and applies them. applyConfiguration stops the current
 * service, persists the new config, and only then decides whether to build and start a service for
 * its type. The service field is guarded by this object's monitor, which get, applyConfiguration
 * and shutdown share.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.logs.LogService;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DirectoryServiceManager
implements Provider<SynchronizedDS>, Service {

	private UserPictures userPictures;

	private Database database;
	private SynchronizedDS service = null;
	private Configuration configuration;
	
	@Inject
	public DirectoryServiceManager(UserPictures userPictures, Database database, Configuration configuration) {
		this.userPictures = userPictures;
		this.database = database;
		this.configuration = configuration;
	}
	
	@Override
	public synchronized SynchronizedDS get() {
		// Checks the running service's own config object, so disabling that object later hides the
		// service even while it still runs.
		if (service == null || service.getConfig().isEnabled() == false)
			return null;
		
		return service;
	}

	@Override
	@PostConstruct
	public void init() {
		DirectoryServiceConfig dsc = getStoredConfiguration();
		applyConfiguration(dsc);
		LogService.mainLogger().info("Directory service started.");
	}
	
	/**
	 * Starts from the constructor defaults; if applyProperties fails, the warning is logged and
	 * the partly populated config is still returned, so init goes on with it.
	 */
	public DirectoryServiceConfig getStoredConfiguration() {
		DirectoryServiceConfig dsc = new DirectoryServiceConfig();
		try {
			dsc.applyProperties(configuration.getProperties("DirectoryService"));
		} catch (DirectoryServiceException ex) {
			LogService.directoryDebugLogger().warn("Could not properly load Directory service", ex);
		}
		return dsc;
	}
	
	public synchronized void applyConfiguration(DirectoryServiceConfig dsc) {
		// Stopping first means that a start skipped or failed below leaves no service, not the
		// previous one.
		shutdown();
		// Saved before the enabled, type and cloud checks, so a disabled or cloud-ignored config
		// is still persisted.
		storeConfig(dsc);
		try {
			if (dsc.isEnabled() == false || dsc.getType() == null)
				return ;
			
			if (ApplicationServiceProvider.isCloud()) {
				LogService.directoryDebugLogger().warn("Directory service configuration ignored in cloud mode.");
				return ;
			}
				
			switch (dsc.getType())
			{
			case activedirectory:
				service = new ActiveDirectoryService(dsc, userPictures, database);
				break;
			case opendirectory:
				service = new OpenDirectoryService(dsc, userPictures, database);
				break;
			case keriodirectory:
				service = new DorriniaDirectoryService(dsc, userPictures, database);
				break;
			}
			if (service != null)
				service.start();
		} catch (DirectoryServiceException ex) {
			// Constructor and start failures are logged, not thrown, so callers of
			// applyConfiguration see no error.
			LogService.mainLogger().error(String.format("Invalid configuration for directory service %s", dsc.getDomainName()), ex);
		}
	}
	
	/**
	 * Unlike the constructor defaults, SSL is on; maxPageSize is set explicitly as the string
	 * "1000" after the conversion.
	 */
	public static Properties getDefaultConfiguration() {
		DirectoryServiceConfig dsc = new DirectoryServiceConfig();
		dsc.setEnabled(false);
		dsc.setType(DirectoryServiceConfig.Type.activedirectory);
		dsc.setUseAutoServerLookup(true);
		dsc.setUseSSL(true);
		Properties props= dsc.toProperties();
		props.setProperty("maxPageSize", "1000");
		return props;
	}
	
	@Override
	@PreDestroy
	public synchronized void shutdown() {
		// Does nothing when no service runs, so applyConfiguration can call it unconditionally;
		// the call re-enters the monitor that applyConfiguration already holds.
		if (service != null) {
			service.shutdown();
			service = null;
			LogService.mainLogger().info("Directory service stopped.");
		}
	}
	
	private void storeConfig(DirectoryServiceConfig configToSave) {
		Properties dscProperties = configToSave.toProperties();
		configuration.setProperties("DirectoryService", dscProperties);
	}


}
