package com.dorrinia.workspace.logs;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.RequestContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all loggers used in Dorrinia Workspace. Loggers are retrieved via LoggerFactory.getLogger
 * method. Logging is provided by SLF4j library.
 */
public class LogService {

    /**
     * The logger names are fixed category strings, so the logging configuration must use exactly
     * these names to route each category.
     */
    private static final Logger mainLogger = LoggerFactory.getLogger("com.dorrinia.workspace");
    private static final Logger securityLogger = LoggerFactory.getLogger("com.dorrinia.workspace.logger.security");
    private static final Logger activityLogger = LoggerFactory.getLogger("com.dorrinia.workspace.logger.activity");
    private static final Logger configLogger = LoggerFactory.getLogger("com.dorrinia.workspace.logger.config");
    private static final Logger requestLogger = LoggerFactory.getLogger("com.dorrinia.workspace.logger.request");
    private static final Logger errorLogger = LoggerFactory.getLogger("com.dorrinia.workspace.logger.error");
    private static final Logger warningLogger = LoggerFactory.getLogger("com.dorrinia.workspace.logger.warning");
    private static final Logger statisticsLogger = LoggerFactory.getLogger("com.dorrinia.workspace.logger.statistics");
    private static final Logger watcherLogger = LoggerFactory.getLogger("com.dorrinia.workspace.watch");
    private static final Logger searchDebugLogger = LoggerFactory.getLogger("com.dorrinia.workspace.search");
    private static final Logger previewsDebugLogger = LoggerFactory.getLogger("com.dorrinia.workspace.previews");
    private static final Logger backupDebugLogger = LoggerFactory.getLogger("com.dorrinia.workspace.backup");
    private static final Logger mailDebugLogger = LoggerFactory.getLogger("com.dorrinia.workspace.mail");
    private static final Logger directoryDebugLogger = LoggerFactory.getLogger("com.dorrinia.workspace.directory");
    private static final Logger antivirDebugLogger = LoggerFactory.getLogger("com.dorrinia.workspace.antivir");
    private static final Logger licensingDebugLogger = LoggerFactory.getLogger("com.dorrinia.workspace.licensing");
    private static final Logger requestsDebugLogger = LoggerFactory.getLogger("com.dorrinia.workspace.requests");
    private static final Logger apiDetails = LoggerFactory.getLogger("com.dorrinia.workspace.api.details");

    /**
     * Returns general logger used for messages of unspecified type.
     * @return general logger.
     */
    public static Logger mainLogger() {
        return mainLogger;
    }

    /**
     * Returns logger for events related to security and authentication.
     */
    public static Logger securityLogger() {
        return securityLogger;
    }

    /**
     * Returns logger used for logging user activity in webservices.
     * @return activity logger.
     */
    public static Logger activityLogger() {
        return activityLogger;
    }

    /**
     * Returns logger for messages related to configuration changes.
     */
    public static Logger configLogger() {
        return configLogger;
    }

    /**
     * Returns logger for logging with requestId so you know which other log messages belong to same request.
     * @return the requests' logger
     */
    public static Logger requestsDebugLogger() {
        return requestsDebugLogger;
    }

    /**
     * Returns logger for errors and exception that occur server-side and are not correctly catched.
     * This logger is used in order to check what is wrong and let administrator know what happened.
     */
    public static Logger errorLogger() {
        return errorLogger;
    }

    /**
     * Returns logger for warnings. The purpose of this logger is to let administrator know about
     * circumstances which have undesired or unexpected consequences.
     */
    public static Logger warningLogger() {
        return warningLogger;
    }

    public static Logger statisticsLogger() {
        return statisticsLogger;
    }

    /**
     * Returns logger used for logging some info/debug messages from watcher service.
     * @return logger for watcher service.
     */
    public static Logger watcherLogger() {
        return watcherLogger;
    }

    public static Logger searchDebugLogger() {
        return searchDebugLogger;
    }

    public static Logger previewsDebugLogger() {
        return previewsDebugLogger;
    }

    /**
     * Returns logger meant for logging debug information about backup.
     * @return backup debug logger.
     */
    public static Logger backupDebugLogger() {
        return backupDebugLogger;
    }

    public static Logger mailDebugLogger() {
        return mailDebugLogger;
    }

    /**
     * Returns logger responsible for logging info about import of user/groups from external directory.
     */
    public static Logger directoryDebugLogger() {
        return directoryDebugLogger;
    }

    /**
     * Returns logger for logging antivir scans and updates of antivir signatures.
     */
    public static Logger antivirDebugLogger() {
        return antivirDebugLogger;
    }

    /**
     * Returns logger for logging the licensing and lifetime checks.
     * @return licensing logger
     */
    public static Logger licensingDebugLogger() {
        return licensingDebugLogger;
    }

    /**
     * Logger for API requests and responses.
     */
    public static Logger apiDetailsLogger() {
        return apiDetails;
    }

    /**
     * Helper for writing config related activities.
     *
     * @param message As much info as possible to keep track of all
     *                the config changes
     */
    public static void configLog(String message) {
        // Prefixes the message with the current user taken from the RequestContext. It must be
        // called where a RequestContext instance can be obtained.
        configLogger().info(String.format("User %s: %s", getRequestContext().userInfoString(), message));
    }

    /**
     * Helper for writing user activities.
     *
     * @param message Some action description
     * @return Composed log message
     */
    public static String buildActivityLogMessage(String message) {
        // The format is "User <user>: <message>, <client>".
        return String.format("User %s: %s, %s", getRequestContext().userInfoString(), message, getRequestContext().clientInfoString());
    }

    public static void activityLog(String message) {
        activityLogger().info(buildActivityLogMessage(message));
    }

    private static RequestContext getRequestContext() {
        // The context is looked up on every call rather than cached, so each log line reflects the
        // context at the time of the call.
        return ApplicationServiceProvider.getInstance(RequestContext.class);
    }
}
