/*
 * Serves a log file as a download to users holding the auditor admin role. doGet checks
 * authorization, wraps the request and response in an APIChannel and passes it to exportLogFile.
 * exportLogFile reads the query parameters, sets the download headers and opens a LogReader on the
 * named log in the configured logs directory. It then streams highlighted HTML or plain text into
 * the response and closes the reader.
 */
package com.dorrinia.workspace.logs;

import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.login.authorize.Authorizer;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Responds to get requests with file content when Export button in logs review is pressed
 */
@Singleton
public class LogExportServlet extends BaseServlet {

    private final Authorizer authorizer;
    private final Configuration configuration;

    @Inject
    public LogExportServlet(Authorizer authorizer, Configuration configuration) {
        super(false);
        this.authorizer = authorizer;
        this.configuration = configuration;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // This check runs before anything touches the response. A refusal arrives as a
            // WorkspaceServerException, and the catch below sends back its HTTP code and message.
            authorizer.checkAdminAuthorizationOfCurrentUser(AdminRole.AUDITOR);

            APIChannel apiChannel = new APIChannel(req, resp);
            exportLogFile(apiChannel);
        } catch (WorkspaceServerException ex) {
            resp.sendError(ex.getHttpCode(), ex.getMessage());
        }
    }

    public void exportLogFile(APIChannel apiChannel) throws WorkspaceServerException, IOException {
        HttpServletRequest request = apiChannel.getRequest();
        HttpServletResponse response = apiChannel.getResponse();

        String logNameStr = request.getParameter("logName");
        String fromLineStr = request.getParameter("fromLine");
        String countLinesStr = request.getParameter("countLines");
        String typeStr = request.getParameter("type");
        String downloadFileName = request.getParameter("downloadFileName");

        // These headers are set before the numbers are parsed, so they are already on the response
        // when a bad parameter aborts the export.
        response.setHeader("Content-Disposition", "attachment; filename=" + downloadFileName);
        response.setContentType("application/force-download");
        response.setCharacterEncoding("UTF-8");

        int type;
        int fromLine;
        int countLines;
        ConfigManager.LogNames logName;

        // Any RuntimeException raised here is logged and rethrown unchanged. For example, parseInt
        // throws one on a missing or non-numeric value.
        try {
            type = Integer.parseInt(typeStr);
            fromLine = Integer.parseInt(fromLineStr);
            countLines = Integer.parseInt(countLinesStr);
            logName = ConfigManager.LogNames.getValue(logNameStr);
        } catch (RuntimeException e) {
            LogService.mainLogger().error("Error parsing log export parameters", e);
            throw e;
        }

        HighlightRules hr = new HighlightRules();
        // Only type 1 gets the configured rules. Every other type keeps a fresh HighlightRules,
        // because exportPlain never reads the highlight rules.
        if (type == 1) { // Html type has highlighting
            hr.setHighlightRules(configuration.getLogConfig().getHighlightRules());
        }

        LogReader logReader = null;
        try {
            logReader = new LogReader(new File(configuration.getLogsDirectory(), logName.getFilename()), hr);

            // fromLine and countLines are passed through unchanged, and LogReader resolves
            // negative values. For example, fromLine -1 with countLines 50 exports the last 50
            // lines.
            if (type == 1) {
                logReader.exportHtml(fromLine, countLines, response.getOutputStream());
            } else {
                logReader.exportPlain(fromLine, countLines, response.getOutputStream());
            }
        } catch (IOException e) {
            LogService.mainLogger().info(String.format("Error during exporting log (%s)", logName.getName()), e);
            throw e; // rethrow
        } finally {
            // logReader stays null when the LogReader constructor throws, so close is called only
            // on a reader that was actually built.
            if (logReader != null) {
                logReader.close();
            }
        }
    }

}
