/*
 * Keeps the per-log settings and highlight rules, and turns them into log4j logger configuration.
 * init runs first, as the post-construct step: it fills default settings and binds each LogNames
 * value to a log4j logger with its level set and its appenders cleared. Because init resets the
 * settings map, logSettingsFromXML must run after it, and it replaces defaults only for the logs
 * it names. setupAllLoggers then attaches file and syslog appenders through configureLogger, which
 * setLoggerSettings reuses for later changes. Debug sub-loggers are switched on or off from the
 * LogEvents properties table, both in setupDebugLog and on each change passed to onPropertyChange.
 */
package com.dorrinia.workspace.logs;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.ConfigurationChangeListener;
import com.dorrinia.workspace.Service;

import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.net.SyslogAppender;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * This is a class for managment of Log settings, Rotation properties etc.
 */
@Singleton
public class ConfigManager implements ConfigurationChangeListener, Service {

  /**
   * Syslog severity
   */
  public static final int SYSLOG_SEVERITY = 5;
  /**
   * Value of the name attribute on the list element that highlightRulesToXML builds.
   */
  public static final String XML_HIGHLIGHTING_LIST_NAME = "LogHighlighting";

  /**
   * Value of the name attribute on the list element that logSettingsToXML builds.
   */
  public static final String XML_LOG_LIST_NAME = "Log";

  /**
   * Property key carrying the LogNames name inside each listitem; logSettingsFromXML reads it and
   * logSettingsToXML writes it.
   */
  private static final String KEY_LOG_NAME = "logName";

  /**
   * Filled in init with one log4j logger per LogNames value and null until then, so getLoggers,
   * setupAllLoggers, configureLogger and shutdown all depend on init having run.
   */
  private Map<LogNames, Logger> loggers;

  /**
   * Replaced by a synchronized list in createDefaults, and again whenever highlightRulesFromXML
   * gets a non-null element.
   */
  private List<HighlightItem> highlightRules = Collections.emptyList();

  private Configuration configuration;

  /**
   * The lower-case name of each constant is both the base of its file names and the key stored in
   * the XML settings.
   */
  public static enum LogNames {

    DEBUG("debug"),
    SECURITY("security"),
    ACTIVITY("activity"),
    CONFIG("config"),
    ERROR("error"),
    WARNING("warning"),
    STATISTICS("statistics");

    private static final String DEFAULT_LAYOUT = "[%d{dd/MMM/yyyy HH:mm:ss}] %m%n";

    private static final String DEBUG_LAYOUT = "[%d{dd/MMM/yyyy HH:mm:ss}] {%c} %p: %m%n";

    private static final String STATISTICS_LAYOUT = "%m%n";

    private String name;

    private String fileName;

    private String rollingFileName;

    /**
     * Derives both file names from one base, e.g. "debug" gives debug.log and the rolling pattern
     * debug.%i.log.
     */
    private LogNames(String filename) {
      this.name = filename;
      this.fileName = filename + ".log";
      this.rollingFileName = filename + ".%i.log";
    }

    public String getFilename() {
      return fileName;
    }

    public String getRollingFileName() {
      return rollingFileName;
    }

    public String getName() {
      return name;
    }

    /**
     * DEBUG lines also carry the logger category (%c) and level (%p), which is the shape the
     * default highlight rules match; STATISTICS lines carry only the message, with no timestamp;
     * every other log gets a timestamp and the message.
     */
    String getPatternLayout() {
      switch (this) {
        case DEBUG:
          return DEBUG_LAYOUT;
        case STATISTICS:
          return STATISTICS_LAYOUT;
        case SECURITY:
        case ACTIVITY:
        case CONFIG:
        case ERROR:
        case WARNING:
          return DEFAULT_LAYOUT;
      }

      return DEFAULT_LAYOUT;
    }

    /**
     * Matches on the lower-case name, not the constant, so "security" gives SECURITY while
     * "SECURITY" throws IllegalArgumentException. A null value throws NullPointerException.
     * logSettingsFromXML catches the IllegalArgumentException to skip unknown entries.
     */
    public static LogNames getValue(String value) {
      for (LogNames logName : values()) {
        if (value.equals(logName.getName())) {
          return logName;
        }
      }
      throw new IllegalArgumentException(String.format("No such value %s", value));
    }
  }

  /**
   * Each constant pairs a logger category with a display name. log4j loggers form a hierarchy by
   * dotted name, so a level set on one of these categories also applies to loggers below it that
   * have no level of their own.
   */
  public static enum DebugLoggers {

    ANTIVIR("com.dorrinia.workspace.antivir", "Antivirus Checking"),
    WATCHER("com.dorrinia.workspace.watch", "File Synchronization"),
    SEARCH("com.dorrinia.workspace.search", "Searching"),
    PREVIEWS("com.dorrinia.workspace.previews", "Previews Generation"),
    MAIL("com.dorrinia.workspace.mail", "Email Notifications"),
    BACKUP("com.dorrinia.workspace.backup", "Store Backup"),
    DIRECTORY("com.dorrinia.workspace.directory", "Directory Service"),
    LICENSING("com.dorrinia.workspace.licensing", "Licensing"),
    REQUESTS("com.dorrinia.workspace.requests", "Requests"),
    API_DETAILS("com.dorrinia.workspace.api.details", "API Details");

    private final String loggerPath;
    private final String name;

    private DebugLoggers(String loggerName, String name) {
      this.loggerPath = loggerName;
      this.name = name;
    }

    /**
     * Looks the logger up on every call; LogManager returns the same instance for the same path.
     */
    public Logger getLogger() {
      return LogManager.getLogger(loggerPath);
    }

    public String getFullName() {
      return name;
    }
  }

  /**
   * Maps LogID to LogSettings.
   */
  private Map<LogNames, LogSettings> logSettings = Collections.synchronizedMap(new EnumMap<LogNames, LogSettings>(LogNames.class));

  /**
   * Returns all Loggers managed
   * @return Map of all loggers
   */
  public Map<LogNames, Logger> getLoggers() {
    return loggers;
  }

  @Inject
  public void setConfiguration(Configuration configuration) {
    this.configuration = configuration;
  }

  @Override
  @PostConstruct
  public void init() {
    // createDefaults also resets the highlight rules, so any XML-loaded settings or rules must be
    // applied after init.
    createDefaults();

    loggers = new EnumMap<>(LogNames.class);

    /* debug (root) log */
    Logger logger = LogManager.getRootLogger();
    // The root logger backs the DEBUG log; loggers that keep additivity, such as the
    // com.dorrinia.workspace tree, pass their events to its appenders.
    logger.setLevel(Level.WARN);
    logger.setAdditivity(false);
    // Clearing appenders drops whatever an earlier log4j configuration attached, leaving only the
    // rfa and sa appenders that configureLogger adds.
    logger.removeAllAppenders();
    loggers.put(LogNames.DEBUG, logger);

    logger = LogManager.getLogger("com.dorrinia.workspace.logger.config");
    logger.setLevel(Level.INFO);
    // With additivity off, these events stay out of the root logger and reach only this log's own
    // appenders.
    logger.setAdditivity(false);
    logger.removeAllAppenders();
    loggers.put(LogNames.CONFIG, logger);

    logger = LogManager.getLogger("com.dorrinia.workspace.logger.security");
    logger.setLevel(Level.INFO);
    logger.setAdditivity(false);
    logger.removeAllAppenders();
    loggers.put(LogNames.SECURITY, logger);

    logger = LogManager.getLogger("com.dorrinia.workspace.logger.activity");
    logger.setLevel(Level.INFO);
    logger.setAdditivity(false);
    logger.removeAllAppenders();
    loggers.put(LogNames.ACTIVITY, logger);


    // The request logger is switched off but not put in the loggers map, so configureLogger, which
    // only looks loggers up in that map, attaches nothing to it.
    logger = LogManager.getLogger("com.dorrinia.workspace.logger.request");
    logger.setLevel(Level.OFF);

    logger = LogManager.getLogger("com.dorrinia.workspace.logger.error");
    // At level ERROR the error log accepts only ERROR and above; the warning log below likewise
    // starts at WARN.
    logger.setLevel(Level.ERROR);
    logger.setAdditivity(false);
    logger.removeAllAppenders();
    loggers.put(LogNames.ERROR, logger);

    logger = LogManager.getLogger("com.dorrinia.workspace.logger.warning");
    logger.setLevel(Level.WARN);
    logger.setAdditivity(false);
    logger.removeAllAppenders();
    loggers.put(LogNames.WARNING, logger);


    logger = LogManager.getLogger("com.dorrinia.workspace.logger.statistics");
    logger.setLevel(Level.INFO);
    logger.setAdditivity(false);
    logger.removeAllAppenders();
    loggers.put(LogNames.STATISTICS, logger);

    // Application loggers under this prefix default to INFO and, keeping log4j's default
    // additivity, write to the root DEBUG log appenders.
    logger = LogManager.getLogger("com.dorrinia.workspace");
    logger.setLevel(Level.INFO);

    // silence unwanted INFO level logs written by the Hibernate libraries
    logger = LogManager.getLogger("org.hibernate.engine.internal.StatefulPersistenceContext");
    logger.setLevel(Level.ERROR);
    logger = LogManager.getLogger("org.hibernate.search.store.impl.DirectoryProviderHelper");
    logger.setLevel(Level.ERROR);
    logger = LogManager.getLogger("org.hibernate.stat");
    logger.setLevel(Level.INFO);
  }

  /** Method to initialize logs appenders, specially for the default log.
   * This method must be called after initializing Dependency Injection framework. */
  public void setupAllLoggers() {

    // Runs before the loop below attaches the file appender that points at debug.log.
    checkIfOldServerLog();

    for (LogNames logName : LogNames.values()) {
      configureLogger(logName);
    }

    /* captures System.out.println() and logs it with WARN level */

    try {
      // Rebinds System.out to the DEBUG (root) logger with auto-flush on. UTF-8 is a charset every
      // JVM must support, so the catch is not expected to run.
      System.setOut(new PrintStream(new LoggingOutputStream(loggers.get(LogNames.DEBUG), Level.WARN),
        true, "UTF-8"));
    } catch (UnsupportedEncodingException ex) {
    }
  }

  /** Checks whether the current installation contains the old server.log log, and if so
   * it will rename this old log to the new debug.log.
   */
  private void checkIfOldServerLog() {
    // Migrates the legacy files only when debug.log is absent and both server.log and
    // server.log.idx exist. The pair is renamed together so the index still matches its log, e.g.
    // server.log.idx becomes debug.log.idx.
    File debugLog = new File(configuration.getLogsDirectory(), LogNames.DEBUG.getFilename());
    if (!debugLog.exists()) {
      File serverLog = new File(configuration.getLogsDirectory(), "server.log");
      File serverLogIdx = new File(configuration.getLogsDirectory(), "server.log.idx");
      if (serverLog.exists() && serverLogIdx.exists()) {
        serverLog.renameTo(debugLog);
        serverLogIdx.renameTo(new File(configuration.getLogsDirectory(), LogNames.DEBUG.getFilename() + ".idx"));
      }
    }
  }

  /** Sets the new configuration for the given log. New configuration is then written into
  XML config.
  @param logName Identificator of log to be configured
  @param newSettings LogSettings object storing all configuration preferences. */
  public void setLoggerSettings(LogNames logName, LogSettings newSettings) {
    // The map is updated first because configureLogger reads the settings from it, not from the
    // argument.
    logSettings.put(logName, newSettings);
    configuration.writeConfiguration();
    configureLogger(logName);
  }

  public LogSettings getLoggerSettings(LogNames logName) {
    // Returns null for a log with no stored settings; createDefaults seeds an entry for every
    // LogNames value.
    return logSettings.get(logName);
  }

  /** Configures logger according to LogSettings data, created from properties.
  @param logName ID of log to be configured. */
  private void configureLogger(LogNames logName) {

    // Works incrementally: the existing rfa and sa appenders are reused and only values that
    // differ are changed, so calling this again with new settings updates a running logger in
    // place.
    LogSettings logSetting = logSettings.get(logName);
    Logger logger = loggers.get(logName);

    // Returns quietly when either map has no entry for this log.
    if (logSetting == null || logger == null) {
      return;
    }

    if (logSetting.isEnabled()) {
      EnhancedPatternLayout patternLayout;
      RollingFileAppender appender;

      // The appender and layout are built only the first time the log is enabled; later calls keep
      // the existing file, layout and encoding and adjust only the rotation values below.
      if (logger.getAppender("rfa") == null) {
        patternLayout = new EnhancedPatternLayout(logName.getPatternLayout());

        /* file appender does not exist, so let's create it */
        appender = new RollingFileAppender();
        appender.setName("rfa");

        appender.setLayout(patternLayout);
        appender.setFile(new File(configuration.getLogsDirectory(), logName.getFilename()).getAbsolutePath());
        appender.setEncoding("UTF-8");

        logger.addAppender(appender);
      } else {
        appender = (RollingFileAppender) logger.getAppender("rfa");
      }

      FixedWindowRollingPolicy rollingPolicy;
      if (appender.getRollingPolicy() == null) {
        rollingPolicy = new FixedWindowRollingPolicy();
        // The rolling pattern lives in the logs directory, e.g. <logs>/debug.%i.log for DEBUG.
        rollingPolicy.setFileNamePattern(new File(configuration.getLogsDirectory(), logName.getRollingFileName()).getAbsolutePath());
        rollingPolicy.activateOptions();

        appender.setRollingPolicy(rollingPolicy);
      } else {
        rollingPolicy = (FixedWindowRollingPolicy) appender.getRollingPolicy();
      }

      /* update number of kept backups */
      if (rollingPolicy.getMaxIndex() != logSetting.getRotateCount()) {
        // The backup count comes from getRotateCount; the policy is rewritten and re-activated
        // only when the count differs from its current maximum index.
        rollingPolicy.setMaxIndex(logSetting.getRotateCount());
        rollingPolicy.activateOptions();
      }

      TimeAndSizeBasedTriggeringPolicy triggeringPolicy;
      if (appender.getTriggeringPolicy() == null) {
        triggeringPolicy = new TimeAndSizeBasedTriggeringPolicy();
        appender.setTriggeringPolicy(triggeringPolicy);
        // The appender is activated here once, after it has its file, layout, encoding, rolling
        // policy and triggering policy; a reused appender is not activated again.
        appender.activateOptions();
      } else {
        triggeringPolicy = (TimeAndSizeBasedTriggeringPolicy) appender.getTriggeringPolicy();
      }

      // The settings hold the size in megabytes, e.g. 10 gives 10 * 1024 * 1024 = 10485760 bytes;
      // values must stay below 2048 for the int product to fit.
      int maxLogSize = logSetting.getMaxLogSize() * 1024 * 1024;
      if (triggeringPolicy.getMaxFileSize() != maxLogSize) {
        triggeringPolicy.setMaxFileSize(maxLogSize);
      }

      // ROTATE_NEVER, or any other period without a case, gives a null pattern. ObjectUtils.equals
      // treats two nulls as equal, so null is stored only when the policy currently holds a
      // pattern.
      String timePattern = getTimePattern(logSetting.getPeriod());
      if (!ObjectUtils.equals(triggeringPolicy.getTimePattern(), timePattern)) {
        triggeringPolicy.setTimePattern(timePattern);
      }

    } else {
      /* logging to file is disabled, remove the file appender if any */
      Appender appender = logger.getAppender("rfa");
      if (appender != null) {
        // The appender is closed before it is removed; the next enable then builds a fresh
        // appender with new policies.
        appender.close();
        logger.removeAppender(appender);
      }
    }

    if (logSetting.isSyslogEnabled()) {
      // A syslog appender is created only when none named sa is attached. It uses the same layout
      // as the file appender and facility LOG_LOCAL2, and takes its server address from the
      // settings at creation.
      if (logger.getAppender("sa") == null) {
        EnhancedPatternLayout patternLayout = new EnhancedPatternLayout(logName.getPatternLayout());
        SyslogAppender syslogAppender = new SyslogAppender(patternLayout, logSetting.getServerUrl(),
          SyslogAppender.LOG_LOCAL2);
        syslogAppender.setName("sa");
        logger.addAppender(syslogAppender);
      }
    } else {
      // Removing by name does nothing when no sa appender is attached.
      logger.removeAppender("sa");

    }
  }

  /**
   * Maps a rotation period to a date pattern, e.g. ROTATE_WEEKLY gives "yyyy-ww" (year and week
   * number); any period without a case yields null.
   */
  private String getTimePattern(LogSettings.RotationPeriod rotationPeriod) {
    String timePattern;
    switch (rotationPeriod) {
      case ROTATE_HOURLY:
        timePattern = "yyyy-MM-dd-HH";
        break;
      case ROTATE_MONTHLY:
        timePattern = "yyyy-MM";
        break;
      case ROTATE_WEEKLY:
        timePattern = "yyyy-ww";
        break;
      case ROTATE_DAILY:
        timePattern = "yyyy-MM-dd";
        break;
      default:
        timePattern = null;
    }

    return timePattern;
  }

  public List<HighlightItem> getHighlightRules() {
    return highlightRules;
  }

  public void setHighlightRules(List<HighlightItem> highlightRules) {
    // Stores the given list itself and persists the configuration right away.
    this.highlightRules = highlightRules;
    configuration.writeConfiguration();
  }

  public void highlightRulesFromXML(Element highlightRulesElement) {

    // A null element leaves the current rules, defaults included, untouched; otherwise the rules
    // are rebuilt from scratch, one HighlightItem per listitem, in document order.
    if (highlightRulesElement != null) {

      List<Element> listItems = highlightRulesElement.selectNodes("listitem");
      highlightRules = Collections.synchronizedList(new ArrayList<HighlightItem>());

      for (Element listItem : listItems) {
        Properties properties = Configuration.propertiesFromXML(listItem.elements("variable"), null);
        HighlightItem highlightItem = new HighlightItem();
        highlightItem.fromProperties(properties);
        highlightRules.add(highlightItem);
      }
    }
  }

  public void logSettingsFromXML(Element logSettingsElement) {

    // Merges rather than replaces: only logs named in the XML get new settings, and the rest keep
    // what createDefaults put there.
    if (logSettingsElement != null) {

      List<Element> listItems = logSettingsElement.selectNodes("listitem");

      for (Element listItem : listItems) {
        Properties properties = Configuration.propertiesFromXML(listItem.elements("variable"), null);

        // A missing logName falls back to "", which getValue rejects, so such entries reach the
        // warning branch just like unknown names.
        String logNameStr = properties.getProperty(KEY_LOG_NAME, "");
        try {
          LogNames logName = LogNames.getValue(logNameStr);

          /* now we can configure LogSettings... */
          LogSettings logSetting = new LogSettings();
          logSetting.fromProperties(properties);

          logSettings.put(logName, logSetting);
        } catch (IllegalArgumentException e) {
          /* wrong log name -> continue */
          LogLog.warn(String.format("Couldn't set log settings for log %s. No such log.", logNameStr));
        }
      }
    }
  }

  public Element logSettingsToXML() {

    Element logElement = new DocumentFactory().createElement("list");
    logElement.addAttribute("name", ConfigManager.XML_LOG_LIST_NAME);

    // Iterating a Collections.synchronizedMap view requires holding its lock, hence the
    // synchronized block.
    synchronized (logSettings) {
      for (Map.Entry<LogNames, LogSettings> entry : logSettings.entrySet()) {

        Properties logSettingProperties = entry.getValue().toProperties();

        Element listItem = logElement.addElement("listitem");
        Configuration.propertiesToXML(logSettingProperties, listItem);

        // The extra logName variable is the key that logSettingsFromXML uses to map the entry back
        // to a LogNames value.
        Element variable = listItem.addElement("variable");
        variable.addAttribute("name", KEY_LOG_NAME);
        variable.addText(entry.getKey().getName());
      }
    }

    return logElement;
  }

  public Element highlightRulesToXML() {

    Element highlightRulesElement = new DocumentFactory().createElement("list");
    highlightRulesElement.addAttribute("name", ConfigManager.XML_HIGHLIGHTING_LIST_NAME);

    // Each rule becomes one listitem holding its properties, in list order.
    for (HighlightItem highlightItem : highlightRules) {
      Properties highlightItemProperties = highlightItem.toProperties();
      Element listItem = highlightRulesElement.addElement("listitem");
      Configuration.propertiesToXML(highlightItemProperties, listItem);
    }

    return highlightRulesElement;
  }

  @Override
  public void shutdown() {
    /* close file appenders */

    for (Logger logger : loggers.values()) {
      // Only the rfa appender of each managed logger is closed, and it stays attached to that
      // logger.
      Appender appender = logger.getAppender("rfa");
      if (appender != null) {
        appender.close();
      }
    }
  }

  /**
   * Creates default settings
   */
  private void createDefaults() {
    // Starts from a fresh synchronized map that holds one entry per LogNames value.
    logSettings = Collections.synchronizedMap(new EnumMap<LogNames, LogSettings>(LogNames.class));

    for (LogNames logName : LogNames.values()) {
      // Every log starts from the same arguments with daily rotation; the STATISTICS entry is then
      // overwritten below.
      LogSettings ls = new LogSettings(true, logName.getFilename(), LogSettings.RotationPeriod.ROTATE_DAILY, 0, 30, false, "");
      logSettings.put(logName, ls);
    }

    /* statistics log is never rotated by time */
    logSettings.put(LogNames.STATISTICS, new LogSettings(true, LogNames.STATISTICS.getFilename(),
      LogSettings.RotationPeriod.ROTATE_NEVER, 0, 1, false, ""));

    highlightRules = Collections.synchronizedList(new ArrayList<HighlightItem>());

    // Both regexes match lines in DEBUG_LAYOUT, e.g. "[...] {com.x} ERROR: msg" matches this rule
    // and the same line with WARN matches the next. applyRules picks the first match in list
    // order.
    highlightRules.add(new HighlightItem(true, "errors", "\\[.*\\] (\\{.*\\})* ERROR:", true, "ffcccc"));
    highlightRules.add(new HighlightItem(true, "warnings", "\\[.*\\] (\\{.*\\})* WARN:", true, "ffccff"));
  }

  /**
   * Returns configuration for all logs.
   * @return Mapping between LogNames and LogSettings.
   */
  public Map<LogNames, LogSettings> getLogSettings() {
    // Returns the live synchronized map, so callers that iterate it must synchronize on it, as
    // logSettingsToXML does.
    return logSettings;
  }

   /** Method to initialize debug log appender including all debug sub-loggers.
   * This method must be called after initializing Dependency Injection framework. */
  public void setupDebugLog(Properties properties) {
    // Registering first means later edits to the LogEvents table reach onPropertyChange.
    configuration.registerOnPropertyChange(this, "LogEvents");

    for (DebugLoggers debugLogger : DebugLoggers.values()) {
      Logger logger = debugLogger.getLogger();

      // Keys are enum constant names, e.g. SEARCH=true turns on com.dorrinia.workspace.search; a
      // missing key, or any value other than "true" (case ignored), turns the logger off.
      if (properties.containsKey(debugLogger.toString())) {
        enableOrDisableDebugLog(logger, Boolean.parseBoolean(properties.getProperty(debugLogger.toString())));
      } else {
        enableOrDisableDebugLog(logger, false);
      }
    }
  }

  private void enableOrDisableDebugLog(Logger logger, boolean enable) {
    // The level is read on every call, e.g. "TRACE" gives TRACE, while an unrecognised string
    // falls back to DEBUG through Level.toLevel.
    String level = configuration.getProperty("Properties", "DebugLogLevel", "DEBUG");

    if (enable) {
      logger.setLevel(Level.toLevel(level, Level.DEBUG));
    } else {
      // OFF overrides the INFO level that init set on com.dorrinia.workspace, silencing the
      // category entirely.
      logger.setLevel(Level.OFF);
    }
  }

  @Override
  public void onPropertyChange(String tableName, String property, String newValue) {
    // The property name must be a DebugLoggers constant name; valueOf throws
    // IllegalArgumentException for anything else.
    DebugLoggers type = DebugLoggers.valueOf(property);
    Logger logger = type.getLogger();
    enableOrDisableDebugLog(logger, Boolean.parseBoolean(newValue));
  }

  @Override
  public void onPropertiesChange(String tableName, Properties properties) {
  }

  public static void enableDebugLogger(DebugLoggers logger, Configuration configuration) {

    // Writes the flag into the LogEvents table that setupDebugLog reads and onPropertyChange
    // parses; disableDebugLogger below writes "false" the same way.
    configuration.setProperty("LogEvents", logger.toString(), "true");
  }

  public static void disableDebugLogger(DebugLoggers logger, Configuration configuration) {

    configuration.setProperty("LogEvents", logger.toString(), "false");
  }
}
