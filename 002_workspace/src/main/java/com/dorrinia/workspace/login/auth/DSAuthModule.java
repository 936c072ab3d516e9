/*
 * Authenticates a user against the directory service, but only when a matching imported user
 * already exists locally with a domain set. The local row is found by user name, must be enabled
 * and must carry a directory UUID. The directory then checks the password. On success, a callback
 * registered on the current transaction reloads the user by id and copies the directory data onto
 * it. The local user is returned, or null to decline.
 */
package com.dorrinia.workspace.login.auth;

import com.google.inject.Inject;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.directory.DirectoryService;
import com.dorrinia.workspace.directory.DirectoryServiceException;
import com.dorrinia.workspace.directory.DirectoryServiceManager;
import com.dorrinia.workspace.directory.DirectoryUser;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.AfterCompletionSync;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Authenticates users having an imported instance in the local database
 * against the configured directory service.
 */
public class DSAuthModule extends AbstractCredentialsAuthModule {

    /** 
     * Manager providing the configured directory service.
     */
    DirectoryServiceManager ds;

    @Inject
    public DSAuthModule(DirectoryServiceManager ds) {
        this.ds = ds;
    }

    @Override
    public User authenticateUser(final String userName, String domain, final String pass) throws LoginException {
        // With no configured directory service, this module declines instead of failing.
        DirectoryService dc = ds.get();
        if (dc == null) {
            return null;
        }
        User user = null;
        Session session = database.getSession();
        try {
            // Only the user name is matched, not the given domain. A HibernateException, including
            // more than one match from uniqueResult, becomes a LoginException.
            user = (User) session.createCriteria(User.class)
                    .add(Restrictions.eq("userName", userName))
                    .add(Restrictions.isNotNull("domainName"))
                    .uniqueResult();
        } catch(HibernateException ex) {
            throw new LoginException("Imported instance of user was not found in local database", ex);
        }

        if (user == null) {
            // this works only if user already has imported instance, otherwise
            // login fails
            return null;
        } else if (!user.isEnabled()) {
            throw new LoginException(String.format("User %s with id=%d is disabled, so he cannot be logged in.", user.getUserName(), user.getId()));
        }
        // If the credentials carry no domain, the domain stored on the imported user is sent to
        // the directory.
        if (domain == null) {
            domain = user.getDomainName();
        }
        // Copied into a final local so that the anonymous callback can use it to load a fresh
        // instance in its own session.
        final long userId = user.getId();
        if (user.getDirectoryUuid() != null) {
            try {
                final DirectoryUser directoryUser = dc.authenticateUser(userName, domain, pass);
                if (directoryUser != null) {
                    new AfterCompletionSync() {
                        // This field shadows the outer user, so inside process and onError user
                        // means the reloaded instance. In onError it is still null if the load
                        // never completed.
                        private User user = null;
                        
                        @Override
                        protected void process(Session session) {
                            user = (User)session.get(User.class, userId);
                            if (user != null) {
                                user.updateFromDirectory(directoryUser);
                            }
                        }

                        @Override
                        protected void onError(Exception ex) {
                            LogService.mainLogger().warn(String.format("Couldn't synchronize user %s with directory user %s.", 
                                    user == null ? null : user.toJSON(), 
                                    directoryUser.toJSON()), ex);
                        }
                    }.registerOnCurrentTransaction();
                }
                // The local user is returned only when the directory returned a user; otherwise
                // the login is declined.
                return directoryUser != null ? user : null;
            } catch (DirectoryServiceException ex) {
                throw new LoginException(String.format("Login through directory service failed for user %s@%s.", userName, domain), ex);
            }
        } else {
            // A local directory user without a UUID cannot be checked, so the login is declined
            // after a warning.
            LogService.mainLogger().warn(String.format("Failed to authentificate User %s (id=%d) from directory. His directory UUID is null.", user.getUserName(), user.getId()));
            return null;
        }
    }

}
