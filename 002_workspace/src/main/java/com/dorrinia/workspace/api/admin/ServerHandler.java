/*
 * Serves the admin API calls bound to the Server method names: product and host details, a bug
 * report sent by mail, storing a trial license ID, installing an uploaded license file, a sorted
 * and paged list of web sessions, and setting the host name. Each public method is mapped by its
 * APICall annotation, which also names an admin role for the call. The four collaborators arrive
 * once through the injected constructor and are only read afterwards. The methods keep no state
 * between calls; they act through the configuration, the license holder, the mail service and
 * OSInfo.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.OSInfo;
import com.dorrinia.workspace.ServerStatus;
import com.dorrinia.workspace.UpdateChecker;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.licensing.License;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.mail.MailService;
import com.dorrinia.workspace.translations.NoopTranslator;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.mail.EmailException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class covers an API of the workspace server.
 */
public class ServerHandler extends APIHandler {

    /**
     * Fixed recipient of every report sent by sendBugReport; the sender comes from the request
     * instead.
     */
    private static final String BUG_REPORT_ADDRESS =
            "bug-reports@product.example";

    private final LicenseHolder licenseHolder;
    private final MailService mailService;
    private final UpdateChecker updateChecker;
    private final ServerStatus serverStatus;

    @Inject
    public ServerHandler(LicenseHolder licenseHolder,
            MailService mailService,
            UpdateChecker updateChecker,
            ServerStatus serverStatus) {
        this.licenseHolder = licenseHolder;
        this.mailService = mailService;
        this.updateChecker = updateChecker;
        this.serverStatus = serverStatus;
    }

    /**
     * Builds a two-part reply: constants carries validation patterns and server identity values,
     * info carries version, OS, host and directory-service details; the OS name is read once and
     * used in both.
     */
    @APICall(method="Server.getProductInfo", adminRole = AdminRole.AUDITOR)
    public JSONObject getProductInfo() 
            throws JSONException, WorkspaceServerException {
        String osName = OSInfo.getOSFullName();
        JSONObject rv = new JSONObject();

        // Patterns are sent as plain strings with Java escapes doubled. The user name pattern
        // takes dot-separated runs of letters, digits, hyphen and underscore, so a.b-c passes but
        // .ab, ab. and a..b fail. The time pattern takes H:MM or HH:MM from 0:00 to 23:59, so 9:05
        // passes and 24:00 fails. The domain pattern allows an optional colon and port, even with
        // no digits after the colon.
        rv.put("constants", new JSONObject()
                .put("dorrinia_web_UserNameRegExp",
                        "^[-a-zA-Z0-9_]+(\\.[-a-zA-Z0-9_]+)*$")
                .put("dorrinia_web_UserFullNameRegExp",
                        "^ *[^@<> ][^@<>]*$")
                .put("dorrinia_web_EmailRegExp",
                        "^[-a-zA-Z0-9_!=\\+&'\\?\\^\\{\\}~]+"
                        + "(\\.[-a-zA-Z0-9_!=\\+&'\\?\\^\\{\\}~]+)*"
                        + "@[-a-zA-Z0-9_]+(\\.[-a-zA-Z0-9_]+)*$")
                .put("dorrinia_web_DomainNameRegExp",
                        "^[a-zA-Z0-9]+([-\\.][a-zA-Z0-9]+)*([:][0-9]*)?$")
                .put("dorrinia_web_TimeRegExp", "^([0-9]|[01][0-9]|2[0-3])[:]([0-5][0-9])$")
                .put("dorrinia_web_ServerSoftware", productVersionInfo.getProductName())
                .put("dorrinia_web_ServerOs", osName)
        );


        // Boolean.parseBoolean gives true only for the text true in any letter case, so a missing
        // or other property value reports false.
        rv.put("info", new JSONObject()
                .put("productName", productVersionInfo.getProductName())
                .put("version", productVersionInfo.getVersion(false))
                .put("buildNumber", ProductVersionInfo.BUILD_NUMBER)
                .put("osName", osName)
                .put("os", OSInfo.getOSCode())
                .put("releaseType", productVersionInfo.getBuildType())
                .put("newVersionInfoUrl", updateChecker.getNewVersionInfoURL())
                .put("hostName", OSInfo.getHostName())
                .put("systemUserName", OSInfo.getSystemUserName())
                .put("isDirectoryServiceEnabled", Boolean.parseBoolean(
                        configuration.getProperty(
                                "DirectoryService",
                                "enabled")))
                .put("homeDirectory", configuration.getHomeDirectory()
                                .getAbsolutePath())
        );
        return rv;
    }

    /**
     * Creates and sends a bug report email message.
     * @param params API call parameters
     * @throws JSONException
     * @throws WorkspaceServerException
     */
    @APICall(method="Server.sendBugReport", adminRole = AdminRole.FULL_ADMIN)//FULL
    public void sendBugReport(JSONObject params) 
            throws JSONException, WorkspaceServerException {
        // getString throws JSONException when description is missing, so the call fails before any
        // mail is built; language is the only optional field. The body is the description, a ---
        // separator, then Language, OS, Version and License Number lines, each ended with CRLF.
        StringBuilder text = new StringBuilder(params.getString("description"));
        text.append("\r\n");
        text.append("---\r\n");
        if (params.has("language")) {
            text.append("Language: ").append(params.getString("language"))
                    .append("\r\n");
        }
        text.append("OS: ").append(OSInfo.getOSFullName()).append("\r\n");
        text.append("Version: ")
                .append(productVersionInfo.getProductName()).append(" ")
                .append(productVersionInfo.getVersion(true))
                .append("\r\n");
        String licenseId = licenseHolder.getLicenseId();
        text.append("License Number: ").append(licenseId).append("\r\n");
        try {
            // subject, email and name are read inside this chain, so a missing one raises
            // JSONException, which this catch does not handle and which reaches the caller
            // unwrapped.
            mailService.newMessage(BUG_REPORT_ADDRESS)
                    .withSubject(params.getString("subject"))
                    .withSender(params.getString("email"),
                    params.getString("name"))
                    .withText(text.toString())
                    .send();
            LogService.mainLogger().info(String.format(
                    "Problem report email sent successfully. Subject: %s",
                    params.optString("subject")));
        } catch (EmailException ex) {
            throw new WorkspaceServerException(
                    ErrorCode.OPERATION_FAILED,
                    NoopTranslator.ENGINE_TRANSLATE(
                    "The problem report email could not be sent. "
                    + "See the debug log for details.",
                    "serverMessage"), ex);
        }
    }

    /**
     * Stores a license ID.
     * @param params API call parameters
     * @throws JSONException
     * @throws WorkspaceServerException
     */
    @APICall(method="Server.setStarterEditionId", adminRole = AdminRole.FULL_ADMIN)
    public void setStarterEditionId(JSONObject params) 
            throws JSONException, WorkspaceServerException {
        // optString gives an empty string for a missing id, so an absent or empty id leaves the
        // stored TrialID untouched rather than clearing it.
        String id = params.optString("id");
        if (!id.isEmpty()) {
            configuration.setProperty("License",
                    "TrialID", id);
        }
    }

    /**
     * Uploads a new license and replaces the existing one.
     * @param params API call parameters
     * @throws JSONException
     * @throws WorkspaceServerException
     */
    @APICall(method="Server.uploadLicense", adminRole = AdminRole.FULL_ADMIN)
    public void uploadLicense(JSONObject params) 
            throws JSONException, WorkspaceServerException {
        // The upload is looked up in the servlet container's temporary directory, taken from the
        // standard javax.servlet.context.tempdir attribute; fileId only names a file there.
        ServletContext context = apiChannel.getSession().getServletContext();
        File tempdir = (File) context.getAttribute(
                "javax.servlet.context.tempdir");
        // Only the file name is used so that the upload stays in the temp directory
        File newLicenseFile = new File(tempdir,
                new File(params.getString("fileId")).getName());
        try {
            // The file is loaded and verified before anything on disk changes, so a bad or expired
            // license leaves license.key and license.old as they were.
            License newLicense = License.load(newLicenseFile);
            newLicense.verify();
            // This exception is not an IOException, so it passes straight out past the catch
            // below; the finally block still deletes the uploaded file.
            if (newLicense.getLicenseExpires().isExpired()) {
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                        NoopTranslator.ENGINE_TRANSLATE(
                        "License is expired.", "serverMessage"));
            }
            File licenseDir = configuration.getLicenseDirectory();
            File oldLicenseFile = new File(licenseDir, "license.old");
            File licenseFile = new File(licenseDir, "license.key");
            // Order matters: FileUtils.moveFile refuses to overwrite an existing target, so the
            // previous backup is removed first, the current license.key becomes license.old, and
            // only then is the new file moved into place.
            FileUtils.deleteQuietly(oldLicenseFile);
            if (licenseFile.exists()) {
                FileUtils.moveFile(licenseFile, oldLicenseFile);
            }
            FileUtils.moveFile(newLicenseFile, licenseFile);
            licenseHolder.setLicense(newLicense);
            LogService.configLog("License file installed.");
            LogService.licensingDebugLogger().info("New license was uploaded: \n" + newLicense);
        } catch (IOException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                    NoopTranslator.ENGINE_TRANSLATE(
                    "Cannot save the license file", "serverMessage"), ex);
        } finally {
            // Runs on every exit; after a successful move the temp file is gone and delete just
            // returns false, while on a failure the upload is removed from the temp directory.
            newLicenseFile.delete();
        }
    }

    /**
     * Lists active sessions.
     * @param params API call parameters
     * @return active sessions
     * @throws WorkspaceServerException
     */
    @APICall(method="Server.getWebSessions", adminRole = AdminRole.AUDITOR)
    public JSONObject getWebSessions(JSONObject params) 
            throws WorkspaceServerException {
        // Without a query object every session is returned unsorted and unpaged. Any failure
        // inside, including a malformed orderBy entry, is wrapped as OPERATION_FAILED.
        try {
            JSONObject retVal = new JSONObject();
            JSONArray webSessionList = new JSONArray();
            List<ServerStatus.WebSession> webSessions =
                    serverStatus.getWebSessions();
            JSONObject query = params.optJSONObject("query");
            if (query != null) {
                JSONArray orderBy = query.optJSONArray("orderBy");
                // Sorting happens before paging, so each page is cut from the whole sorted
                // session set.
                if (orderBy != null && webSessions.size() > 1) {
                    // Reached only with at least two sessions, so get(0) exists; that session only
                    // supplies the comparator for the named column, direction and admin language.
                    // Collections.sort is stable, so each later orderBy entry becomes the main key
                    // and earlier entries break its ties.
                    ServerStatus.WebSession dummy = webSessions.get(0);
                    String lang = getCurrentUser().getAdminLanguage();
                    for (int i=0;i<orderBy.length();i++) {
                        JSONObject jo = orderBy.getJSONObject(i);
                        Collections.sort(webSessions, dummy.getComparator(
                                jo.getString("columnName"), jo.getInt("direction"), lang));
                    }
                }
                int start;
                // start is the number of leading sessions to drop; 0, a negative value or a
                // missing key (read as -1) drops nothing, and a start beyond the list empties it.
                // Example: with 10 sessions, start 3 leaves sessions 3 to 9.
                if ((start = query.optInt("start", -1)) > 0) {
                    int size = webSessions.size();
                    if (start > size) {
                        webSessions.clear();
                    } else {
                        webSessions.subList(0, start).clear();
                    }
                }
                int limit;
                // limit keeps at most that many of the sessions left; a missing key reads as -1
                // and means no limit, while 0 empties the list. Continuing the example, limit 4
                // keeps sessions 3 to 6.
                if ((limit = query.optInt("limit", -1)) >= 0) {
                    int size = webSessions.size();
                    if (size > limit) {
                        webSessions.subList(limit, size).clear();
                    }
                }
            }
            for (ServerStatus.WebSession webSession : webSessions) {
                webSessionList.put(webSession.toJSON());
            }
            retVal.put("list", webSessionList);
            retVal.put("totalItems", webSessions.size());
            return retVal;
        } catch (Exception ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
                    NoopTranslator.ENGINE_TRANSLATE(
                    "Failed to list active sessions.",
                    "serverMessage"), ex);
        }
    }
    
    @APICall(method="Server.setHostName", adminRole = AdminRole.FULL_ADMIN)
    public void setHostName(JSONObject params) 
            throws JSONException, WorkspaceServerException
    {
        // hostName is required; the value goes to OSInfo.setHostName as given, and the config log
        // entry is written only if that call returns normally.
        String hostname = params.getString("hostName");
        
        OSInfo.setHostName(hostname);
        
        LogService.configLog(String.format("Internet hostname was set to %s", hostname));
    }
    
}
