package com.dorrinia.workspace;

import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.api.APIServlet;
import com.dorrinia.workspace.api.admin.AdminAPIServlet;
import com.dorrinia.workspace.api.client.ClientAPIServlet;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.fileupload.HashFileItem;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.LoginStrategy;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.login.identity.Identity;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.workspace.setup.SetupAPIServlet;
import com.dorrinia.workspace.utils.TransactionUnit;
import com.google.inject.Injector;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.JSONObject;

/**
 * Run mode for tests, booted once per JVM on the first use: a temp home goes through setup
 * (Registration.initialConfig with admin {@value #ADMIN} / {@value #ADMIN_PASSWORD}, as the setup page
 * posts it), which writes workspace.cfg and starts run mode on embedded Derby. Every test class of
 * the JVM shares this server and its store, so tests should create their own users and items. From the
 * boot on, System.out goes to the server's debug log (as in the program), under the home's logs directory.
 */
public final class RunModeFixture {

    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "Secret123";

    private static File home;
    /**
     * Kept so that every later use rethrows the same error instead of booting again.
     */
    private static IllegalStateException failure;

    private RunModeFixture() {
    }

    /**
     * The home directory (workspace.cfg, logs; the store is its "store" subdirectory). Boots run mode;
     * a failed boot is not retried, every later use throws its error.
     */
    public static synchronized File home() {
        // The method is synchronized, so test classes on parallel threads still boot only once.
        if (home == null && failure == null) {
            try {
                boot();
            } catch (Throwable th) {
                // Throwable is caught so that errors, too, end up in failure instead of leaving
                // home null and retrying.
                failure = new IllegalStateException("Run mode did not start", th);
            }
        }
        if (failure != null) {
            throw failure;
        }
        return home;
    }

    /** The run-mode injector. Boots run mode. */
    public static Injector injector() {
        // Called for its effect: it boots, or it rethrows the boot failure.
        home();
        return ApplicationServiceProvider.getInstance(Injector.class);
    }

    /**
     * Runs a call through the client API (/server/data) as ClientAPIServlet does, in a new session of
     * userName (a local user that is not deleted) logged in to the client as BaseLoginStrategy logs a
     * user in once the password is checked. Returns the method's result ({} for a void method, null for
     * an asynchronous one) or throws the code's own exception (a LoginException when the login is refused).
     */
    public static JSONObject client(String userName, String method, JSONObject params) throws WorkspaceServerException {
        return client(userName, method, params, null);
    }

    /**
     * A client call with the uploaded files a multipart request hands on, by part name (see HashFileUpload).
     */
    public static JSONObject client(String userName, String method, JSONObject params, Map<String, HashFileItem> files)
            throws WorkspaceServerException {
        return call(ClientAPIServlet.class, userName, ApplicationType.CLIENT, method, params, files, false);
    }

    /** A client call over HTTPS: the request is secure. */
    public static JSONObject clientOverHttps(String userName, String method, JSONObject params) throws WorkspaceServerException {
        return call(ClientAPIServlet.class, userName, ApplicationType.CLIENT, method, params, null, true);
    }

    /**
     * Runs a call through the admin API (/admin/api/jsonrpc/) as AdminAPIServlet does, with userName
     * logged in to the administration; see client.
     */
    public static JSONObject admin(String userName, String method, JSONObject params) throws WorkspaceServerException {
        return call(AdminAPIServlet.class, userName, ApplicationType.ADMIN, method, params, null, false);
    }

    private static void boot() throws Exception {
        final File dir = Files.createTempDirectory("workspace-home").toFile();
        // Set before LifecycleManager.init so the program finds its home in the temp directory.
        System.setProperty("com.dorrinia.workspace.home", dir.getPath());
        // getRealPath resolves against src/main/webapp relative to the working directory, so tests
        // must run from the module directory.
        LifecycleManager.init(fake(ServletContext.class, Collections.<String, Object>singletonMap(
                "getRealPath", (Answer) args -> new File("src/main/webapp", (String) args[0]).getPath())));
        LifecycleManager.startup(); // no workspace.cfg yet: setup mode
        // Posts the admin and store path as the setup page does; once this returns, run mode is
        // on.
        call(SetupAPIServlet.class, null, null, "Registration.initialConfig", new JSONObject()
                .put("adminLoginName", ADMIN)
                .put("adminFullName", "Admin User")
                .put("adminEmail", "admin@example.com")
                .put("adminPassword", ADMIN_PASSWORD)
                .put("storePath", new File(dir, "store").getPath()), null, false);
        // Shuts the server down first, so the home is deleted with no store files open.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LifecycleManager.shutdown();
            FileUtils.deleteQuietly(dir);
        }));
        // Set last, so home stays null until setup has succeeded.
        home = dir;
    }

    /**
     * What HttpsRedirectFilter and the servlet do for one request: binds a fresh request to the
     * RequestContext, logs the user in and calls APIServlet.callMethod.
     */
    private static JSONObject call(Class<? extends APIServlet> servlet, String userName, ApplicationType app,
            String method, JSONObject params, Map<String, HashFileItem> files, boolean secure) throws WorkspaceServerException {
        // With no user, as in setup, the injector is fetched directly. injector() calls home(),
        // which would start boot again while boot is running.
        Injector injector = userName == null ? ApplicationServiceProvider.getInstance(Injector.class) : injector();
        RequestContext context = injector.getInstance(RequestContext.class);
        HttpServletRequest request = fakeRequest(secure);
        HttpServletResponse response = fake(HttpServletResponse.class, Collections.<String, Object>emptyMap());
        // The fake request is bound before login, since login sets up the session on it.
        context.setRequestResponse(request, response);
        try {
            if (userName != null) {
                login(injector, userName, app);
            }
            return (JSONObject) injector.getInstance(servlet).callMethod(new APIChannel(request, response),
                    new APICallParams(method, params, files));
        } finally {
            // Unbinds in finally, so the next call starts with no request and no user.
            context.reset();
        }
    }

    /**
     * BaseLoginStrategy's login without the password check: the user found as LocalAuthModule finds
     * it (not deleted), the restrictions checked, the session set up by onSuccessAuthentication.
     */
    private static void login(final Injector injector, final String userName, final ApplicationType app)
            throws WorkspaceServerException {
        final Exception[] error = new Exception[1];
        new TransactionUnit() {
            @Override
            protected void process(Session session) throws Exception {
                // Deleted users are left out, as LocalAuthModule leaves them out.
                session.enableFilter("notDeletedObjects");
                // A null domainName picks the local user over a directory user with the same name;
                // uniqueResult throws if more than one matches.
                User user = (User) session.createCriteria(User.class)
                        .add(Restrictions.eq("userName", userName))
                        .add(Restrictions.isNull("domainName"))
                        .uniqueResult();
                if (user == null) {
                    throw new LoginException(String.format("No user %s", userName));
                }
                // Throws when the user may not use this application; onError carries that
                // exception out.
                injector.getInstance(Authorizer.class).checkRestrictions(user, app);
                injector.getInstance(LoginStrategy.class).onSuccessAuthentication(
                        new Identity(user, injector.getInstance(TenantStorage.class).getCurrent()), app, false);
            }

            @Override
            protected void onError(Exception ex) {
                // TransactionUnit reports errors here instead of throwing them, so the error is
                // kept and thrown after start.
                error[0] = ex;
            }
        }.start();
        // The code's own exceptions, LoginException included, pass through unchanged; anything
        // else is wrapped.
        if (error[0] instanceof WorkspaceServerException) {
            throw (WorkspaceServerException) error[0];
        } else if (error[0] != null) {
            throw new IllegalStateException("Login failed", error[0]);
        }
    }

    /** A request from 127.0.0.1 whose session is made on demand and which sends the session's CSRF token. */
    private static HttpServletRequest fakeRequest(boolean secure) {
        // One-element array so the lambdas can replace the session; it stays null until a session
        // is requested.
        final HttpSession[] session = new HttpSession[1];
        Map<String, Object> answers = new HashMap<>();
        answers.put("getSession", (Answer) args -> {
            // getSession() has no arguments, and getSession(true) both create a session;
            // getSession(false) only returns an existing one.
            if (session[0] == null && (args == null || (Boolean) args[0])) {
                session[0] = fake(HttpSession.class, Collections.<String, Object>singletonMap("invalidate",
                        (Answer) a -> session[0] = null));
            }
            return session[0];
        });
        // Sends the CSRF token the session holds, as the client does after login; before a session
        // exists it sends none.
        answers.put("getHeader", (Answer) args -> "X-Token".equals(args[0]) && session[0] != null
                ? session[0].getAttribute("csrfToken") : null);
        answers.put("getRemoteAddr", "127.0.0.1");
        // Only isSecure differs between HTTP and HTTPS calls; the request URL stays http.
        answers.put("isSecure", secure);
        answers.put("getRequestURI", "/");
        answers.put("getRequestURL", new StringBuffer("http://localhost/"));
        return fake(HttpServletRequest.class, answers);
    }

    /**
     * A map value of this type is computed on each call instead of being returned as it is.
     */
    private interface Answer {
        Object answer(Object[] args) throws Exception;
    }

    /**
     * A servlet object that keeps attributes and answers by method name (a value or an Answer); any
     * other call gets null, false or 0.
     */
    private static <T> T fake(final Class<T> type, final Map<String, Object> answers) {
        final Map<String, Object> attributes = new HashMap<>();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getAttribute":
                    return attributes.get(args[0]);
                case "setAttribute":
                    attributes.put((String) args[0], args[1]);
                    return null;
                case "removeAttribute":
                    attributes.remove(args[0]);
                    return null;
                case "equals":
                    // Equality and hash go by identity, so the proxies work as map keys.
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    Object answer = answers.get(m.getName());
                    if (answer instanceof Answer) {
                        // The Answer gets the call's arguments, and its result is treated like a
                        // fixed value.
                        answer = ((Answer) answer).answer(args);
                    }
                    Class<?> r = m.getReturnType();
                    // A proxy cannot return null for a primitive type without throwing
                    // NullPointerException, so a zero value is used instead.
                    if (answer != null || !r.isPrimitive() || r == void.class) {
                        return answer;
                    }
                    // Integer 0 covers int returns; boolean and long get their own zero values.
                    return r == boolean.class ? (Object) false : r == long.class ? (Object) 0L : (Object) 0;
            }
        }));
    }
}
