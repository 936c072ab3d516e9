package com.dorrinia.workspace.api;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ItemAuthorizer;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.events.EventBus;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.LoginStrategy;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.login.identity.Identity;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.version.ProductVersionInfo;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Base class for API calls handlers.
 * Methods that are part of APIs should be annotated with @APICall
 *
 */
public class APIHandler {

    protected APIChannel apiChannel;
    protected LoginStrategy loginStrategy;
    protected Database database;
    protected Configuration configuration;
    protected EventBus eventBus;
    protected Authorizer authorizer;
    protected RequestContext context;
    protected ProductVersionInfo productVersionInfo;
    protected ItemAuthorizer itemAuthorizer;
    protected APICallRegistry.MethodRecord currentApiMethodRecord;
    protected APIScope currentApiScope;

    // reference to actual user - if exists
    private User currentUser = null;

    public APIHandler() {
        // The checks run only with assertions enabled. A singleton would share apiChannel and the
        // cached user across concurrent requests.
        assert (this.getClass().getAnnotation(Singleton.class) == null); // must not be singleton
        assert (this.getClass().getAnnotation(com.google.inject.Singleton.class) == null); // must not be singleton
    }

    @Inject
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Inject
    public void setLoginStrategy(LoginStrategy loginStrategy) {
        this.loginStrategy = loginStrategy;
    }

    @Inject
    public APIHandler setDatabase(Database database) {
        this.database = database;
        return this;
    }

    @Inject
    public APIHandler setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    @Inject
    public APIHandler setAuthorizer(Authorizer authorizer) {
        this.authorizer = authorizer;
        return this;
    }

    @Inject
    public void setContext(RequestContext context) {
        this.context = context;
    }

    @Inject
    public APIHandler setProductVersionInfo(ProductVersionInfo productVersionInfo) {
        this.productVersionInfo = productVersionInfo;
        return this;
    }

    @Inject
    public void setItemAuthorizer(ItemAuthorizer itemAuthorizer) {
        this.itemAuthorizer = itemAuthorizer;
    }

    /**
     * Get member variable apiChannel. Useful if APIHandler methods
     * are methods of other classes
     *
     * @return the API channel of this handler
     */
    public APIChannel getApiChannel() {
        return apiChannel;
    }

    public void setApiChannel(APIChannel apiChannel) {
        this.apiChannel = apiChannel;
    }

    public void setCurrentApiMethod(APICallRegistry.MethodRecord currentApiMethod) {
        this.currentApiMethodRecord = currentApiMethod;
    }

    public APICallRegistry.MethodRecord getCurrentApiMethod() {
        return currentApiMethodRecord;
    }

    public void setCurrentApiScope(APIScope currentApiScope) {
       this.currentApiScope = currentApiScope;
    }

    /**
     * Returns the current HTTP session
     * @return null if it does not exist
     */
    protected HttpSession getHttpSession() {
        return apiChannel.getSession();
    }

    /**
     * Get current user if exists
     * @return null if the session is anonymous
     */
    public User getCurrentUser() {
        // A null result is not cached, so an anonymous request queries the context again on every
        // call.
        if (currentUser == null) {
            currentUser = context.getCurrentUser();
        }
        return currentUser;
    }

    /**
     * This method will log into current session with provided
     * username and password.
     *
     * @param loginName login name of the user
     * @param password password of the user
     * @param application appl for which user is logged in
     * @param remember should user stayed logged in
     * @return identity which was used to log in
     */
    public Identity authenticateUser(final String loginName, final String password, ApplicationType application, final boolean remember) throws LoginException {
        return this.loginStrategy.login(loginName, password, application, remember);
    }

    /**
     * Logs out the current user from the given application
     *
     * @return final location to which current application will be redirected
     */
    public String logoutUserFrom(ApplicationType type) {
        return this.loginStrategy.logout(type);
    }

    /**
     * Checks whether the current user has valid authorization
     *
     * @param required application type the authorization is required for
     * @return true if the authorization is valid
     */
    public boolean hasValidAuthorization(ApplicationType required) {
        return authorizer.hasValidAuthorization(required);
    }

    /**
     * Finish async job with no parameters
     */
    public void asyncReturn() {
        asyncReturn(new JSONObject());
    }

    /**
     * Finish async job with parameters as a result of async job
     *
     * @param jo JSONObject result of async job
     */
    public void asyncReturn(JSONObject jo) {
        // Whether sending succeeds or fails, finishAsync always runs, so the async request never
        // stays open.
        try {
            apiChannel.sendResult(jo);
        } catch (Exception ex) {
                LogService.mainLogger().error("Could not send result", ex);
        } finally {
            apiChannel.finishAsync();
        }
    }

    /**
     * Takes care of sending error message when asynchronously running method fails
     *
     * @param ex error to send
     */
    public void sendAsyncError(WorkspaceServerException ex) {
        String apiMethodName;
        // The method record may be missing if the failure happened before dispatch set it.
        if (currentApiMethodRecord == null) {
            apiMethodName = "Unknown method";
        } else {
            APICall annotation = currentApiMethodRecord.getAnnotation();
            apiMethodName = annotation.method();
        }
        try {
            apiChannel.sendError(ex);
            // The warning is logged only after the error was sent; if sending throws, only the
            // send failure is logged.
            LogService.mainLogger().warn(String.format("Error while executing method %s", apiMethodName), ex);
        } catch (Exception e) {
            LogService.mainLogger().error("Could not send error message", e);
        } finally {
            apiChannel.finishAsync();
        }
    }
}
