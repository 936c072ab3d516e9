package com.dorrinia.workspace.antivir;

import java.util.Properties;

/**
 * Antivirus settings definitions
 */
public class AntivirSettings extends Properties {

	/**
	 * Long timeout settings key
	 */
	public static final String KEY_PROXY_LONG_TIMEOUT = "LongTimeout";
	/**
	 * Short timeout settings key
	 */
	public static final String KEY_PROXY_SHORT_TIMEOUT = "ShortTimeout";
	/**
	 * Update interval settings key
	 */
	public static final String KEY_UPDATE_INTERVAL = "UpdateInterval";
	/**
	 * Update timeout settings key
	 */
	public static final String KEY_PROXY_UPDATE_TIMEOUT = "UpdateTimeout";
	/**
	 * Wait for restart settings key
	 */
	public static final String KEY_RESTART_WAIT = "RestartWait";
	/**
	 * Maximal number of threads settings key
	 */
	public static final String KEY_MAX_THREADS = "MaxScanningThreads";
	/**
	 * Internal AV engine usage settings key
	 */
	public static final String KEY_INTERNAL_AV_USED = "UseIntegrated";
	/**
	 * Automatic updates checks settings key
	 */
	public static final String KEY_CHECK_FOR_UPDATES = "CheckForUpdates";
	/**
	 * Send alert settings key
	 */
	public static final String KEY_SEND_ALERT = "SendAlert";
	/**
	 * Send alerts to email settings key
	 */
	public static final String KEY_SEND_ALERT_EMAIL = "SendAlertEmail";
	/*
	 * Timestamp of last database update check settings key
	 */
	public static final String KEY_LAST_UPDATE_CHECK = "LastUpdateCheck";
	/**
	 * Date of last signatures update
	 */
	public static final String KEY_DATABASE_AGE = "DatabaseAge";
	/**
	 * Load module library
	 */
	public static final String KEY_LOAD_LIBRARY = "LoadLibrary";
	/**
	 * Maximal uploaded file size which will be checked
	 */
	public static final String KEY_MAX_FILE_SIZE = "MaxFileSize";

	/**
	 * Long timeout default value
	 */
	public static final String DEFAULT_PROXY_LONG_TIMEOUT = "120";
	/**
	 * Short timeout default value
	 */
	public static final String DEFAULT_PROXY_SHORT_TIMEOUT = "60";
	/**
	 * Update interval default value
	 */
	public static final String DEFAULT_UPDATE_INTERVAL = "4";
	/**
	 * Update timeout default settings value
	 */
	public static final String DEFAULT_PROXY_UPDATE_TIMEOUT = "3600";
	/**
	 * Wait for restart default settings value
	 */
	public static final String DEFAULT_RESTART_WAIT = "300";
	/**
	 * Maximal number of threads default settings value
	 */
	public static final String DEFAULT_MAX_THREADS = Runtime.getRuntime().availableProcessors() + 1 + "";
	/**
	 * Internal AV engine usage default settings value
	 */
	public static final String DEFAULT_INTERNAL_AV_USED = "true";
	/**
	 * Automatic updates checks default settings value
	 */
	public static final String DEFAULT_CHECK_FOR_UPDATES = "true";
	/**
	 * Send alert default settings value
	 */
	public static final String DEFAULT_SEND_ALERT = "false";
	/**
	 * Send alerts to email default settings value
	 */
	public static final String DEFAULT_SEND_ALERT_EMAIL = "";
	/**
	 * Load module library default value
	 */
	public static final String DEFAULT_LOAD_LIBRARY = "true";
	/**
	 * Max file size default value
	 */
	public static final String DEFAULT_MAX_FILE_SIZE = "2048";

	/**
	 * Constructor. Set default values.
	 */
	public AntivirSettings() {
		// Only a subset of keys gets defaults here; KEY_LAST_UPDATE_CHECK, KEY_DATABASE_AGE and
		// KEY_LOAD_LIBRARY are left unset.
		super();
		setProperty(KEY_INTERNAL_AV_USED, DEFAULT_INTERNAL_AV_USED);
		setProperty(KEY_CHECK_FOR_UPDATES, DEFAULT_CHECK_FOR_UPDATES);
		setProperty(KEY_UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
		setProperty(KEY_SEND_ALERT, DEFAULT_SEND_ALERT);
		setProperty(KEY_SEND_ALERT_EMAIL, DEFAULT_SEND_ALERT_EMAIL);
		setProperty(KEY_PROXY_LONG_TIMEOUT, DEFAULT_PROXY_LONG_TIMEOUT);
		setProperty(KEY_PROXY_SHORT_TIMEOUT, DEFAULT_PROXY_SHORT_TIMEOUT);
		setProperty(KEY_PROXY_UPDATE_TIMEOUT, DEFAULT_PROXY_UPDATE_TIMEOUT);
		setProperty(KEY_MAX_THREADS, DEFAULT_MAX_THREADS);
		setProperty(KEY_RESTART_WAIT, DEFAULT_RESTART_WAIT);
		setProperty(KEY_MAX_FILE_SIZE, DEFAULT_MAX_FILE_SIZE);
	}

}
