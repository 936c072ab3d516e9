/*
 * Handles GET on /share/<key>: it takes the key from the path, loads the sharing, and decides
 * whether the visitor sees the standalone share page or goes into the client application. A
 * visitor without an authorization, or whose own role on the item is below the role the sharing
 * grants, goes through the external login with no password. Otherwise the current user's
 * external-guest flag decides. POST is refused with 405. As in the parent, the last access time is
 * updated and committed only after a response path succeeds.
 */
package com.dorrinia.workspace.sharing;

import com.google.inject.Singleton;
import com.dorrinia.workspace.ExternalSharing;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.Role;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.authorize.Authorization;
import com.dorrinia.workspace.login.authorize.Authorizer;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class ExternalSharingServlet extends ExternalSharingLoginServlet {

    /**
     * Requires exactly one path segment after a leading slash, so /abc matches while /abc/def or a
     * trailing slash does not.
     */
    private static final Pattern urlPattern = Pattern.compile("/([a-zA-Z0-9-_]+)");

    private Authorizer authorizer;
    private RequestContext context;

    @Inject
    public void setAuthorizer(Authorizer authorizer) {
        this.authorizer = authorizer;
    }

    @Inject
    public void setContext(RequestContext context) {
        this.context = context;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");

        final String pathInfo = pathFrom("/share", request);

        final Matcher m = urlPattern.matcher(pathInfo);
        if (!m.matches()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL format");
            return;
        }

        // Share keys are matched in lower case, as in the login servlet.
        final String key = m.group(1).toLowerCase();
        handleExternalSharing(request, response, key);
    }

    protected void redirectExternal(final ExternalSharing externalSharing, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        final long itemId = externalSharing.getId();
        request.setAttribute("itemId", itemId);
        final Item item = externalSharing.getItem();
        request.setAttribute("itemName", item.getName());
        // The share page receives the full request URL, which is this /share/<key> address.
        request.setAttribute("itemUrl", request.getRequestURL().toString());

        // A forward rather than a redirect, so the attributes set above reach the JSP.
        HttpUtils.forwardTo("/WEB-INF/jsp/share/index.jsp", request, response);
    }

    protected void handleExternalSharing(final HttpServletRequest request, HttpServletResponse response, String key)
            throws IOException, ServletException {

        Boolean isExternal;

        ExternalSharing externalSharing = ensureSharing(key, response);
        if (externalSharing == null) {
            return;
        }

        final Authorization authorization = context.getCurrentAuthorization();
        if (authorization == null) {
            // No authorization yet: login is tried with a null password, and a
            // PasswordRequiredException from the strategy sends the visitor to the password page.
            isExternal = handleLogin(request, response, key, null);
        } else {
            final Role roleOfCurrentUser = authorizer.getRoleOfCurrentUser(externalSharing.getItem());
            final Role externalRole = externalSharing.getRole();

            // if the role granted by the sharing is greater than the role of the current user
            if (externalRole.compareTo(roleOfCurrentUser) > 0) {
                isExternal = handleLogin(request, response, key, null);
                // With no valid tenants, a false result is turned into true, so the visitor stays
                // on the share page instead of entering the client application.
                if (!context.hasValidTenants() && Boolean.FALSE.equals(isExternal)) {
                    isExternal = true;
                }
            } else {
                // The user already holds at least the shared role, so no login is attempted and
                // only the guest flag picks the destination.
                isExternal = context.getCurrentUser().isExternalGuestUser();
            }
        }

        // Null means handleLogin already redirected or sent an error.
        if (isExternal == null) {
            return;
        }

        if (isExternal) {
            redirectExternal(externalSharing, request, response);
        } else {
            redirectToApp(response, externalSharing, ApplicationType.CLIENT, HttpUtils.guessClient(request));
        }

        externalSharing.setLastAccessTime(new Date());
        database.commitTransaction();
    }
}
