package com.dorrinia.workspace.registration;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.licensing.Kiss3License;
import com.dorrinia.workspace.licensing.License;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.licensing.LicenseParseException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@Singleton
public class AutoDownloader implements Runnable, Service {

	/** Default and maximum interval between the checks, in milliseconds */
	private final static long DAY_INTERVAL = 24 * 60 * 60 * 1000L;
	/** The license holder */
	private final LicenseHolder licenseHolder;
	/** Provides access to the configuration file */
	private final Configuration configuration;

	/** Used to run the checks of the autodownloading */
	private ScheduledExecutorService executor;

	/**
	 * Called by CDI.
	 *
	 * @param licenseHolder
	 */
	@Inject
	public AutoDownloader(LicenseHolder licenseHolder, Configuration configuration) {
		this.licenseHolder = licenseHolder;
		this.configuration = configuration;
	}

	@Override
	@PostConstruct
	public void init() {
		// In the cloud no executor is created, so shutdown must skip in the same case or it would
		// hit a null executor.
		if (ApplicationServiceProvider.isCloud()) {
			return;
		}
		// A configured interval is clamped to between one minute and one day; a non-numeric value
		// throws NumberFormatException and the service does not start.
		long interval = Long.parseLong(configuration.getProperty("License", "AutodownloadInterval", String.valueOf(DAY_INTERVAL)));
		if (interval < 60 * 1000) {
			interval = 60 * 1000;
		}
		if (interval > DAY_INTERVAL) {
			interval = DAY_INTERVAL;
		}
		executor = Executors.newSingleThreadScheduledExecutor();
		// The first check runs at once, and each later one starts only after the previous
		// finishes.
		executor.scheduleWithFixedDelay(this, 0, interval, TimeUnit.MILLISECONDS);
		LogService.licensingDebugLogger().info("Auto Downloader service started.");
	}

	@Override
	@PreDestroy
	public void shutdown() {
		if (ApplicationServiceProvider.isCloud()) {
			return;
		}
		executor.shutdownNow();
		LogService.licensingDebugLogger().info("Auto Downloader service stopped.");
	}

	/**
	 * Runs the periodic search of new licenses on the registration server.
	 * By default, it runs every 24 hours.
	 */
	@Override
	public void run() {
		// Every failure is logged and swallowed, because an exception escaping run would stop all
		// later scheduled checks.
		try {
			download();
		} catch (Exception ex) {
			LogService.licensingDebugLogger().error("Failed to download the license file.", ex);
		}
	}

	/**
	 * Downloads the license file from the registration server.
	 * @throws WorkspaceServerException
	 */
	public void download() throws Exception {
		Commands.ServerResponse response;
		License license = licenseHolder.getLicense();
		// Without an installed license the configured trial ID serves as both base and trial ID;
		// with neither there is nothing to look up.
		String baseId, trialId = "", version = "0";
		if (license != null) {
			baseId = license.getBaseID();
			if (license instanceof Kiss3License) {
				version = ((Kiss3License)license).getVersion();
			}
		} else {
			baseId = configuration.getProperty("License", "TrialID", "");
			trialId = baseId;
			if (baseId.isEmpty()) {
				return;
			}
		}
		// Connection and check the status of the reply
		String token;
		// If the registration server cannot be reached the check is skipped quietly until the next
		// run.
		try {
			response = Commands.V20.connect("en", false);
			response.check();
		} catch (WorkspaceServerException ex) {
			return;
		}
		// Each reply carries the token the next request must send, so it is refreshed after every
		// call.
		token = response.token;
		// Now lookup for new license
		response = Commands.V20.lookup(baseId, trialId, "", "", token, version);
		response.check();
		token = response.token;
		final String updateFlag = response.properties.optString("license_update", "0");
		// The server reports "0", or nothing, when no newer license is available.
		if (updateFlag.equals("0")) {
			return;
		}
		// Downloads the license
		if (StringUtils.isEmpty(baseId)) {
			response = Commands.V20.download(trialId, "", token);
		} else {
			response = Commands.V20.download(baseId, "", token);
		}
		response.check();
		String licenseStr = response.properties.getString("license");
		// In the response there must be the license in a string format
		// Now writes it to a temporary file and loads
		storeLicense(licenseStr);
		LogService.configLogger().info("Autodownloader has updated the license.");
	}

	/**
	 * Creates the file and assigns it as a new license that can be used by the Workspace server.
	 *
	 * @param licenseStr The license content as received from the registration server.
	 * @throws WorkspaceServerException Any problem (parse error or format error) will throw the exception.
	 */
	public void storeLicense(String licenseStr) throws WorkspaceServerException {
		// Save the license into the temporary file
		File licenseDir = configuration.getLicenseDirectory();
		// The license goes to "license.new" first and is parsed and verified before the current
		// file is touched, so a bad download never replaces a working license.
		if (!licenseDir.exists()) {
			licenseDir.mkdirs();
		}
		File newLicenseFile = new File(licenseDir, "license.new");

		try {
			OutputStream licenseStream = new FileOutputStream(newLicenseFile);
			IOUtils.write(licenseStr, licenseStream, "utf-8");
			licenseStream.close();

			License newLicense = License.load(newLicenseFile);
			newLicense.verify();

			File oldLicenseFile = new File(licenseDir, "license.old");
			File licenseFile = new File(licenseDir, "license.key");

			// The previous license is kept as "license.old", replacing any older backup, before
			// the new one takes its name.
			FileUtils.deleteQuietly(oldLicenseFile);
			if (licenseFile.exists()) {
				FileUtils.moveFile(licenseFile, oldLicenseFile);
			}
			FileUtils.moveFile(newLicenseFile, licenseFile);

			// The holder is updated only after the file is in place.
			licenseHolder.setLicense(newLicense);

			LogService.licensingDebugLogger().info("New license was installed: \n" + newLicense);

		} catch (IOException ex) {
			throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Cannot save the license file", "serverMessage"), ex);
		} catch (LicenseParseException ex) {
			throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Cannot load license file", "serverMessage"), ex);
		} finally {
			// The temporary file is always removed, whether installation succeeded or failed.
			newLicenseFile.delete();
		}
	}
}
