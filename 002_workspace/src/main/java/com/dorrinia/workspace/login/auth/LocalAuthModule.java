/*
 * Authenticates users stored only in the local database, those with no domain name, by checking
 * the given password against the stored one.
 */
package com.dorrinia.workspace.login.auth;

import com.dorrinia.workspace.PasswordChecker;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.credentials.impl.UserCredentials;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class LocalAuthModule extends AbstractCredentialsAuthModule {

    @Override
    protected boolean preAuthCheck(UserCredentials credentials) throws LoginException {
        // Credentials that name a domain are declined with false, so authenticate returns null
        // without a lookup.
        if (credentials.getDomain() != null){
            return false;
        }
        return true;
    }

    /**
     * The domain argument is unused here, while subclasses may override the lookup. A
     * HibernateException, such as more than one row for uniqueResult, is treated as an unknown
     * user.
     */
    protected User fetchUser(String userName, String domain) {
        Session session = database.getSession();
        try {
            return (User) session.createCriteria(User.class)
                    .add(Restrictions.eq("userName", userName))
                    .add(Restrictions.isNull("domainName"))
                    .uniqueResult();
        } catch(HibernateException ex) {
            return null;
        }
    }

    @Override
    public User authenticateUser(final String userName, final String domain, final String pass) throws LoginException {
        User user = fetchUser(userName, domain);
        // An unknown user yields null, while a disabled user or a wrong password throws
        // LoginException.
        if (user == null) {
            return null;
        } else if (!user.isEnabled()) {
            throw new LoginException(String.format("User %s with id=%d is disabled, so he cannot be logged in.", user.getUserName(), user.getId()));
        }
        PasswordChecker checker = new PasswordChecker(user.getPassword());
        if (!checker.checkPassword(pass)) {
            throw new LoginException(String.format("Invalid password for user %s", userName));
        }
        return user;
    }
}
