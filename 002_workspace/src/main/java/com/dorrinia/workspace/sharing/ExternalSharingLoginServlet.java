/*
 * Serves the external-sharing password page on GET, choosing the mobile or desktop JSP by device,
 * and handles the submitted password on POST. A POST looks up the sharing by key and asks the
 * external login strategy to log in. It then redirects either to the share page or into the client
 * application at the shared item. When login fails, the response has already been sent as a
 * redirect or an error, and nothing else happens. Only after a successful redirect is the
 * sharing's last access time updated and the transaction committed. The protected lookup, login
 * and redirect helpers are reused by the sharing servlet subclass.
 */
package com.dorrinia.workspace.sharing;

import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.ExternalSharing;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.app.ClientType;
import com.dorrinia.workspace.login.ExternalLoginStrategy;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.PasswordRequiredException;
import com.dorrinia.workspace.login.WrongPasswordException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import java.io.IOException;
import java.util.Date;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

@Singleton
public class ExternalSharingLoginServlet extends BaseServlet {

    /**
     * Both collaborators arrive through the setter methods below, since the constructor takes no
     * arguments.
     */
    private ExternalLoginStrategy externalLoginStrategy;
    private TenantStorage tenantStorage;

    public ExternalSharingLoginServlet() {
        super(true);
    }

    @Inject
    public void setExternalLoginStrategy(ExternalLoginStrategy externalLoginStrategy) {
        this.externalLoginStrategy = externalLoginStrategy;
    }

    @Inject
    public void setTenantStorage(TenantStorage tenantStorage) {
        this.tenantStorage = tenantStorage;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (isMobile(req)) {
            HttpUtils.forwardTo("/WEB-INF/jsp/mobile/login/index.jsp", req, resp);
        } else {
            HttpUtils.forwardTo("/WEB-INF/jsp/share/login/index.jsp", req, resp);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Must run before the first getParameter call, otherwise the container has already decoded
        // the form body with its default encoding and this setting has no effect.
        req.setCharacterEncoding("UTF-8");

        final String password = req.getParameter("dorrinia_password");
        String key = req.getParameter("dorrinia_sharekey");
        // Share keys are matched in lower case, so the lookup and every redirect use the lowered
        // key. A missing dorrinia_sharekey parameter throws NullPointerException here.
        key = key.toLowerCase();

        // Null means a 404 was already sent for an unknown key, so the request is finished.
        ExternalSharing sharing = ensureSharing(key, resp);
        if (sharing != null) {
            // Null means handleLogin already wrote the response; true leads to the share page,
            // false to the client application.
            Boolean isExternal = handleLogin(req, resp, key, password);
            if (isExternal != null) {
                if (isExternal) {
                    redirectToShare(resp, key);
                } else {
                    redirectToApp(resp, sharing, ApplicationType.CLIENT, HttpUtils.guessClient(req));
                }

                // Recorded only after a successful login and redirect, so failed attempts leave
                // the last access time and the transaction untouched.
                sharing.setLastAccessTime(new Date());
                database.commitTransaction();
            }
        }
    }

    /**
     * Matches shareKey exactly, so callers pass the lowered key; Hibernate's uniqueResult throws
     * when more than one row matches.
     */
    protected ExternalSharing ensureSharing(String key, HttpServletResponse resp) throws IOException {
        final Criteria criteria = database.getSession().createCriteria(ExternalSharing.class);
        criteria.add(Restrictions.eq("shareKey", key));

        final ExternalSharing externalSharing = (ExternalSharing) criteria.uniqueResult();
        if (externalSharing == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Share key not found.");
            return null;
        }

        return externalSharing;
    }

    /**
     * Handles login request.
     *
     * @return true if the login succeeded and the route leads to the external sharing page; null if login failed and
     * the response was already sent (redirect to the login page or an error)
     */
    protected Boolean handleLogin(HttpServletRequest request, HttpServletResponse response, String key, String password)
        throws IOException, ServletException {
        try {
            // The strategy's result is passed through unchanged; false sends the caller into the
            // client application instead of the share page.
            return externalLoginStrategy.login(tenantStorage.getCurrent(), key, password);
        } catch (PasswordRequiredException ex) {
            // Only a wrong password is written to the security log and flagged with
            // reason=failure; a merely missing password just shows the login page.
            if (ex instanceof WrongPasswordException) {
                // The cause's message is preferred when present, so the log shows the underlying
                // reason.
                String reason = ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage();
                LogService.securityLogger().warn(String.format("Authentication failed from IP %s (%s) - %s",
                    request.getRemoteAddr(), ApplicationType.EXTERNAL, reason));
                redirectToLogin(response, key, true);
            } else {
                redirectToLogin(response, key, false);
            }

            return null;
        } catch (LoginException ex) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No key found");
            return null;
        }
    }

    /**
     * Convenience overload that shows the login page without the failure flag.
     */
    protected void redirectToLogin(HttpServletResponse response, String key) throws ServletException, IOException {
        redirectToLogin(response, key, false);
    }

    protected void redirectToLogin(HttpServletResponse response, String key, boolean failure) throws ServletException, IOException {
        StringBuilder sb = new StringBuilder();

        // Example: key abc with failure gives <tenant start
        // URL>/share/login?shareKey=abc&reason=failure; the key is appended without URL encoding.
        sb.append(tenantStorage.getTenantStartURL())
            .append("/share/login?shareKey=").append(key);

        if (failure) {
            sb.append("&reason=failure");
        }

        response.sendRedirect(sb.toString());
    }

    protected void redirectToShare(HttpServletResponse response, String key) throws ServletException, IOException {
        // Target is <tenant start URL>/share/<key>, the address the sharing servlet subclass
        // parses.
        response.sendRedirect(tenantStorage.getTenantStartURL() + "/share/" + key);
    }

    protected void redirectToApp(HttpServletResponse response, ExternalSharing externalSharing, ApplicationType type,
        ClientType client) throws IOException {
        final Item item = externalSharing.getItem();

        StringBuilder sb = new StringBuilder();
        // Example: item 42 with dashified name my-doc gives <app URI>#page-42-my-doc, the fragment
        // naming the page the client opens.
        sb.append(type.getAppURI(client))
            .append("#page-").append(item.getId()).append("-")
            .append(item.getDashifiedName());

        response.sendRedirect(sb.toString());
    }

    protected boolean isMobile(HttpServletRequest request) {
        // Tablets are treated as mobile as well as phones.
        return HttpUtils.isPhone(request) || HttpUtils.isTablet(request);
    }

}
