/*
 * Wraps a native antivirus module loaded through JNA, scanning uploaded files and keeping its
 * signature database updated. init() loads the library or falls back to a dummy wrapper, then
 * initializes the module through initModule(). It runs one expiration check and schedules update
 * and expiration tasks on this executor's single thread. License changes and the three watched
 * configuration keys reinitialize the module, which replaces the shared cIOParams read by check(),
 * update(), isRunning() and getEngineInfo(). shutdown() closes the module once and cancels the
 * scheduled tasks.
 */
package com.dorrinia.workspace.antivir;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.ConfigurationChangeListener;
import com.dorrinia.workspace.DateHelper;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.antivir.avmodule.AvModuleLibrary;
import com.dorrinia.workspace.antivir.avmodule.AvModuleLibraryWrapper;
import com.dorrinia.workspace.antivir.avmodule.AvModuleLibraryWrapperImpl;
import com.dorrinia.workspace.antivir.avmodule.AvModuleLibraryWrapperImplDummy;
import com.dorrinia.workspace.antivir.avmodule.CCheckResult;
import com.dorrinia.workspace.antivir.avmodule.CIOParams;
import com.dorrinia.workspace.antivir.avmodule.CIParams;
import com.dorrinia.workspace.antivir.avmodule.COptionItem;
import com.dorrinia.workspace.antivir.avmodule.K_AVMODULE_CRASH_CALLBACK;
import com.dorrinia.workspace.antivir.avmodule.K_AVMODULE_LOG_CALLBACK;
import com.dorrinia.workspace.antivir.exception.AntivirCheckFailedException;
import com.dorrinia.workspace.antivir.exception.AntivirInitFailedException;
import com.dorrinia.workspace.antivir.exception.AntivirLicenseException;
import com.dorrinia.workspace.licensing.Feature;
import com.dorrinia.workspace.licensing.License;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.version.ProductVersionInfo;
import com.sun.jna.Native;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is its own executor; the constructor fixes the pool at one thread, so scheduled
 * tasks never overlap each other, while public calls such as check() come from other threads.
 */
@Singleton
public class AntivirService extends ScheduledThreadPoolExecutor implements ConfigurationChangeListener, Observer, Service {

	/**
	 * Antivirus zapina automatickej update (min)
	 */
	private final static int AUTOMATIC_UPDATE_TIME_INTERVAL = 30;

	/**
	 * Prvy spustanie updatu po tolkych sekundach po starte
	 */
	private final static int AUTOMATIC_UPDATE_INITIAL_DELAY = 10;

	private final static String UPDATE_SERVER_FREE ="freeav.example";

	private final static String UPDATE_SERVER_COMMERCIAL="commercialav.example";

	/**
	 * Scan size limit in bytes; 0 disables the limit in check().
	 */
	private final long MAX_FILE_SIZE;

	/**
	 * Set in init() to the native wrapper or the dummy fallback; every call into the module goes
	 * through it.
	 */
	private AvModuleLibraryWrapper avModuleLibraryWrapper;
	private final UpdateProgressMonitor updateProgressMonitor;

	private final K_AVMODULE_LOG_CALLBACK defaultLogCallback;
	private final K_AVMODULE_CRASH_CALLBACK crashCallback;
	/**
	 * Passed to the module as its single log callback and forwards each message to both registered
	 * callbacks.
	 */
	private final LogCallbackWrapper callbackWrapper;

	/**
	 * Latch for ExpirationCheckTask, so the module is reinitialized only on the first run that
	 * sees the license expired.
	 */
	private volatile boolean avExpired = false;
	private final ExpirationCheckTask expirationCheckTask = new ExpirationCheckTask();
	private volatile boolean moduleClosedCalled = false;

	/**
	 * options passed to initialization
	 */
	private final CIParams.ByReference cIParams;
	/**
	 * Replaced by a fresh object in every initModule(); volatile so other threads read the newest
	 * instance.
	 */
	private volatile CIOParams.ByReference cIOParams;
	private final COptionItem.ByReference freemiumUpdateServerOption;
	private final COptionItem.ByReference commercialUpdateServerOption;

	private final LicenseHolder licenseHolder;
	private final Configuration configuration;
	private final AntivirNotificatorFactory notificatorFactory;
	private final FreemiumAuthTokenGenerator freemiumAuthTokenGenerator;

	/**
	 * Inject constructor
	 *
	 * @param licenseHolder Instance of LicenseHolder
	 * @param configuration Instance of Configuration
	 * @param freemiumAuthTokenGenerator Generator of update auth tokens used without license
	 * @param updateProgressMonitor Instance of UpdateProgressMonitor
	 * @param productVersionInfo Instance of ProductVersionInfo
	 * @param notificatorFactory Email notificator creator
	 */
	@Inject
	public AntivirService(LicenseHolder licenseHolder, Configuration configuration, FreemiumAuthTokenGenerator freemiumAuthTokenGenerator, UpdateProgressMonitor updateProgressMonitor, ProductVersionInfo productVersionInfo, AntivirNotificatorFactory notificatorFactory) {
		// only one thread
		super(1);

		this.licenseHolder = licenseHolder;
		this.configuration = configuration;
		this.updateProgressMonitor = updateProgressMonitor;
		this.notificatorFactory = notificatorFactory;
		this.freemiumAuthTokenGenerator = freemiumAuthTokenGenerator;

		defaultLogCallback = new DefaultLogCallback();
		callbackWrapper = new LogCallbackWrapper();
		// The update progress monitor receives module log messages too, which feeds
		// getUpdateStatus().
		callbackWrapper.addLogCallback(updateProgressMonitor);
		callbackWrapper.addLogCallback(defaultLogCallback);
		crashCallback = new CrashCallback();

		freemiumUpdateServerOption = new COptionItem.ByReference();
		freemiumUpdateServerOption.setName("avir_sophos");
		freemiumUpdateServerOption.setOption("UpdateServer");
		freemiumUpdateServerOption.setValue(UPDATE_SERVER_FREE);

		commercialUpdateServerOption = new COptionItem.ByReference();
		commercialUpdateServerOption.setName("avir_sophos");
		commercialUpdateServerOption.setOption("UpdateServer");
		commercialUpdateServerOption.setValue(UPDATE_SERVER_COMMERCIAL);

		// init module parameters
		cIParams = new CIParams.ByReference();
		// All module paths are rooted at the configured home directory.
		cIParams.setAnsiServerFileNameWithPath(configuration.getHomeDirectory() + "/plugins/avserver/avserver");
		cIParams.setAnsiPluginsDirPath(configuration.getHomeDirectory() + "/plugins/avserver/avirs");
		cIParams.setAnsiTmpDirPath(configuration.getTmpDirectory().getAbsolutePath());

		cIParams.setAnsiInternalDBPath(configuration.getHomeDirectory() + "/sophos");
		cIParams.setDebugLogEnabled(true);
		cIParams.setProductName("KWS");
		cIParams.setProductVersion(productVersionInfo.getVersion(true));
		// A non-numeric stored value makes Integer.parseInt throw and the constructor fail.
		cIParams.setProxyLongTimeout(Integer.parseInt(configuration.getProperty("Antivir", AntivirSettings.KEY_PROXY_LONG_TIMEOUT, AntivirSettings.DEFAULT_PROXY_LONG_TIMEOUT)));
		cIParams.setProxyShortTimeout(Integer.parseInt(configuration.getProperty("Antivir", AntivirSettings.KEY_PROXY_SHORT_TIMEOUT, AntivirSettings.DEFAULT_PROXY_SHORT_TIMEOUT)));
		cIParams.setProxyUpdateTimeout(Integer.parseInt(configuration.getProperty("Antivir", AntivirSettings.KEY_PROXY_UPDATE_TIMEOUT, AntivirSettings.DEFAULT_PROXY_UPDATE_TIMEOUT)));
		cIParams.setMaxThreads(Integer.parseInt(configuration.getProperty("Antivir", AntivirSettings.KEY_MAX_THREADS, AntivirSettings.DEFAULT_MAX_THREADS)));
		cIParams.setRestartWait(Integer.parseInt(configuration.getProperty("Antivir", AntivirSettings.KEY_RESTART_WAIT, AntivirSettings.DEFAULT_RESTART_WAIT)));

		// Configured in megabytes: the default 2048 becomes 2048 * 1024 * 1024 = 2147483648 bytes;
		// the long factors keep the product out of int overflow.
		MAX_FILE_SIZE = Long.parseLong(configuration
				.getProperty("Antivir", AntivirSettings.KEY_MAX_FILE_SIZE,
						AntivirSettings.DEFAULT_MAX_FILE_SIZE)) * 1024L * 1024L;
	}

	@PostConstruct
	@Override
	public void init() {
		boolean loadLibrary = Boolean.parseBoolean(configuration.getProperty("Antivir", AntivirSettings.KEY_LOAD_LIBRARY, AntivirSettings.DEFAULT_LOAD_LIBRARY));
		if (loadLibrary) {
			try {
				avModuleLibraryWrapper = loadLibrary(callbackWrapper, crashCallback);
			} catch (Throwable e) {
				LogService.errorLogger().error("Loading AV module failed: {}", e.getMessage());
				LogService.mainLogger().error("Loading AV module failed", e);
			}
		}
		if (avModuleLibraryWrapper == null) {
			LogService.antivirDebugLogger().debug("Loading AV dummy module");
			avModuleLibraryWrapper = new AvModuleLibraryWrapperImplDummy(null);
		}

		// A failed init is only logged; tasks are still scheduled, and a later license or setting
		// change can reinitialize the module.
		try {
			initModule();
		} catch (AntivirInitFailedException e) {
			LogService.errorLogger().error("AV module init failed: {}", e.getMessage());
			LogService.mainLogger().error("AV module init failed", e);
		}

		// One synchronous check catches an already expired license at startup.
		expirationCheckTask.run();
		// One update runs 10 seconds after start; the fixed-delay task then repeats every 30
		// minutes counted from the end of the previous run.
		schedule(new UpdateCommand(), AUTOMATIC_UPDATE_INITIAL_DELAY, TimeUnit.SECONDS);
		scheduleWithFixedDelay(new UpdateCommand(), AUTOMATIC_UPDATE_TIME_INTERVAL, AUTOMATIC_UPDATE_TIME_INTERVAL, TimeUnit.MINUTES);
		// Fixed rate, so checks start every 30 minutes regardless of update duration, though the
		// single thread still runs them one at a time.
		scheduleAtFixedRate(expirationCheckTask, AUTOMATIC_UPDATE_TIME_INTERVAL, AUTOMATIC_UPDATE_TIME_INTERVAL, TimeUnit.MINUTES);
		licenseHolder.addObserver(this);
		configuration.registerOnPropertyChange(this, "Antivir", AntivirSettings.KEY_UPDATE_INTERVAL);
		configuration.registerOnPropertyChange(this, "Antivir", AntivirSettings.KEY_INTERNAL_AV_USED);
		configuration.registerOnPropertyChange(this, "License", "TrialID");

		LogService.mainLogger().info("Antivirus service started.");
	}

	/**
	 * Try to load AV module
	 *
	 * @param callback Log callback method
	 * @param crashCallback Crash callback method
	 * @return Wrapper of loaded module
	 */
	private AvModuleLibraryWrapper loadLibrary(K_AVMODULE_LOG_CALLBACK callback, K_AVMODULE_CRASH_CALLBACK crashCallback) throws Throwable {
		// JNA searches this path, so it must be set before Native.loadLibrary resolves "kavmodule"
		// to its platform file name under home/plugins.
		System.setProperty("jna.library.path", configuration.getHomeDirectory() + "/plugins");

		LogService.antivirDebugLogger().debug("Loading AV module");
		AvModuleLibrary avModuleLibrary = Native.loadLibrary("kavmodule", AvModuleLibrary.class);
		AvModuleLibraryWrapper avModuleLibraryWrapper = new AvModuleLibraryWrapperImpl(avModuleLibrary);
		LogService.antivirDebugLogger().debug("AV module loaded");

		avModuleLibraryWrapper.setLogCallback(callback);
		avModuleLibraryWrapper.setCrashCallback(crashCallback);
		return avModuleLibraryWrapper;
	}

	/**
	 * AV update runnable
	 */
	private class UpdateCommand implements Runnable {

		/**
		 * The CheckForUpdates setting is read on every run, so changing it needs no restart;
		 * nothing happens while the internal engine is off.
		 */
		@Override
		public void run() {
			boolean checkForUpdates = Boolean.parseBoolean(configuration.getProperty("Antivir", AntivirSettings.KEY_CHECK_FOR_UPDATES, AntivirSettings.DEFAULT_CHECK_FOR_UPDATES));
			if (cIOParams.isInternalAvUsed() && checkForUpdates) {
				LogService.antivirDebugLogger().debug("AV automatic update check called");
				update(false);
			}
		}
	}

	/**
	 * Check if AV is expired and reinitialize AV if so.
	 */
	private class ExpirationCheckTask implements Runnable {

		/**
		 * Acts only on the first transition to expired; reinitializing then turns the engine off,
		 * because isAvAllowed() is false for an expired license. Nothing is reinitialized if the
		 * engine is not running.
		 */
		@Override
		public void run() {
			LogService.antivirDebugLogger().debug("AV expiration check task");
			boolean isExpired = isAvExpired();
			if (isExpired) {
				if (!avExpired) {
					avExpired = isExpired;
					LogService.securityLogger().warn("Antivirus license expired");
					if (isRunning()) {
						try {
							initModule();
						} catch (Exception e) {
							LogService.errorLogger().error("AV initialization failed", e);
						}
					}
				}
			}
		}

	}

	/**
	 * Returns true if license to antivirus is expired.
	 *
	 * @return true if license to antivirus is expired, false otherwise
	 */
	private boolean isAvExpired() {
		// Differs from isAvAllowed() for a license without the AV feature: not expired here, but
		// not allowed there.
		License license = licenseHolder.getLicense();
		if (license != null) {
			Feature sophosFeature = license.getSophosFeature();
			if (sophosFeature != null) {
				return sophosFeature.getLicenseExpires().isExpired();
			} else {
				// no Sophos feature, nothing can expire
				return false;
			}
		}
		// no license means antivirus is active
		return false;
	}

	/**
	 * Check if currently installed licence allow to use AV.
	 *
	 * @return True if antivirus could be run, false otherwise.
	 */
	public boolean isAvAllowed() {
		// No license means freemium mode and allows the engine; a license without the feature is
		// treated as trial and disallows it.
		License license = licenseHolder.getLicense();
		if (license != null) {
			Feature sophosFeature = license.getSophosFeature();
			if (sophosFeature != null) {
				return !sophosFeature.getLicenseExpires().isExpired();
			}
			// trial license
			return false;
		}
		return true;
	}

	/**
	 * Synchronized with update() and getEngineInfo(), so cIOParams and the shared cIParams are
	 * never swapped or edited mid-update. The engine is forced off when isAvAllowed() is false,
	 * whatever UseIntegrated says, and the interval and license values are reread each time.
	 */
	private synchronized void initModule() {
		LogService.antivirDebugLogger().debug("AV module initializing");

		cIOParams = new CIOParams.ByReference();
		cIOParams.setInternalAvUsed(isAvAllowed() ? Boolean.parseBoolean(configuration.getProperty("Antivir", AntivirSettings.KEY_INTERNAL_AV_USED, AntivirSettings.DEFAULT_INTERNAL_AV_USED)) : false);
		cIParams.setUpdateInterval(Integer.parseInt(configuration.getProperty("Antivir", AntivirSettings.KEY_UPDATE_INTERVAL, AntivirSettings.DEFAULT_UPDATE_INTERVAL)));
		cIParams.setLicenseNumber(getLicenseNumber());
		cIParams.setLicenseExpiration(getLicenseExpiration());

		avModuleLibraryWrapper.initModule(cIParams, cIOParams);

		LogService.antivirDebugLogger().debug("AV module initializing done");
		LogService.mainLogger().info("AV is {}running", cIOParams.isInternalAvRunning() ? "" : "not ");
	}

	/**
	 * Implementation of interface Observer, called on license change
	 */
	@Override
	public void update(Observable o, Object arg) {
		// Re-enables the engine setting whenever the new license allows it, even if it had been
		// turned off before.
		LogService.antivirDebugLogger().debug("License change, reinit AV module");
		if (isAvAllowed()) {
			configuration.setProperty("Antivir", AntivirSettings.KEY_INTERNAL_AV_USED, "true");
		}
		try {
			initModule();
		} catch (Exception e) {
			LogService.errorLogger().error("AV initialization failed", e);
		}
	}

	/**
	 * Sends the license base ID, or without a license the stored TrialID, or failing that a
	 * generated token, or an empty string if generation fails. IDs are cut to 11 characters, so a
	 * 15-character ID keeps characters 0 to 10; generated tokens stay whole.
	 */
	private String getLicenseNumber() {
		String licenseNumber;
		boolean trimTo11Chars = true;

		License license = licenseHolder.getLicense();

		if (license == null) {
			// no license -> freemium mode
			licenseNumber = configuration.getProperty("License", "TrialID");

			if (licenseNumber == null) {
				// no installation ID: generate auth token

				try {
					licenseNumber = freemiumAuthTokenGenerator.generateFreemiumAuthTokenForUpdates();

					// do not trim generated token
					trimTo11Chars = false;

				} catch (GeneralSecurityException ex) {
					LogService.mainLogger().error("Auth token generating failed, using empty string", ex);
					licenseNumber = "";
				}
			}

		} else {
			// licence not null
			licenseNumber = license.getBaseID();
		}

		if (trimTo11Chars && licenseNumber.length() > 11) {
			licenseNumber = licenseNumber.substring(0, 11);
		}
		return licenseNumber;
	}

	/**
	 * Returns seconds: the midnight expiry in milliseconds divided by 1000. A license without the
	 * AV feature gives 1 and no license gives 0.
	 */
	private long getLicenseExpiration() {
		License license = licenseHolder.getLicense();
		if (license != null) {
			Feature sophosFeature = license.getSophosFeature();
			if (sophosFeature != null) {
				return sophosFeature.getSubscriptionExpires().getExpirationLocalMidnightTimestamp() / 1000L;
			} else {
				return 1L; // fake trial license
			}
		} else {
			return 0L;
		}
	}

	/**
	 * Depends only on whether a license exists; any installed license uses the commercial server.
	 */
	private COptionItem.ByReference getUpdateServerOption() {
		License license = licenseHolder.getLicense();
		if (license == null) {
			return freemiumUpdateServerOption;
		} else {
			return commercialUpdateServerOption;
		}
	}

	/**
	 * Module values of 0 or less fall back to the saved setting, and then to -1 if that is missing
	 * or unparsable.
	 */
	public synchronized JSONObject getEngineInfo() throws JSONException {
		JSONObject engine = new JSONObject();

		long now = new Date().getTime() / 1000L;

		// lastUpdateCheck
		long lastUpdateCheck = cIOParams.getLastUpdateCheck();

		if (lastUpdateCheck <= 0L) {
			// use saved time or -1 if last value is missing
			try {
				lastUpdateCheck = Long.parseLong(configuration.getProperty("Antivir", AntivirSettings.KEY_LAST_UPDATE_CHECK, "-1"));
			} catch (NumberFormatException e) {
				lastUpdateCheck = -1;
			}
		}

		// database age
		long databaseAge = updateProgressMonitor.getDbTime();
		if (databaseAge <= 0) {
			// use saved time or -1 if last vaule is missing
			try {
				databaseAge = Long.parseLong(configuration.getProperty("Antivir", AntivirSettings.KEY_DATABASE_AGE, "-1"));
			} catch (NumberFormatException e) {
				databaseAge = -1;
			}
		}

		// Example: a check at now - 600 gives a distance of 600 seconds, while any value of 0 or
		// less passes -1.
		engine.put("lastUpdateCheck", DateHelper.timeToDistanceOrNull((lastUpdateCheck <= 0) ? -1 : (now - lastUpdateCheck)));
		engine.put("databaseAge", DateHelper.timeToDistanceOrNull((databaseAge <= 0) ? -1 : (now-databaseAge)));

		String databaseVersion = "";
		String engineVersion = "";
		try {

			/**
			Description sample:
			Sophos Anti-Virus - Client (SSSS-PPPP/v. V)
			SSSS- supplied value
			PPPP- Product identifier
			V - Product version**/


			// Return only part PPPP/v. V
			String pluginDescription = avModuleLibraryWrapper.getPluginDescription(CCheckResult.AvDispNumber.AvPrimary);

			// Trace for "Name (PPPP/v. V)": the split gives "PPPP/v. V)", trimming gives "PPPP/v.
			// V", and "/" yields "PPPP" and "v. V". Any exception is swallowed, leaving each
			// version not yet assigned empty.
			pluginDescription = pluginDescription.split("\\(")[1]; //PPPP/v. V)
			pluginDescription =  pluginDescription.substring(0, pluginDescription.length() - 1); //PPPP/v. V
			String[] version = pluginDescription.split("/");
			databaseVersion = version[0];
			engineVersion = version[1];

		} catch (Exception e) {
			// unable to get information
		}
		engine.put("databaseVersion", databaseVersion);
		engine.put("engineVersion", engineVersion);

		return engine;
	}

	/**
	 * Checks file for viruses
	 *
	 * @param file Instance of file to check
	 * @param origName Real filename of file to check
	 * @param fileSize Size of file in bytes
	 * @param currentUser Instance of currently logged user
	 * @return false if file was not checked, true if file was checked
	 * @throws WorkspaceServerException If AV objects to upload file
	 */
	public boolean check(final File file, final String origName, final long fileSize, final User currentUser) throws WorkspaceServerException {

		// Returns false without scanning for a null or empty file, when the engine is off, or when
		// fileSize reaches the limit. The emptiness test uses the file on disk, but the limit uses
		// the fileSize argument.
		boolean checked = false;
		if (file == null || file.length() == 0) {
			return checked;
		}

		if (cIOParams.isInternalAvUsed()) {
			if (MAX_FILE_SIZE != 0 && fileSize >= MAX_FILE_SIZE) {
				LogService.antivirDebugLogger().debug("Check skipped, file size is {}, limit is {}", fileSize, MAX_FILE_SIZE);
			} else {
				LogService.antivirDebugLogger().debug("Checking file: {}", origName);
				try {
					avModuleLibraryWrapper.testFile(file.getAbsolutePath(), origName);
				} catch (AntivirCheckFailedException ae) {
					AntivirNotificator notificator = notificatorFactory.createAntivirNotificator(file, origName, currentUser, ae);
					notificator.sendNotificationEmail();

					if (ae.getResultCode() == CCheckResult.AvResult.AvVirusFound) {
						LogService.securityLogger().warn("Virus found in {}. Uploaded by user {} ({}). Uploading was denied.", origName, currentUser.getFullName(), currentUser.getUserName());
					}
					throw new WorkspaceServerException(ErrorCode.ANTIVIRUS_ALERT, ae.getResultCode() + ": " + origName, ae);
				}
				checked = true;
				LogService.antivirDebugLogger().debug("Check OK: {}", origName);
			}
		}
		return checked;

	}

	/**
	 * Updates AV database
	 *
	 * @param force By this parameter you can force update even if there are no changes
	 */
	public synchronized void update(boolean force) {
		if (cIOParams.isInternalAvUsed()) {
			cIParams.setLicenseNumber(getLicenseNumber());
			cIParams.setCountOfAvirOptions(1);
			cIParams.setAvirOptions(getUpdateServerOption());
			avModuleLibraryWrapper.checkUpdate(cIParams, cIOParams, force);

			// Persisted so getEngineInfo() can still report it when cIOParams has no positive
			// value.
			long lastUpdateCheck = cIOParams.getLastUpdateCheck();
			if (lastUpdateCheck > 0) {
				configuration.setProperty("Antivir", AntivirSettings.KEY_LAST_UPDATE_CHECK, Long.toString(lastUpdateCheck));
			}
		}
	}

	public boolean isRunning() {
		return cIOParams.isInternalAvRunning();
	}

	/**
	 * The flag keeps a repeated shutdown from calling closeModule() again; shutdownNow() cancels
	 * pending tasks and interrupts a running one.
	 */
	@PreDestroy
	@Override
	public synchronized void shutdown() {
		if (!moduleClosedCalled) {
			avModuleLibraryWrapper.closeModule();
			moduleClosedCalled = true;
		}
		super.shutdownNow();
		LogService.mainLogger().info("Antivirus service stopped.");
	}

	@Override
	public void onPropertiesChange(String tableName, Properties properties) {
		// no impl.
	}

	/**
	 * Enabling UseIntegrated while isAvAllowed() is false is refused before any reinit; every
	 * other watched change, including disabling it, reinitializes the module.
	 */
	@Override
	public void onPropertyChange(String tableName, String property, String newValue) {
		// this method is called only for KEY_INTERNAL_AV_USED, KEY_UPDATE_INTERVAL or license TrialID property

		if (AntivirSettings.KEY_INTERNAL_AV_USED.equals(property)
				&& Boolean.parseBoolean(newValue)
				&& !isAvAllowed()) {
			// antivirus without license can not be started
			throw new AntivirLicenseException();
		} else {
			initModule();
		}
	}

	public JSONObject getUpdateStatus() throws JSONException {
		JSONObject status = new JSONObject();
		status.put("status", updateProgressMonitor.getUpdateStatus());
		status.put("percent", updateProgressMonitor.getProgress());
		return status;
	}
}
