/*
 * Authenticates access through an external sharing key. The key is lowercased and looked up as a
 * shareKey, and any password stored on the sharing is checked. The result is an ExternalIdentity
 * for the sharing, the requesting user and the current tenant.
 */
package com.dorrinia.workspace.login.auth;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ExternalSharing;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.PasswordRequiredException;
import com.dorrinia.workspace.login.WrongPasswordException;
import com.dorrinia.workspace.login.credentials.Credentials;
import com.dorrinia.workspace.login.credentials.impl.ExternalSharingCredentials;
import com.dorrinia.workspace.login.identity.ExternalIdentity;
import com.dorrinia.workspace.login.identity.Identity;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import javax.inject.Inject;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class ExternalAuthModule extends AuthModule<ExternalSharingCredentials> {

    protected Database database;
    protected RequestContext context;
    protected TenantStorage storage;

    @Inject
    public void setDatabase(Database database) {
        this.database = database;
    }
    
    @Inject
    public void setContext(RequestContext context) {
        this.context = context;
    }

    @Inject
    public void setStorage(TenantStorage storage) {
        this.storage = storage;
    }

    @Override
    public Class<? extends Credentials> getCredentialType() {
        return ExternalSharingCredentials.class;
    }

    @Override
    public Identity authenticate(ExternalSharingCredentials credentials) throws LoginException {
        // A key typed in any case is compared in lowercase; a null key throws NullPointerException
        // here.
        String key = credentials.getKey().toLowerCase();
        Session session = database.getSession();
        Criteria criteria = session.createCriteria(ExternalSharing.class);
        criteria.add(Restrictions.eq("shareKey", key));
        ExternalSharing externalSharing = (ExternalSharing) criteria.uniqueResult();
        String passwordUnscrambled = externalSharing != null ? externalSharing.getPasswordUnscrambled() : null;
        
        // A sharing without a password skips the check. An unknown key also gives null here, so it
        // falls through to the not-found error below and not to a password error.
        if (passwordUnscrambled != null) {
            // A missing password raises PasswordRequiredException, a different type from the
            // WrongPasswordException raised for a mismatch.
            if (credentials.getPassword() == null) {
                throw new PasswordRequiredException();
            } else if (!passwordUnscrambled.equals(credentials.getPassword())) {
                throw new WrongPasswordException();
            }
        }
        if (externalSharing != null) {
            User user = context.getCurrentUser();
            // Requests with no current user are given the shared external guest user.
            user = user == null ? User.getExternalGuestUser() : user;
            return new ExternalIdentity(externalSharing, user, storage.getCurrent());
        } else {
            throw new LoginException(String.format("Not key '%s' found", key));
        }
    }
}
