package com.dorrinia.workspace.modules;

import com.dorrinia.workspace.CertificateServlet;
import com.dorrinia.workspace.JSPServlet;
import com.dorrinia.workspace.MobilePageServlet;
import com.dorrinia.workspace.PrintServlet;
import com.dorrinia.workspace.StatusServlet;
import com.dorrinia.workspace.TranslationsListServlet;
import com.dorrinia.workspace.api.admin.AdminAPIServlet;
import com.dorrinia.workspace.api.admin.AdminLoginServlet;
import com.dorrinia.workspace.api.admin.CertificatesExportServlet;
import com.dorrinia.workspace.api.admin.FileUploadServlet;
import com.dorrinia.workspace.api.admin.RegistrationServlet;
import com.dorrinia.workspace.api.client.CalendarServlet;
import com.dorrinia.workspace.api.client.ClientAPIServlet;
import com.dorrinia.workspace.api.client.FileServlet;
import com.dorrinia.workspace.api.client.ImagePreviewServlet;
import com.dorrinia.workspace.api.client.PdfPreviewServlet;
import com.dorrinia.workspace.api.client.PreviewServlet;
import com.dorrinia.workspace.api.client.UserPictureServlet;
import com.dorrinia.workspace.export.DataExportServlet;
import com.dorrinia.workspace.login.LoginServlet;
import com.dorrinia.workspace.logs.LogExportServlet;
import com.dorrinia.workspace.sharing.ExternalSharingLoginServlet;
import com.dorrinia.workspace.sharing.ExternalSharingServlet;
import com.dorrinia.workspace.toolsUpdate.ToolsDownloadServlet;
import com.dorrinia.workspace.toolsUpdate.ToolsUpdateServlet;
import com.dorrinia.workspace.watch.WatcherServlet;

public class ServletMap extends Map {

    /**
     * Every put uses a distinct key; a repeated key would silently replace the earlier mapping,
     * because EnumMap keeps one value per key.
     */
    public ServletMap() {
        // The login, admin and mobile entry paths each appear with and without a trailing slash,
        // so both spellings reach the JSP servlet.
        put(ServletNames.JSP_SERVLET, new ServletMapping(
                JSPServlet.class,
                "/",
                "/login/",
                "/login",
                "/admin/login",
                "/admin/login/",
                "/mobile/login",
                "/mobile/login/",
                "/admin",
                "/admin/",
                "/mobile",
                "/mobile/"
        ));
        // Both strings map to the same servlet, so requests for either form of /server/data reach
        // ClientAPIServlet.
        put(ServletNames.CLIENT_API, new ServletMapping(ClientAPIServlet.class,
                "/server/data",
                "/server/data;*"));
        put(ServletNames.CLIENT_LOGIN, new ServletMapping(LoginServlet.class, "/server/login"));
        put(ServletNames.TRANSLATION_LIST, new ServletMapping(TranslationsListServlet.class, "/server/translationsList"));
        put(ServletNames.WATCHER, new ServletMapping(WatcherServlet.class, "/server/api/watcher"));
        put(ServletNames.SERVER_STATUS, new ServletMapping(StatusServlet.class, "/server/status/"));
        put(ServletNames.DOWNLOAD, new ServletMapping(ToolsDownloadServlet.class, "/server/static/download/*"));
        put(ServletNames.CERTIFICATE, new ServletMapping(CertificateServlet.class, "/server/static/certificate/*"));
        put(ServletNames.ADMIN_API, new ServletMapping(AdminAPIServlet.class, "/admin/api/jsonrpc/"));
        put(ServletNames.ADMIN_LOGIN, new ServletMapping(AdminLoginServlet.class, "/admin/api/login"));
        put(ServletNames.ADMIN_EXPORT_CERTIFICATE, new ServletMapping(CertificatesExportServlet.class, "/admin/api/downloadcert/*"));
        // These upload paths are separate entries from the ADMIN_API string "/admin/api/jsonrpc/",
        // and they route to FileUploadServlet instead.
        put(ServletNames.ADMIN_FILE_UPLOAD, new ServletMapping(FileUploadServlet.class,
                "/admin/api/jsonrpc/upload",
                "/admin/api/jsonrpc/upload/"));
        put(ServletNames.ADMIN_DOWNLOAD_LOG, new ServletMapping(LogExportServlet.class, "/admin/api/downloadlog/*"));
        put(ServletNames.ADMIN_REGISTRATION_IMAGE, new ServletMapping(RegistrationServlet.class, "/admin/api/registrationImage/*"));
        // The prefix patterns from here on send any deeper path, for example "/file/a/b", to the
        // named servlet.
        put(ServletNames.CALENDAR, new ServletMapping(CalendarServlet.class, "/calendar/*"));
        put(ServletNames.FILE, new ServletMapping(FileServlet.class, "/file/*"));
        put(ServletNames.PREVIEW, new ServletMapping(PreviewServlet.class, "/preview/*"));
        put(ServletNames.IMAGE_PREVIEW, new ServletMapping(ImagePreviewServlet.class, "/imagepreview/*"));

        // sharing access
        put(ServletNames.EXTERNAL_SHARING_LOGIN, new ServletMapping(ExternalSharingLoginServlet.class,
                "/share/login/",
                "/share/login"));
        // regex matching which let "/share/login" path out of the scope of this mapping
        put(ServletNames.EXTERNAL_SHARING, new PatternMapping(ExternalSharingServlet.class, "/share/(?!login).*"));

        put(ServletNames.PRINT, new ServletMapping(PrintServlet.class, "/print/*"));
        // Both spellings are listed, so "/mobilepage" and "/mobilepage/" both reach
        // MobilePageServlet.
        put(ServletNames.MOBILE_PAGE, new ServletMapping(MobilePageServlet.class, "/mobilepage/", "/mobilepage"));
        put(ServletNames.UPDATE, new ServletMapping(ToolsUpdateServlet.class, "/update"));
        put(ServletNames.PDF_PREVIEW, new ServletMapping(PdfPreviewServlet.class, "/pdfpreview/*"));
        put(ServletNames.USER_PICTURE, new ServletMapping(UserPictureServlet.class, "/userpicture/*"));
        put(ServletNames.DATA_EXPORT, new ServletMapping(DataExportServlet.class, "/dataexport/*"));
    }
}
