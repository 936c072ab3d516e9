/*
 * Serves the admin API for server logs. The operations clear a log's rolling file, build a
 * download link for exporting a log, read a highlighted page of a log file, read and replace
 * highlight rules, run searches, read and update per-log settings, switch debug loggers on or off,
 * and list the available logs. Methods that take a logName first resolve it through
 * LogNames.getValue and turn its IllegalArgumentException into a WorkspaceServerException.
 * Searching uses three calls: search starts a search and returns an id, getSearchProgress polls
 * with that id, and cancelSearch stops it. Read-only calls need AUDITOR, and changes need
 * FULL_ADMIN.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.ConfigManager;
import com.dorrinia.workspace.logs.ConfigManager.DebugLoggers;
import com.dorrinia.workspace.logs.ConfigManager.LogNames;
import com.dorrinia.workspace.logs.HighlightRules;
import com.dorrinia.workspace.logs.LogData;
import com.dorrinia.workspace.logs.LogReader;
import com.dorrinia.workspace.logs.LogRow;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.logs.LogSettings;
import com.dorrinia.workspace.logs.RollingFileAppender;
import com.dorrinia.workspace.logs.search.SearchProgress;
import com.dorrinia.workspace.logs.search.SearchService;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.io.File;

import javax.inject.Inject;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogsHandler extends APIHandler {
  
  /**
   * Caps the rows copied into the get response, whatever the reader returned; with countLines
   * 80000 at most 50000 rows are sent, while totalItems still carries the reader's total.
   */
  private static final int MAX_LINES_COUNT = 50000;
  private final SearchService searchService;
  
  @Inject
  public LogsHandler(SearchService searchService) {
    this.searchService = searchService;
  }
  
  @APICall(method = "Logs.clear", 
          adminRole = AdminRole.FULL_ADMIN)
  public void clear(JSONObject params) throws WorkspaceServerException, JSONException {
    String logNameStr = params.getString("logName");
    try {
      LogNames logName = LogNames.getValue(logNameStr);
      // Finds the logger mapped to this log name and clears only its appender named rfa; if that
      // appender is absent, nothing is cleared and no config log entry is written.
      Logger logger = configuration.getLogConfig().getLoggers().get(logName);
      Appender appender = logger.getAppender("rfa");
      if (appender != null) {
        RollingFileAppender fileAppender = (RollingFileAppender) appender;
        fileAppender.clear();
        LogService.configLog(String.format("%s log cleared", logNameStr));
      }   
    } catch (IllegalArgumentException ex) {
        throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                NoopTranslator.ENGINE_TRANSLATE("Cannot clear log %1", "serverMessage"), logNameStr);
    }  
  }
  
  
  @APICall(method = "Logs.exportLog", 
          adminRole = AdminRole.AUDITOR)
  public JSONObject exportLog(JSONObject params) throws WorkspaceServerException, JSONException {
    String logNameStr = params.getString("logName");
    int fromLine = params.getInt("fromLine");
    int countLines = params.getInt("countLines");
    int type = params.getInt("type");
    // No log content is read here; the method only returns a descriptor whose URL sends the read
    // parameters to the download endpoint as a query string.
    try {
      LogNames logName = LogNames.getValue(logNameStr);
      String filename = logName.getFilename();
      // Type 1 selects HTML output: the filename F becomes F.html and ext is html; any other type
      // keeps F and sets ext to log.
      if (type == 1) {
        filename += ".html";
      }
      String ieExtension = type == 1 ? "html" : "log";
      JSONObject fileDownload = new JSONObject();
      fileDownload.put("url", "/admin/api/downloadlog/" + filename + "?" + 
              "logName" + "=" + logName.getName() + "&" +
              "fromLine" + "=" + fromLine + "&" + 
              "countLines" + "=" + countLines + "&" + 
              "type" + "=" + type + "&" +
              "downloadFileName" + "=" + filename + "&" +
              "ext" + "=" + ieExtension
      );
      fileDownload.put("name", logName.getName());
      // Length is sent as -1; no file size is computed at this point.
      fileDownload.put("length", -1);
      JSONObject rv = new JSONObject();
      rv.put("fileDownload", fileDownload);
      // Written once the descriptor is built, so it records the request, not a finished download.
      LogService.configLog(String.format("Log (%s) export requested.", logNameStr));
      return rv;
    } catch (IllegalArgumentException ex) {
      throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
              NoopTranslator.ENGINE_TRANSLATE("Cannot export log %1", "serverMessage"), logNameStr);
    }
  }  
  
  @APICall (method = "Logs.get", 
          adminRole = AdminRole.AUDITOR)
  public JSONObject get(JSONObject params) throws WorkspaceServerException, JSONException {
    LogData logData = null;
    JSONObject rv = new JSONObject();
    String logNameStr = params.getString("logName");
    int fromLine = params.getInt("fromLine");
    int countLines = params.getInt("countLines");
    LogNames logName;
    
    // An unknown name is reported here as INTERNAL_ERROR, while clear, exportLog and search use
    // OPERATION_FAILED.
    try {
      logName = LogNames.getValue(logNameStr);      
    } catch (IllegalArgumentException ex) {
      throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR,
              String.format("Invalid log name: %s", logNameStr), ex, new Object[0]);
    }
    
    // The file path comes only from the resolved enum's filename inside the logs directory, so the
    // request picks a known log rather than a path.
    File logFile = new File(configuration.getLogsDirectory(), logName.getFilename());
    // Rules are copied from the live configuration on every call, so a setHighlightRules change
    // affects the next read.
    HighlightRules hr = new HighlightRules();
    hr.setHighlightRules(configuration.getLogConfig().getHighlightRules());

    LogReader logReader = null;
    // Any failure while opening or reading is wrapped with the file's absolute path; the finally
    // block closes the reader, and its null check covers a constructor that threw.
    try {
      logReader = new LogReader(logFile, hr);
      logData = logReader.getLinesWithHighlighting(fromLine, countLines);
    } catch (Exception ex) {
        throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                NoopTranslator.ENGINE_TRANSLATE("Cannot read from log file %1", "serverMessage"), ex,
                new Object[]{logFile.getAbsolutePath()});
    } finally {
        if (logReader != null) {
          logReader.close();
        }
    }
    
    // When the reader returns null, the response is an empty object with neither viewport nor
    // totalItems.
    if(logData != null) {
      JSONArray viewport = new JSONArray();
      for(int i=0; i < logData.getViewport().size() && i < MAX_LINES_COUNT; i++) {
        LogRow logRow = logData.getViewport().get(i);
        viewport.put(logRow.toJson());
      }
      rv.put("viewport", viewport);
      rv.put("totalItems", logData.getTotalItems());
    }

    return rv;
  }
  
  @APICall(method = "Logs.getHighlightRules", 
          adminRole = AdminRole.AUDITOR)
  public JSONObject getHighlightRules() throws WorkspaceServerException, JSONException {
    // Serializes the current configured rules by loading them into a HighlightRules instance and
    // converting that to JSON.
    JSONObject rv = new JSONObject();
    HighlightRules hr = new HighlightRules();
    hr.setHighlightRules(configuration.getLogConfig().getHighlightRules());
    JSONArray rules = hr.toJson();
    rv.put("rules", rules);
    return rv;
  }
  
  @APICall(method = "Logs.setHighlightRules", 
          adminRole = AdminRole.FULL_ADMIN)
  public void setHighlightRules(JSONObject params) throws WorkspaceServerException, JSONException {
    final JSONArray rules = params.getJSONArray("rules");
    HighlightRules hr = new HighlightRules();
    // The configuration is replaced only after fromJson returns, so a parse error that throws
    // leaves the stored rules unchanged.
    hr.fromJson(rules);
    configuration.getLogConfig().setHighlightRules(hr.getHighlightRules());
  }


  @APICall(method = "Logs.cancelSearch",
          adminRole = AdminRole.AUDITOR)
  public void cancelSearch(JSONObject params) throws WorkspaceServerException, JSONException {
    String searchId = params.getString("searchId");
    // The id is passed straight through; what happens with an unknown id depends on SearchService.
    searchService.cancelSearch(searchId);
  }


  @APICall(method = "Logs.getSearchProgress",
          adminRole = AdminRole.AUDITOR)
  public JSONObject getSearchProgress(JSONObject params) throws WorkspaceServerException, JSONException {
    int countLines = params.getInt("countLines");
    String searchId = params.getString("searchId");
    SearchProgress searchProgress = null;
    try {
      // countLines goes to the service with the id; any exception from the lookup becomes
      // INTERNAL_ERROR.
      searchProgress = searchService.getSearchProgress(searchId, countLines);  
    } catch (Exception ex) {
        throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "Log search failed", ex, new Object[0]);
    }
    // A null progress means the service does not know the id.
    if (searchProgress == null) {
      throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, String.format("Wrong search ID: %s", searchId));
    }
    return searchProgress.toJson();
  }  


  @APICall(method = "Logs.search",
          adminRole = AdminRole.AUDITOR)
  public JSONObject search(JSONObject params) throws WorkspaceServerException, JSONException {
    String logNameStr = params.getString("logName");
    int fromLine = params.getInt("fromLine");
    int toLine = params.getInt("toLine");
    String what = params.getString("what");
    // Always 0, so every search starts at the first character of fromLine.
    int fromChar = 0;
    boolean forward = params.getBoolean("forward");
    LogNames logName;
        
    try {
      logName = LogNames.getValue(logNameStr);      
    } catch (IllegalArgumentException ex) {
      throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, String.format("Invalid log name: %s", logNameStr), ex, new Object[0]);
    }
    
    File logFile = new File(configuration.getLogsDirectory(), logName.getFilename());
    HighlightRules hr = new HighlightRules();
    hr.setHighlightRules(configuration.getLogConfig().getHighlightRules());
    String searchId = "";
    
    // Returns as soon as the service hands back an id; results are collected later through
    // getSearchProgress.
    try {
      searchId = searchService.search(hr, logFile, what, fromLine, fromChar, toLine, forward);
    } catch (Exception ex) {
      throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, "Log search failed", ex, new Object[0]);
    }
    JSONObject rv = new JSONObject();
    rv.put("searchId", searchId);
  return rv;
  }  
  
  
  @APICall(method = "Logs.getSettings",
          adminRole = AdminRole.AUDITOR)
  public JSONObject getSettings(JSONObject params) throws WorkspaceServerException, JSONException {
    JSONObject rv = new JSONObject();
    String logNameStr = params.getString("logName");
    LogSettings logSettings;
    try {
      LogNames logName = LogNames.getValue(logNameStr);
      logSettings = configuration.getLogConfig().getLoggerSettings(logName);
      // Missing settings are thrown as IllegalArgumentException so they share the error path of an
      // unknown log name.
      if (logSettings == null) {
        throw new IllegalArgumentException();   
      }
      JSONObject logSettingsJson = logSettings.toJson();
      rv.put("currentSettings", logSettingsJson);
    } catch (IllegalArgumentException ex) {
        throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                String.format("Cannot read settings for log %s", logNameStr), ex, new Object[0]);
    }
  return rv;
  } 
  
  @APICall(method = "Logs.setSettings",
          adminRole = AdminRole.FULL_ADMIN)
  public void setSettings(JSONObject params) throws WorkspaceServerException, JSONException {
    String logNameStr = params.getString("logName");
    JSONObject logSettingsJson = params.getJSONObject("newSettings");
    LogSettings logSettings;
    try {
      LogNames logName = LogNames.getValue(logNameStr);
      // Existing settings are updated in place from the JSON and stored again; a log with no
      // settings yet starts from a fresh LogSettings.
      logSettings = configuration.getLogConfig().getLoggerSettings(logName);
      if (logSettings == null) {
        logSettings = new LogSettings();
      }
      logSettings.updateFromJson(logSettingsJson);
      configuration.getLogConfig().setLoggerSettings(logName, logSettings);
      // The change is logged with the raw JSON as sent, not the merged result.
      LogService.configLog(String.format("Settings changed for %s log: %s", logName.getName(), logSettingsJson));
    } catch (IllegalArgumentException ex) {
        throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                NoopTranslator.ENGINE_TRANSLATE("Cannot read settings for log %1", "serverMessage"), logNameStr);
    }
  }   
  
  @APICall(method = "Logs.getMessages",
          adminRole = AdminRole.AUDITOR)
  public JSONObject getMessages() throws JSONException, WorkspaceServerException {
      JSONArray arr = new JSONArray();
      for (DebugLoggers module : DebugLoggers.values()) {
          // Enabled is true for any level other than OFF, including a null level, because
          // Level.OFF.equals(null) is false.
          Level level = module.getLogger().getLevel();
          
          arr.put(new JSONObject().
                  put("id", module).
                  put("parentName", "Services").
                  put("enabled", !Level.OFF.equals(level)).
                  put("description", module.getFullName()));
      }
      
    return new JSONObject().put("messages", arr);
  }
  
  
  @APICall(method = "Logs.setMessages",
          adminRole = AdminRole.FULL_ADMIN)
  public void setMessages(JSONObject params) throws JSONException, WorkspaceServerException {
      JSONArray msgs = params.getJSONArray("messages");
      
      // validate all ids before changing any logger
      for (int i = 0; i < msgs.length(); i++) {
          String id = msgs.getJSONObject(i).getString("id");
          
          try {
              DebugLoggers.valueOf(id);
          } catch (IllegalArgumentException ex) {
              throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                      String.format("Unknown debug log message id %s.", id), ex, new Object[0]);
          }
      }
      
      // Every id has passed validation, so valueOf cannot fail here; a missing or non-boolean
      // enabled still throws JSONException during this pass, after earlier entries have been
      // applied.
      for (int i = 0; i < msgs.length(); i++) {
          JSONObject msg = msgs.getJSONObject(i);
          
          String id = msg.getString("id");
          DebugLoggers logger = DebugLoggers.valueOf(id);
          
          if (msg.getBoolean("enabled")) {
              ConfigManager.enableDebugLogger(logger, configuration);
          } else {
              ConfigManager.disableDebugLogger(logger, configuration);
          }
      }
  }
  @APICall(method = "Logs.getLogSet",
          adminRole = AdminRole.AUDITOR)
  public JSONObject getLogSet() throws JSONException, WorkspaceServerException {
      JSONArray logSet = new JSONArray();
      
      for (LogNames name : LogNames.values()) {
          boolean hasMessages = false;
          
          // STATISTICS is left out of the list, and only DEBUG is flagged hasMessages, which marks
          // the log whose debug loggers getMessages and setMessages manage; with no default
          // branch, every other name is listed with false.
          switch (name) {
              case STATISTICS:
                  continue;
              case DEBUG:
                  hasMessages = true;
          }
          
          logSet.put(new JSONObject().
                  put("logName", name.getName()).
                  put("hasMessages", hasMessages));
      }
      return new JSONObject().put("logSet", logSet);
  }  
}
