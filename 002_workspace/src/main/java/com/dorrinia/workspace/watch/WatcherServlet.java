/*
 * Serves the watcher API through AsyncServlet with WatcherAPIScope, and turns every call away when
 * the watcher is disabled in the configuration. The on/off state is read from the
 * "Watcher"/"enabled" property once, after construction, and is checked before each call is passed
 * on.
 */
package com.dorrinia.workspace.watch;

import com.google.inject.Singleton;
import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.UnauthorizedException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 *
 * Dorrinia Workspace Watcher API. Allows for asynchronous clients to access difference between server and client
 * states efficiently.
 */
@Singleton
public class WatcherServlet extends AsyncServlet {
    private boolean enabled;
    private Configuration configuration;
    /**
     * Read by WatcherAPIScope.includeAPIHandlers to decide which handler classes the scope serves.
     */
    public static Class<APIHandler>[] HANDLERS =
            new Class[] { WatcherHandler.class };

    @Inject
    public WatcherServlet(final Configuration configuration, final WatcherAPIScope watcherAPIScope) {
        super(watcherAPIScope);
        this.configuration = configuration;
    }

    @PostConstruct
    public void post() {
        // Runs once after injection; enabled stays false until then, and later configuration
        // changes are not picked up.
        enabled = isWatcherEnabled();
    }

    private boolean isWatcherEnabled() {
        final String watcherEnabled = configuration.getProperty("Watcher", "enabled");
        // An absent property means enabled. Otherwise only "true" in any case enables it; for
        // example, "yes" disables the watcher.
        if (watcherEnabled == null) {
            return true;
        } else return Boolean.parseBoolean(watcherEnabled);
    }

    @Override
    public Object callMethod(APIChannel apiChannel, APICallParams params) throws WorkspaceServerException, UnauthorizedException {
        // When disabled, calls fail with ACCESS_DENIED before any handler runs.
        if (!enabled) {
            throw new CommonActionException(ErrorCode.ACCESS_DENIED, "Server watcher is down.");
        } else return super.callMethod(apiChannel, params);
    }
}
