/*
 * Registers every servlet of the cloud deployment in the constructor, each under a ServletNames
 * key with its URL patterns. Most entries are PatternMapping regexes whose leading "/[^/]+/"
 * matches one path segment, the tenant URL name that the root redirect in CloudMapModule builds. A
 * few global endpoints under "/server/" have no such segment. AbstractMapModule.serve binds
 * PatternMapping entries with serveRegex and the others with serve.
 */
package com.dorrinia.workspace.modules;

import com.dorrinia.workspace.JSPServlet;
import com.dorrinia.workspace.MobilePageServlet;
import com.dorrinia.workspace.PrintServlet;
import com.dorrinia.workspace.RestJSPServlet;
import com.dorrinia.workspace.api.client.CalendarServlet;
import com.dorrinia.workspace.api.client.ClientAPIServlet;
import com.dorrinia.workspace.api.client.FileServlet;
import com.dorrinia.workspace.api.client.ImagePreviewServlet;
import com.dorrinia.workspace.api.client.PdfPreviewServlet;
import com.dorrinia.workspace.api.client.PreviewServlet;
import com.dorrinia.workspace.api.client.UserPictureServlet;
import com.dorrinia.workspace.api.login.LoginApiServlet;
import com.dorrinia.workspace.billing.BillingServlet;
import com.dorrinia.workspace.billing.CreditCardCallbackServlet;
import com.dorrinia.workspace.billing.MirilioCalloutServlet;
import com.dorrinia.workspace.export.DataExportServlet;
import com.dorrinia.workspace.sharing.ExternalSharingLoginServlet;
import com.dorrinia.workspace.sharing.ExternalSharingServlet;
import com.dorrinia.workspace.watch.WatcherServlet;

public class CloudMap extends ServletMap {

    public CloudMap() {
        // Plain mapping, so each path is matched literally; both the slash and no-slash forms are
        // listed because no pattern covers the trailing slash.
        put(ServletNames.JSP_SERVLET, new Map.ServletMapping(JSPServlet.class,
                "/admin/login", "/admin/login/",
                "/mobile/login", "/mobile/login/",
                "/login", "/login/",
                "/admin", "/admin/"));
        put(ServletNames.REST_JSP_SERVLET, new Map.PatternMapping(RestJSPServlet.class, "/[^/]+/", "/[^/]+/mobile[/]?"));
        // Matches "/acme/server/data", "/acme/server/data/" and "/acme/server/data;x=1", the last
        // form allowing anything after a semicolon.
        put(ServletNames.CLIENT_API, new Map.PatternMapping(ClientAPIServlet.class, "/[^/]+/server/data([/]?|;.*)"));
        // The same path without a tenant segment, so a bare "/server/data" goes to LoginApiServlet
        // instead.
        put(ServletNames.CLIENT_API_LOGIN, new Map.PatternMapping(LoginApiServlet.class, "/server/data[/]?"));
        put(ServletNames.WATCHER, new Map.PatternMapping(WatcherServlet.class, "/[^/]+/server/api/watcher[/]?"));
        put(ServletNames.CALENDAR, new Map.PatternMapping(CalendarServlet.class, "/[^/]+/calendar/(.)*"));
        put(ServletNames.FILE, new Map.PatternMapping(FileServlet.class, "/[^/]+/file/(.)*"));
        put(ServletNames.PREVIEW, new Map.PatternMapping(PreviewServlet.class, "/[^/]+/preview/(.)*"));
        put(ServletNames.IMAGE_PREVIEW, new Map.PatternMapping(ImagePreviewServlet.class, "/[^/]+/imagepreview/(.)*"));
        put(ServletNames.EXTERNAL_SHARING_LOGIN, new Map.PatternMapping(ExternalSharingLoginServlet.class, "/[^/]+/share/login[/]?"));
        // The lookahead keeps "/acme/share/login" out of this pattern, so that path reaches only
        // the sharing login servlet registered just above.
        put(ServletNames.EXTERNAL_SHARING, new Map.PatternMapping(ExternalSharingServlet.class, "/[^/]+/share/(?!login).*"));
        put(ServletNames.PRINT, new Map.PatternMapping(PrintServlet.class, "/[^/]+/print/(.)*"));
        put(ServletNames.MOBILE_PAGE, new Map.PatternMapping(MobilePageServlet.class, "/[^/]+/mobilepage[/]?"));
        put(ServletNames.PDF_PREVIEW, new Map.PatternMapping(PdfPreviewServlet.class, "/[^/]+/pdfpreview/(.)*"));
        put(ServletNames.USER_PICTURE, new Map.PatternMapping(UserPictureServlet.class, "/[^/]+/userpicture/(.)*"));        
        put(ServletNames.DATA_EXPORT, new Map.PatternMapping(DataExportServlet.class, "/[^/]+/dataexport/(.)*"));
        // No tenant segment: these billing endpoints sit at fixed paths under "/server/billing/".
        put(ServletNames.MIRILIO_CALLOUT, new Map.PatternMapping(MirilioCalloutServlet.class, "/server/billing/mirilio/callout[/]?"));
        put(ServletNames.BILLING_CALLBACK, new Map.PatternMapping(CreditCardCallbackServlet.class, "/server/billing/callback/creditcard[/]?"));
        put(ServletNames.BILLING, new Map.PatternMapping(BillingServlet.class, "/[^/]+/billing/(.)*"));
    }
}
