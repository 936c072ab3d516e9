/*
 * Tests ExternalAuthModule with a hand-built Database, RequestContext and TenantStorage, with the
 * Hibernate Session and Criteria as dynamic proxies. Every session call returns the same criteria.
 * The criteria keeps the restriction string from its last add call and, on any other call, returns
 * the sharing only when that string reads shareKey=<stored key>. This lets key matching and
 * password checks be tested without a database.
 */
package com.dorrinia.workspace.login.auth;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ExternalSharing;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.Role;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.PasswordRequiredException;
import com.dorrinia.workspace.login.WrongPasswordException;
import com.dorrinia.workspace.login.credentials.impl.ExternalSharingCredentials;
import com.dorrinia.workspace.login.identity.ExternalIdentity;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.junit.Before;
import org.junit.Test;

public class ExternalAuthModuleTest {

    private final ExternalAuthModule module = new ExternalAuthModule();
    /**
     * The same user both owns the sharing and is the current user, so the identity's user can be
     * checked by reference.
     */
    private final User user = new User();
    private ExternalSharing sharing;

    /**
     * The module's query: a criteria on ExternalSharing with shareKey equal to the given key.
     */
    @Before
    public void setUp() {
        Item page = new Item();
        page.setId(42);
        // The share key is stored in lower case.
        sharing = new ExternalSharing(page, "0123abcd", Role.READER, user);
        sharing.setPasswordScrambled("secret");

        final Criteria criteria = (Criteria) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Criteria.class}, new InvocationHandler() {
            private String restriction;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("add")) {
                    // Relies on the toString of a Hibernate equality restriction,
                    // "property=value".
                    restriction = args[0].toString();
                    // Returning the proxy lets chained add calls work.
                    return proxy;
                }
                return restriction.equals("shareKey=" + sharing.getShareKey()) ? sharing : null;
            }
        });
        final Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Session.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Any session method, for example the one creating the criteria, yields the same
                // criteria proxy.
                return criteria;
            }
        });
        // Only getSession is overridden; the constructor arguments are not used by this test.
        module.setDatabase(new Database(null, null) {
            @Override
            public Session getSession() {
                return session;
            }
        });
        module.setContext(new RequestContext(null, null) {
            @Override
            public User getCurrentUser() {
                return user;
            }
        });
        module.setStorage(new TenantStorage());
    }

    @Test
    public void keyAndPasswordOfTheSharingAreAccepted() throws Exception {
        // The key is given in upper case. The criteria only matches the lower-case stored key, so
        // this passes only if the module lower-cases the key before the query.
        ExternalIdentity identity = (ExternalIdentity) module.authenticate(new ExternalSharingCredentials("0123ABCD", "secret"));
        assertSame(sharing, identity.getSharing());
        assertSame(user, identity.getUser());
    }

    @Test
    public void wrongOrMissingPasswordAndUnknownKeyAreRefused() throws Exception {
        assertRefused(new ExternalSharingCredentials("0123abcd", "guess"), WrongPasswordException.class);
        assertRefused(new ExternalSharingCredentials("0123abcd", null), PasswordRequiredException.class);
        // An unknown key gets a plain LoginException. Because the check compares exact classes, a
        // subclass here would fail the test.
        assertRefused(new ExternalSharingCredentials("ffff", "secret"), LoginException.class);
    }

    private void assertRefused(ExternalSharingCredentials credentials, Class<? extends LoginException> refusal) {
        try {
            module.authenticate(credentials);
            // fail throws an AssertionError, which is not a LoginException, so an accepted login
            // escapes the catch.
            fail("accepted " + credentials.getKey());
        } catch (LoginException ex) {
            // Compares exact classes, so catching a LoginException subclass where the base class
            // is expected still fails the test.
            assertSame(refusal, ex.getClass());
        }
    }
}
