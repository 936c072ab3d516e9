package com.dorrinia.workspace;

import com.dorrinia.workspace.antivir.AntivirSettings;
import com.dorrinia.workspace.backup.BackupScheduleList;
import com.dorrinia.workspace.backup.LocalBackupService;
import com.dorrinia.workspace.directory.DirectoryServiceConfig;
import com.dorrinia.workspace.directory.DirectoryServiceManager;
import com.dorrinia.workspace.logs.ConfigManager;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.toolsUpdate.ToolsUpdateServlet;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.im4java.process.ProcessStarter;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Workspace configuration manager. The configuration manager exposes features
 * for:
 * <ul>
 * <li>loading configuration data from a configuration file into memory
 * <li>writing the configuration data back to a configuration file
 * <li>managing configuration variables in several named configuration property
 * tables (e. g. database configuration or mail configuration)
 * <li>managing the list of backup schedules
 * </ul>
 * 
 */
@Singleton
public class Configuration implements Service {

	public final static String CONFIG_DIRECTORYSERVICE = "DirectoryService";
	public final static String CFG_EXTERNAL_FILE_STORE = "ExternalFileStore";

	public final static  String CFG_CLOUD_OPTIONS = "CloudOptions";

	private File homeDirectory; // kws/workspace home directory
	private File dataDirectory; // kws/workspace data directory 
	private File indexDirectory; // kws/workspace lucene index directory
	private File tmpDirectory = null; // java.io tmp dir
	private File configFile; // active config file
	private final Map<String, Properties> propertyTables = Collections.synchronizedMap(new TreeMap<String, Properties>());
	private BackupScheduleList backupScheduleList = new BackupScheduleList();
	private ConfigManager logConfig;
	private ProductVersionInfo productVersionInfo;
	
	public static final String DEFAULT_CONFIG_FILENAME = "workspace.cfg";
	private static final String STORE_DIRNAME = "store";

	@Inject
	public void setLogConfig(ConfigManager logConfig) {
		this.logConfig = logConfig;
	}

	@Inject
	public void setProductVersionInfo(ProductVersionInfo productVersionInfo) {
		this.productVersionInfo = productVersionInfo;
	}

	private String getDirectoryInfo() {
		return String.format("Starting with: home=%s, cwd=%s, user=%s, tmp=%s, sys_tmp=%s", getHomeDirectory(),
		System.getProperty("user.dir"), System.getProperty("user.name"), getTmpDirectory(),
		System.getProperty("java.io.tmpdir"));
	}

	private String getOSInfo() {
		OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
		return String.format("OS Info: %s/%s (%s), user language: %s, user country: %s", osBean.getName(),
			osBean.getVersion(), osBean.getArch(), System.getProperty("user.language"),
			System.getProperty("user.country"));
	}

	private String getJavaEnvironmentInfo() {
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

		for (MemoryPoolMXBean mx : ManagementFactory.getMemoryPoolMXBeans()) {
			LogService.mainLogger().info(
					String.format("%s: used=%d, max=%d", mx.getName(), mx.getUsage().getUsed(),
						mx.getUsage().getMax()));
		}

		String maxHeapSize;
		long max = memoryBean.getHeapMemoryUsage().getMax();
		if (max < 0)
			maxHeapSize = "unknown";
		else
			maxHeapSize = String.format("%d MB", max / 1024 / 1024);

		String maxNonHeapSize;
		max = memoryBean.getNonHeapMemoryUsage().getMax();
		if (max < 0)
			maxNonHeapSize = "unknown";
		else
			maxNonHeapSize = String.format("%d MB", max / 1024 / 1024);

		return String.format("Java info: %s/%s max. heap/nonheap size,%s/%s %s %s (%s), input arguments: %s",
			maxHeapSize, maxNonHeapSize, runtimeBean.getSpecVendor(), runtimeBean.getVmVendor(),
			runtimeBean.getVmName(), runtimeBean.getVmVersion(),
			ManagementFactory.getCompilationMXBean().getName(),
			Arrays.deepToString(runtimeBean.getInputArguments().toArray()));
	}

	/**
	 * Loads the configuration from the config file and upgrades it if needed.
	 * 
	 * @throws DocumentException
	 * @throws FileNotFoundException 
	 */
	public void loadConfigurationFromConfigfile() throws DocumentException, FileNotFoundException 
	{
		// Both configFile and its .bak copy are checked here, since readConfiguration can fall
		// back to that backup.
		if (! configFile.exists() && ! new File(homeDirectory, configFile.getName() + ".bak").exists()) {
			throw new FileNotFoundException(String.format("Neither config file %s nor backup config file found", configFile.getAbsolutePath()));
		}
		
		// Reading must finish before the upgrade, because upgradeConfiguration compares
		// ConfigVersion from the file against "0" and reads productVersionInfo to choose the
		// beta-check flag.
		readConfiguration();
		boolean configUpgraded = upgradeConfiguration();
		// The file is rewritten only when the upgrade changed something or a legacy
		// DirectoryServices list was turned into a table. Otherwise the file on disk stays as it
		// was read.
		if (configUpgraded || oldDirectoryConfigFound)
			writeConfiguration(); // write configuration immediately to the file
	}

	public final ConfigurationListeners changeListeners = new ConfigurationListeners();

	/**
	 * Configuration upgrade
	 * 
	 * @return true, if the configuration was changed, false otherwise
	 */
	private boolean upgradeConfiguration() {
		// Only version "0" is upgraded, to "1". Any other value, including a later version, leaves
		// the table untouched and returns false. If the "Properties" table has no ConfigVersion,
		// the equals call throws NullPointerException.
		boolean rv = false;

		if (getProperty("Properties", "ConfigVersion").equals("0")) {
			rv = true;
			setProperty("Properties", "ConfigVersion", "1");
			// A final release turns beta checks off when upgrading an old config. Non-final builds
			// keep whatever value the table already holds.
			if (productVersionInfo.isFinal()) {
				setProperty("UpdateChecker", "CheckBetaVersion", Boolean.toString(false));
			}
		}
		
		return rv;
	}

	/**
	 * Registers a listener on the change of a properties table *object*.
	 * 
	 * The registration has no impact on registrations on properties in the table
	 * 
	 * @param listener
	 * @param table
	 */
	public void registerOnPropertiesChange(ConfigurationChangeListener listener, String table) {
		changeListeners.registerOnSetProperties(listener, table);
	}

	/**
	 * Registers a listener on the change of a properties table. 
	 * 
	 * The registration has no impact on registrations on properties in the table
	 * 
	 * @param listener
	 * @param table
	 */
	public void registerOnPropertyChange(ConfigurationChangeListener listener, String table) {
		changeListeners.registerOnSetProperty(listener, table);
	}

	/**
	 * Registers a listener on a property in a properties table.
	 * 
	 * The registration has no impact on registrations on a table. 
	 * 
	 * @param listener
	 * @param table
	 * @param property
	 */
	public void registerOnPropertyChange(ConfigurationChangeListener listener, String table, String property) {
		changeListeners.registerOnSetProperty(listener, table, property);
	}

	/**
	 * Returns a properties object containing options from <code>table</code>
	 * 
	 * @param table
	 * @return the properties table, or null if it doesn't exist
	 */
	public synchronized Properties getProperties(String table) {
		return propertyTables.get(table);
	}

	/**
	 * Returns a property from the given table
	 * 
	 * @param table
	 *            configuration table
	 * @param name
	 *            property name
	 * @return property value
	 */
	public String getProperty(String table, String name) {
		Properties t = propertyTables.get(table);
		return t != null ? t.getProperty(name) : null;
	}

	/**
	 * Returns a property from the given table
	 * 
	 * @param table
	 *            configuration table
	 * @param name
	 *            property name
	 * @return property value, or the <code>defaultValue</code> if it is not set
	 */
	public String getProperty(String table, String name, String defaultValue) {
		Properties t = propertyTables.get(table);
		return t != null ? t.getProperty(name, defaultValue) : defaultValue;
	}

	/**
	 * Replaces configuration table by another one
	 * 
	 * @param table
	 * @param properties
	 */
	public synchronized void setProperties(String table, Properties properties) {
		// The old table is captured before the put so that listeners receive both the new and the
		// replaced object. For a table that did not exist before, the old table is null.
		Properties oldProperties = propertyTables.get(table);
		propertyTables.put(table, properties);
		// The file is written before listeners are notified, so a listener that reads the file
		// sees the new table.
		writeConfiguration();
		changeListeners.firePropertiesChange(table, properties, oldProperties);
	}

	/**
	 * Set property in the given table
	 * 
	 * @param table
	 *            configuration table
	 * @param name
	 *            property name
	 * @param value
	 *            property value
	 */
	public void setProperty(String table, String name, String value) {
		// The table must already exist. An unknown table name throws NullPointerException before
		// anything is written or fired. The Properties object is changed in place, so holders of
		// getProperties(table) see the new value at once.
		propertyTables.get(table).setProperty(name, value);
		writeConfiguration();
		// Listeners receive the value itself, not the old one. Firing happens even when the value
		// did not change, although writeConfiguration skips the disk write when the XML text is
		// identical.
		changeListeners.firePropertyChange(table, name, value);
	}

	/**
	 * Removes the property from the given table
	 * 
	 * @param table
	 *            configuration table
	 * @param name
	 *            property name
	 */
	public void removeProperty(String table, String name) {
		propertyTables.get(table).remove(name);
		writeConfiguration();
		// A null value tells listeners the property was removed, as ConfigurationChangeListener
		// documents. An unknown table throws NullPointerException.
		changeListeners.firePropertyChange(table, name, null);
	}

	/**
	 * @return configuration file.
	 */
	public File getConfigFile() {
		return configFile;
	}

	/**
	 * @return kws/workspace home directory.
	 */
	public File getHomeDirectory() {
		return homeDirectory;
	}

	/**
	 * @return kws/workspace data directory.
	 */
	public File getDataDirectory() {
		return dataDirectory;
	}

	/**
	 * @return kws/workspace directory storing lucene index
	 */
	public File getIndexDirectory() {
		return indexDirectory;
	}

	/**
	 * @return kws/workspace tmp directory 
	 */
	public File getTmpDirectory() {
		return tmpDirectory;
	}

	/**
	 * @return kws/workspace logs directory 
	 */
	public File getLogsDirectory() {
		return new File(getHomeDirectory(), "logs");
	}

	/**
	 * @return kws/workspace license directory 
	 */
	public File getLicenseDirectory() {
		return new File(getHomeDirectory(), "license");
	}

	/**
	 * @return kws/workspace certificates directory 
	 */
	public File getCertDirectory() {
		return new File(getHomeDirectory(), "sslcert");
	}

	/**
	 * Sets the backup schedule list in JSON format.
	 * 
	 * @param scheduleList backup schedule list
	 * @throws JSONException
	 */
	public void setBackupScheduleList(JSONArray scheduleList) throws JSONException {
		backupScheduleList.setScheduleListJson(scheduleList);
		writeConfiguration();
	}

	/**
	 * @return current backup schedule list
	 */
	public BackupScheduleList getBackupScheduleList() {
		return backupScheduleList;
	}

	public ConfigManager getLogConfig() {
		return logConfig;
	}

	public boolean isExternalSearch() {
		return ApplicationServiceProvider.isCloud();
	}

	public boolean isMultitenant() {
		return ApplicationServiceProvider.isCloud();
	}

	/**
	 * This is set only by loadDirectoryConfigFromXML. It forces a rewrite after loading so the
	 * legacy list is saved in table form.
	 */
	private boolean oldDirectoryConfigFound = false; // legacy: configfile with old directory configuration found
	/**
	 * Only one legacy entry is kept. The first entry that converts becomes the fallback. A later
	 * entry with primary=true replaces it and ends the scan. An entry whose conversion throws is
	 * logged and skipped.
	 */
	private void loadDirectoryConfigFromXML(List<Element> domainList) {
		DirectoryServiceConfig dsc = null;

		if (domainList == null || domainList.size() <= 0)
			return;

		for (Element item : domainList) {
			Properties itemProps = propertiesFromXML(item.elements("variable"), null);

			// Entries without a type are treated as activedirectory.
			if (!itemProps.containsKey("type"))
				itemProps.setProperty("type", DirectoryServiceConfig.Type.activedirectory.toString());

			try {
				DirectoryServiceConfig newDirConfig = new DirectoryServiceConfig();
				newDirConfig.applyProperties(itemProps);
				newDirConfig.setEnabled(true);

				if (dsc == null) {
					dsc = newDirConfig;
					continue;
				}

				if (! itemProps.getProperty("primary", "false").equals("true"))
					continue;

				dsc = newDirConfig;
				break;
			} catch (Exception ex) {
				LogService.mainLogger().error("Cannot set properties on a bean", ex);
			}

		}

		if (dsc != null) {
			// setProperties writes the file and fires listeners while the configuration is still
			// being read. Tables parsed afterwards from the same file can still overwrite
			// CONFIG_DIRECTORYSERVICE.
			setProperties(CONFIG_DIRECTORYSERVICE, dsc.toProperties());
			oldDirectoryConfigFound = true;
		}
	}

	private void readConfiguration(File configFile) throws DocumentException {

		Document config = new SAXReader().read(configFile);
		String rootElementName = config.getRootElement().getName();
		if (!rootElementName.equals("config")) {
			throw new DocumentException("Unexpected root element name: " + rootElementName);
		}

		// directory services
		List<Element> domainList = config.selectNodes("//list[@name='DirectoryServices']/listitem");
		loadDirectoryConfigFromXML(domainList);

		// properties
		List<Element> tableNodes = config.selectNodes("//table");
		for (Element table : tableNodes) {
			String tableName = table.attributeValue("name");
			// Each table read from the file uses the table already in memory as its defaults. Keys
			// missing from the file therefore fall back to the values set by
			// setupDefaultConfiguration, which runs before this. Those default keys are not listed
			// by Properties.entrySet, so propertiesToXML writes only the keys stored directly in
			// the table.
			Properties defaultProps = propertyTables.get(tableName);
			Properties propTable = propertiesFromXML(table.selectNodes("variable"), defaultProps);
			propertyTables.put(tableName, propTable);
		}
		
		// backup schedules
		Element backupSucheduleListNode = (Element) config.selectSingleNode("//list[@name='BackupSchedule']");
		backupScheduleList.fromXML(backupSucheduleListNode);

		// log highlighting
		Element logHighlightsListNode = (Element) config.selectSingleNode("//list[@name='LogHighlighting']");
		logConfig.highlightRulesFromXML(logHighlightsListNode);

		// log settings (purge)
		Element logListNode = (Element) config.selectSingleNode("//list[@name='Log']");
		logConfig.logSettingsFromXML(logListNode);

		// This must come after the tables loop so the debug log is set up from the LogEvents table
		// just read, not from the empty default.
		logConfig.setupDebugLog(propertyTables.get("LogEvents"));		
	}

	/**
	 * Reads configuration from the configuration file.
	 * 
	 * If the reading fails, then reads from configFile.bak. 
	 * 
	 * @throws DocumentException
	 */
	protected synchronized void readConfiguration() throws DocumentException {
		// The backup sits in homeDirectory under the config file's name plus ".bak". If
		// initConfigFile fell back to the legacy file, this is "workspace-config.xml.bak".
		File bakConfigFile = new File(homeDirectory, configFile.getName() + ".bak");
		try {
			// Any exception counts as a failure here, including one from a partly applied read.
			// Tables already put into memory are not rolled back before the backup is read over
			// them.
			readConfiguration(configFile);
			// we don't know whether the read operation got till the end, so if it was successful, copy configFile to configFile.bak
			// in order to have always a valid backup
			try {
				// The copy happens only after a complete read, so a file that fails to parse never
				// overwrites the last good backup. The true argument preserves the file date.
				FileUtils.copyFile(configFile, bakConfigFile, true);
				com.dorrinia.workspace.utils.FileUtils.setOwnerAccessPermissions(bakConfigFile);
			} catch (IOException e) {
				LogService.mainLogger().warn(String.format("Couldn't backup config file %s to %s", configFile.getAbsolutePath(), bakConfigFile.getAbsolutePath()), e);
			}
		} catch (Exception e) {
			LogService.mainLogger().error(String.format("Couldn't read configuration from config file %s", configFile.getAbsolutePath()), e);
			// main config file might be somehow broken, let's try to read from the backup config file
			try {
				readConfiguration(bakConfigFile);
				LogService.mainLogger().warn(String.format("Reading configuration from backup config file %s", bakConfigFile.getAbsolutePath()));
			} catch (DocumentException ex) {
				LogService.mainLogger().error(String.format("Couldn't read even backup config file %s to %s", configFile.getAbsolutePath(), bakConfigFile.getAbsolutePath()), ex);
				// The backup's DocumentException propagates, so the first failure is only logged.
				// A non-DocumentException thrown from the backup read is not caught here.
				throw ex;
			}
		}
	}
	
	/**
	 * Returns an instance of Properties containing variables from the
	 * `variables' list while using `defaults' as the defaults.
	 * 
	 * @param variables
	 * @param defaults
	 * @return the properties read from the variables
	 */
	public static Properties propertiesFromXML(List variables, Properties defaults) {
		// The defaults table is linked, not copied. getProperty falls through to it, but entrySet,
		// and so the saved XML, holds only the keys set in this method. A repeated name attribute
		// keeps the last value.
		Properties rv = new Properties(defaults);

		for (Object entry : variables) {
			Element element = (Element) entry;
			String key = element.attributeValue("name");
			String value = element.getText();
			rv.setProperty(key, value);
		}

		return rv;
	}

	public static void propertiesToXML(Properties props, Element parent) {
		List<Map.Entry<Object, Object>> entryList = new ArrayList<Map.Entry<Object, Object>>();
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			entryList.add(entry);
		}

		// Keys are sorted so the same configuration always produces the same XML text.
		// writeConfiguration relies on that text comparison to skip unchanged writes. A non-String
		// key would throw ClassCastException here.
		Collections.sort(entryList, new Comparator<Map.Entry<Object, Object>>() {
			@Override
			public int compare(Map.Entry<Object, Object> o1, Map.Entry<Object, Object> o2) {
				String key1 = (String) o1.getKey();
				String key2 = (String) o2.getKey();
				return key1.compareTo(key2);
			}
		});

		for (Map.Entry<Object, Object> entry : entryList) {
			Element variable = parent.addElement("variable");
			variable.addAttribute("name", entry.getKey().toString());
			// A non-String value would throw ClassCastException.
			variable.addText((String) entry.getValue());
		}
	}

	// Export information about the configuration to the given output stream.
	public synchronized void export(OutputStream stream) throws IOException {
		// find() matches anywhere in the name, so names such as "SmtpPassword" or "passwordHash"
		// are also removed. Only direct children of top-level elements are checked, so deeper
		// nested elements are exported as they are.
		Pattern pattern = Pattern.compile("[pP]assword");

		Document document = constructXML();
		Element root = document.getRootElement();
		Iterator<Element> tables = root.elementIterator();
		while (tables.hasNext()) {
			Element table = tables.next();
			Iterator<Element> variables = table.elementIterator();
			while (variables.hasNext()) {
				Element variable = variables.next();
				Attribute attribute = variable.attribute("name");
				if (attribute == null) {
					continue;
				}
				String name = attribute.getValue();
				if (pattern.matcher(name).find()) {
					variables.remove();
				}
			}
		}

		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		XMLWriter writer = new XMLWriter(stream, format);
		writer.write(document);
		try {
			writer.endDocument();
		} catch (Exception ex) {
			throw new IOException(ex);
		} finally {
			writer.flush();
		}
	}

	/**
	 *(Re)Constructs the xml document representation of the configuration 
	 * @return the configuration document
	 */
	private Document constructXML() {
		Document config = DocumentHelper.createDocument();
		Element root = config.addElement("config");

		// properties
		synchronized (propertyTables) {
			for (Map.Entry<String, Properties> tableEntry : propertyTables.entrySet()) {
				Element table = root.addElement("table");
				table.addAttribute("name", tableEntry.getKey());
				propertiesToXML(tableEntry.getValue(), table);
			}
		}
		// Lists are appended after the tables, matching the XPath names readConfiguration looks up
		// by name. Their position does not matter to the reader.
		root.add(backupScheduleList.toXML());
		root.add(logConfig.highlightRulesToXML());
		root.add(logConfig.logSettingsToXML());
		
		return config;
	}

	public synchronized void writeConfiguration() {
		Document config = constructXML();
		// write configuration to disk
		try {
			/*
			 * Optimization
			 * Don't overwrite configfile if it has not changed              
			 */
			String oldConfigStr = "";
			try { 
				oldConfigStr = FileUtils.readFileToString(configFile, "UTF-8");
			} catch (Exception ex) {}
			
			StringWriter sw = new StringWriter();
			// This uses the writer's default encoding while the file is compared and written as
			// UTF-8. export sets UTF-8 explicitly.
			XMLWriter xmlWriter = new XMLWriter(sw, OutputFormat.createPrettyPrint());
			xmlWriter.write(config);
			xmlWriter.close();

			String newConfigStr = sw.toString();
			if (! newConfigStr.equals(oldConfigStr)) {
				FileUtils.writeStringToFile(configFile, newConfigStr, "UTF-8");
				// Permissions are reapplied on every real write, because writeStringToFile may
				// create the file.
				com.dorrinia.workspace.utils.FileUtils.setOwnerAccessPermissions(configFile); // just to be sure to have proper owner perms
			}
		} catch (IOException ex) {
			LogService.mainLogger().error(String.format("Cannot save configuration file %s", configFile.getAbsolutePath()), ex);
		}
	}

	@PostConstruct
	@Override
	public void init() {
		// Order matters. The home directory must be known before defaults (DataDir under "store")
		// and before logging is set up. The config file is resolved only afterwards, so loading it
		// is left to loadConfigurationFromConfigfile.
		initHomeDirectory();
		setupDefaultConfiguration();
		logConfig.setupAllLoggers();
		
		LogService.mainLogger().info("{} {} started", productVersionInfo.getProductName(), productVersionInfo.getVersion(true));

		initConfigFile();
		initTmpDirectory();
		setupGraphicsMagick();

		LogService.mainLogger().info("OS {}", OSInfo.getOSFullName());
		LogService.mainLogger().info(getDirectoryInfo());
		LogService.mainLogger().info(getOSInfo());
		LogService.mainLogger().info(getJavaEnvironmentInfo());
		LogService.mainLogger().info("{} latest compatible version {}",
			productVersionInfo.getDesktopClientName(),
			productVersionInfo.getDCLatestCompatibleVersion(false));
	}

	private void initConfigFile() {
		configFile = new File(homeDirectory, DEFAULT_CONFIG_FILENAME);
		File backupConfigFile = new File(homeDirectory, DEFAULT_CONFIG_FILENAME + ".bak");

		// if neither configFile nor backup file exist
		if ( ! configFile.exists() && ! backupConfigFile.exists()) {
			File legacyConfigFile = new File(homeDirectory, "workspace-config.xml");
			if (legacyConfigFile.exists()) {
				if (legacyConfigFile.renameTo(configFile)) {
					LogService.mainLogger().info("Legacy config file {} renamed to {}", legacyConfigFile, configFile);
				} else {
					LogService.mainLogger().error("Failed to rename legacy config file {} to {}", legacyConfigFile, configFile);
					// If the rename fails, the legacy file stays in use under its own name, and
					// future writes go to it.
					configFile = legacyConfigFile;
				}
			}
		}
	}

	public void setupDefaultConfiguration() {
		// Each table is created only when absent, so this can run again without clobbering loaded
		// values. Loaded tables later use these as their defaults.
		if (propertyTables.get("Properties") == null) {
			Properties configProps = new Properties();
			configProps.setProperty("DataDir", new File(homeDirectory, STORE_DIRNAME).getAbsolutePath());
			configProps.setProperty("SmtpServer", "localhost");
			configProps.setProperty("SmtpPort", "25");
			configProps.setProperty("SmtpUseSTARTTLS", "false");
			configProps.setProperty("NotificationLanguage", "en"); 
			configProps.setProperty("FromAddress", "noreply@" + OSInfo.resolveHostName());
			configProps.setProperty("HTTPPort", "80");
			configProps.setProperty("HTTPSPort", "443");
			configProps.setProperty("HTTPSRedirect", "false");
			configProps.setProperty("ConfigVersion", "0");
			// A fresh GUID is generated only when no Properties table exists yet. After the first
			// save, the value read from the file is kept.
			configProps.setProperty("AppGuid", UUID.randomUUID().toString());
			// set user hostname as default internal server address
			configProps.setProperty("Fqdn", OSInfo.resolveHostName());
			propertyTables.put("Properties", configProps);
		}

		// check for update
		if (propertyTables.get("UpdateChecker") == null) {
			Properties updateProps = new Properties();
			updateProps.setProperty("AutoCheck", "true");
			// Beta checks default to on for non-final builds and off for final ones.
			updateProps.setProperty("CheckBetaVersion", Boolean.toString(! productVersionInfo.isFinal()));
			updateProps.setProperty("SendUsageStatistics", "true");
			updateProps.setProperty("ReminderId", "0");
			updateProps.setProperty("ReminderAuth", "0");
			updateProps.setProperty("ToolsUpgradePolicy", ToolsUpdateServlet.ToolsUpgradePolicy.ALL_CLIENTS_OPTIONALLY.toString());
			propertyTables.put("UpdateChecker", updateProps);
		}
		
		if (propertyTables.get("Watcher") == null) {
			Properties watcher = new Properties();
			watcher.setProperty("enabled", "true");
			propertyTables.put("Watcher", watcher);
		}
		
		// default backup configuration
		if (propertyTables.get("Backup") == null) {
			Properties backupCfg = LocalBackupService.getDefaultConfiguration(this);
			propertyTables.put("Backup", backupCfg);
		}

		// Create default license options on first start-up
		if (propertyTables.get("License") == null) {
			Properties licenseProperties = new Properties();
			// 86400000 ms = 24 × 60 × 60 × 1000, which is one day.
			licenseProperties.setProperty("AutodownloadInterval", "86400000"); // day default period
			licenseProperties.setProperty("lastSaas", "0");
			propertyTables.put("License", licenseProperties);
		}

		if (propertyTables.get("UserVoice") == null) {
			Properties uvProps = new Properties();
			propertyTables.put("UserVoice", uvProps);
		}
		
		if (propertyTables.get(CONFIG_DIRECTORYSERVICE) == null) 
		{
			Properties dsProps = DirectoryServiceManager.getDefaultConfiguration();
			propertyTables.put(CONFIG_DIRECTORYSERVICE, dsProps);
		}
		if (propertyTables.get("LogEvents") == null) {
			Properties logEvents = new Properties();
			propertyTables.put("LogEvents", logEvents);
		}

		if (propertyTables.get("Antivir") == null) {
			Properties defaultAntivirSettings = new AntivirSettings();
			propertyTables.put("Antivir", defaultAntivirSettings);
		}
	}
	
	private void setupGraphicsMagick() 
	{
		try {
			// The path separator is ";" only on Windows, where GraphicsMagick sits directly under
			// home. Elsewhere its bin directory is used. If the directory is absent, the global
			// search path is left as it was.
			boolean windows = File.pathSeparator.equals(";");
			File gmPath = new File(getHomeDirectory(), windows ? "GraphicsMagick" : "graphicsmagick/bin");
			if (gmPath.exists()) {
				ProcessStarter.setGlobalSearchPath(gmPath.getCanonicalPath());
			}
		} catch (IOException ex) {
			LogService.mainLogger().error("Failed to setup GraphicsMagick search path", ex);
		}
	}

	@Override
	public void shutdown() {
	}

	private void initHomeDirectory() {
		String homeDir = System.getProperty("com.dorrinia.workspace.home");
		if (homeDir == null) {
			homeDir = System.getProperty("user.home");
		}
		// The chosen value is written back so later readers of com.dorrinia.workspace.home get the
		// same directory, even when it came from user.home.
		System.setProperty("com.dorrinia.workspace.home", homeDir);
		homeDirectory = new File(homeDir);
	}

	public void initDataDirectory(boolean create) throws FileNotFoundException {
		// DataDir must be set. A missing value makes the File constructor throw
		// NullPointerException.
		File storeDir = new File(getProperty("Properties", "DataDir"));

		if (storeDir.exists()) {
			try {
				// Creating and deleting a temp file checks that the directory is actually
				// writable. Exists alone would pass for a read-only directory or a regular file.
				File tmp = File.createTempFile("KWS", "test", storeDir);
				if (! tmp.delete()) {
					LogService.mainLogger().warn(String.format("Couldn't delete temporary file %s.", tmp.getAbsolutePath()));
				}
			} catch (Exception e) {
				throw new FileNotFoundException(String.format("%s is not a directory or is not accessible.", storeDir.getAbsolutePath()));
			}
		} else if (create) {
			if (storeDir.mkdirs()) {
				com.dorrinia.workspace.utils.FileUtils.setOwnerAccessPermissions(storeDir);
			} else {
				throw new FileNotFoundException(String.format("Store directory %s couldn't be created.", storeDir.getAbsolutePath()));
			}
		}
		
		dataDirectory = storeDir;
		// The index always lives in "index" under the data directory.
		indexDirectory = new File(dataDirectory, "index");
	}

	private void initTmpDirectory() {
		// use Java's tmp dir
		tmpDirectory = new File(System.getProperty("java.io.tmpdir"));
		// A failed mkdirs is only logged. tmpDirectory is still set and later temp-file use may
		// fail.
		if (! tmpDirectory.exists()) {
			if (tmpDirectory.mkdirs()) {
				LogService.mainLogger().info(String.format("Tmp directory %s created.", tmpDirectory));
			} else {
				LogService.mainLogger().error(String.format("Couldn't create tmp directory %s.", tmpDirectory));
			}
		}
	}

}
