/*
 * Runs the authentication modules that Configuration supplies for the credentials, in iterator
 * order, and returns the first identity collected. Each module's control flag decides whether its
 * failure aborts the login and whether its success ends the loop early. The iterator's shared
 * state map is passed on every exit, and it ends up inside NoLoginModuleException when no module
 * produced an identity.
 */
package com.dorrinia.workspace.login;

import com.dorrinia.workspace.login.auth.AuthModule;
import com.dorrinia.workspace.login.auth.NoLoginModuleException;
import com.dorrinia.workspace.login.credentials.Credentials;
import com.dorrinia.workspace.login.identity.Identity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Uses {@link com.dorrinia.workspace.login.auth.AuthModule AuthModule}s for a
 * particular {@link com.dorrinia.workspace.login.credentials.Credentials
 * Credentials} and created {@link com.dorrinia.workspace.login.identity.Identity
 * Identity}.
 */
@Singleton
public class Authenticator {

    private final Configuration configuration;

    @Inject
    public Authenticator(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return {@link com.dorrinia.workspace.login.identity.Identity Identity} -
     * result of a succesfull authentication.
     * @throws LoginException if the authentication failed.
     */
    public Identity authenticate(Credentials credentials) throws LoginException {
        ModuleIterator modules = configuration.getModulesForAuth(credentials);
        List<Identity> artifacts = new ArrayList<Identity>();

        while (modules.hasNext()) {
            AuthModule module = modules.next();
            LoginException le = null;
            Identity identity = null;
            try {
                identity = module.authenticate(credentials);
                // A module that returns null declines the credentials; continue skips the flag
                // switch, so declining is never treated as failure, even for REQUIRED.
                if (identity == null) {
                    continue;
                }
                artifacts.add(identity);
            } catch (LoginException ex) {
                // The exception is held rather than thrown so the flag can decide; OPTIONAL has no
                // case, so its failures are ignored and the loop continues.
                le = ex;
            }
            switch (module.getFlag()) {
                case REQUIRED:
                    // A REQUIRED failure aborts at once; a REQUIRED success only adds its identity
                    // and keeps iterating.
                    if (le != null) {
                        throw le;
                    }
                    break;
                case SUFFICIENT:
                    if (le != null) {
                        throw le;
                    }
                    // A SUFFICIENT success returns immediately with the identities gathered so
                    // far, which may include one from an earlier module.
                    if (identity != null) {
                        return postprocess(artifacts, modules.getSharedState());
                    }
                    break;
            }
        }

        // Reached when the iterator runs out, with no module having ended the loop early.
        return postprocess(artifacts, modules.getSharedState());
    }

    /**
     * Post-authentication method for determining the result.
     *
     * @throws LoginException if no identity has been obtained.
     */
    private Identity postprocess(List<Identity> artifacts, Map sharedState) throws LoginException {
        if (artifacts.isEmpty()) {
            throw new NoLoginModuleException(sharedState);
        }
        // The first identity added wins, not the one from the module that ended the loop.
        return artifacts.get(0);
    }
}
