package com.dorrinia.workspace.login.auth;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.credentials.Credentials;
import com.dorrinia.workspace.login.credentials.impl.UserCredentials;
import com.dorrinia.workspace.login.identity.Identity;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import javax.inject.Inject;

/**
 * Common ancestor for local and directory authentication modules.
 */
public abstract class AbstractCredentialsAuthModule extends AuthModule<UserCredentials> {

    /**
     * Key under which a module's UserCredentials are kept in the login shared state;
     * NoLoginModuleException reads it to build its message.
     */
    public static final String USER_CREDENTIALS = "ACAM_userCredentials";

    protected Database database;
    protected TenantStorage storage;

    @Inject
    public void setDatabase(Database database) {
        this.database = database;
    }

    @Inject
    public void setStorage(TenantStorage storage) {
        this.storage = storage;
    }

    @Override
    public Class<? extends Credentials> getCredentialType() {
        return UserCredentials.class;
    }

    @Override
    public Identity authenticate(UserCredentials credentials) throws LoginException {
        // A false pre-check ends authentication with null rather than an exception, so another
        // module can still be tried.
        if (! preAuthCheck(credentials)) {
            return null;
        }
        User user = authenticateUser(credentials.getUserName(), credentials.getDomain(), credentials.getPassword());
        // The identity is bound to the tenant current at authentication time; a null user also
        // yields null.
        return user != null ? new Identity(user, storage.getCurrent()) : null;
    }

    /**
     * Perform a check specific for some local authentication module.
     * @param credentials credentials to be checked against specific condition.
     * @return true if specific conditions for authorization are met or 
     *          false otherwise. If we return false, we don't
     *          even attempt to authorize equipped credentials.
     */
    protected boolean preAuthCheck(UserCredentials credentials) throws LoginException {
        // Default accepts every credential; subclasses narrow which credentials they handle.
        return true;
    }
    
    /**
     * Checks whether the given user credentials are correct. If they are not, 
     * returns {@code null}. If the user is disabled, then
     * {@link LoginException} is thrown.
     *
     * @param userName not {@code null} user name.
     * @param domain required directory for authentication or {@code null} 
     *          for local-only authentication.
     * @param pass password to be checked.
     * @return returns the instance of the user when the authentication
     *          succeeds, or {@code null}.
     */
    public abstract User authenticateUser(final String userName, final String domain, final String pass) throws LoginException;

}
