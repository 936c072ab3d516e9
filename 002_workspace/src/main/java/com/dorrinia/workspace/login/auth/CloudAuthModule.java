/*
 * Local authentication for a cloud setup: while the database version is wrong the login is refused
 * with a LoginException, and a given domain becomes part of the user name instead of selecting a
 * directory user.
 */
package com.dorrinia.workspace.login.auth;

import com.dorrinia.workspace.User;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.credentials.impl.UserCredentials;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class CloudAuthModule extends LocalAuthModule {

    @Override
    protected boolean preAuthCheck(UserCredentials credentials) throws LoginException {
        // Overrides the local check without calling it, so credentials that carry a domain are
        // accepted here.
        if (!database.isCorrectVersion()) {
            throw new LoginException(String.format("User %s could not be authenticated, because of DB version mismatch.", credentials.getUserName()));
        }
        return true;
    }

    @Override
    protected User fetchUser(String userName, String domain) {
        Session session = database.getSession();
        // For user alice and domain corp the searched name is alice@corp, and the matching row
        // must still have a null domainName.
        StringBuilder principalName = new StringBuilder(128).append(userName);
        if (domain != null) {
            principalName.append('@').append(domain);
        }
        
        try {
            return (User) session.createCriteria(User.class)
                    .add(Restrictions.eq("userName", principalName.toString()))
                    .add(Restrictions.isNull("domainName"))
                    .uniqueResult();
        } catch(HibernateException ex) {
            return null;
        }
    }

}
