/*
 * Runs the external sharing jobs through the running server as the admin: sharing and unsharing a
 * page, the checks on what may be shared, the admin's removal of a share, and mailing a share
 * link. Each test creates its own space and page through page(), then finds a share key in the
 * admin's share list by searching the list's JSON text. The mail test points SMTP at a local sink
 * and builds the link under a fake request. It sends inside a Hibernate transaction.
 */
package com.dorrinia.workspace.sharing;

import static com.dorrinia.workspace.RunModeFixture.ADMIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.RunModeFixture;
import com.dorrinia.workspace.SmtpSink;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.mail.SendLinkEmailBuilder;
import com.dorrinia.workspace.utils.TransactionUnit;
import com.google.inject.Injector;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Publishing pages by link, mailing the link, and the admin's review of shares.
 */
public class SharingJobsTest {

    @Test
    public void pageIsPublishedAndUnpublished() throws Exception {
        long page = page("Published");
        String key = client("Items.share", "{id: " + page + ", role: 'Contributor'}").getString("key");
        // The key is 40 lower-case hex digits and is used below as a plain substring of the share
        // list.
        assertTrue(key, key.matches("[0-9a-f]{40}"));
        // shares() is the whole list as JSON text, so contains() looks for the key anywhere in it.
        assertTrue(shares().contains(key));

        client("Items.unshare", "{id: " + page + "}");
        assertFalse(shares().contains(key));
    }

    @Test
    public void onlyPagesAreSharedAndOnlyForReadersOrContributors() throws Exception {
        long page = page("Refused");
        // Editor is outside the roles allowed for a share and must be refused as invalid
        // parameters.
        assertRefused("Items.share", "{id: " + page + ", role: 'Editor'}");
        // The parent of the page is its space, which is not a page and so must be refused.
        assertRefused("Items.share", "{id: " + parent(page) + "}");
    }

    @Test
    public void adminRevokesAShare() throws Exception {
        long page = page("Revoked");
        String key = client("Items.share", "{id: " + page + "}").getString("key");

        // The removal takes a list of item ids; this passes the shared page's id.
        RunModeFixture.admin(ADMIN, "ExternalSharing.remove", new JSONObject().put("list", new JSONArray().put(page)));
        assertFalse(shares().contains(key));
    }

    @Test
    public void linkIsMailedWithItsTemplate() throws Exception {
        // Declared final because the anonymous TransactionUnit below reads these values.
        final long page = page("Mailed");
        final String key = client("Items.share", "{id: " + page + "}").getString("key");
        // The sink is closed when the block ends, after its captured mail has been read.
        try (SmtpSink sink = new SmtpSink()) {
            // Points the server's SMTP settings at the sink's port on the loopback address.
            RunModeFixture.admin(ADMIN, "Settings.set", new JSONObject(
                    "{settings: {SmtpServer: '127.0.0.1', SmtpPort: " + sink.getPort() + "}}"));
            final Injector injector = RunModeFixture.injector();
            final RequestContext context = injector.getInstance(RequestContext.class);
            // The context gets the fake request, whose URL and host the link in the mail is
            // expected to carry.
            context.setRequestResponse(request(), null);
            try {
                // start() runs process in a session and returns a result that must be true; the
                // entities are loaded in the same session the builder uses.
                assertTrue(new TransactionUnit() {
                    @Override
                    protected void process(Session session) throws Exception {
                        // The sender is looked up by the admin's user name; uniqueResult expects
                        // at most one match.
                        User sender = (User) session.createQuery("from User where userName = :n").setParameter("n", ADMIN).uniqueResult();
                        injector.getInstance(SendLinkEmailBuilder.class)
                            .createMailBuilder("guest@example.com", "See this", (Item) session.get(Item.class, page), sender)
                            .send();
                    }
                }.start());
            } finally {
                // Reset in finally so the fake request does not stay in the context after the
                // test, even if sending fails.
                context.reset();
            }

            String mail = sink.next();
            // The mail text is the failure message. The checks cover the envelope recipient, the
            // message text, the share link built on localhost with the key, and the inline logo
            // part.
            assertTrue(mail, mail != null && mail.contains("RCPT:<guest@example.com>") && mail.contains("See this")
                    && mail.contains("http://localhost/share/" + key) && mail.contains("Content-ID: <logoWorkspace.png>"));
        }
    }

    /**
     * A proxy that answers only these three methods and gives null for every other; a call to any
     * other method with a primitive return type would fail on unboxing null.
     */
    private static HttpServletRequest request() {
        return (HttpServletRequest) Proxy.newProxyInstance(SharingJobsTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRequestURL":
                            return new StringBuffer("http://localhost/server/data");
                        case "getServerName":
                            return "localhost";
                        case "getServerPort":
                            // Boxed to Integer by the lambda and unboxed again for the int return
                            // type.
                            return 80;
                        default:
                            return null;
                    }
                });
    }

    private static String shares() throws Exception {
        return RunModeFixture.admin(ADMIN, "ExternalSharing.get", new JSONObject()).toString();
    }

    private static long page(String name) throws Exception {
        // Creates a space named after the page and the page inside it, and returns the page id.
        long space = client("Items.create", "{type: 'Space', name: '" + name + " space'}").getJSONObject("item").getLong("id");
        return client("Items.create", "{type: 'Page', name: '" + name + "', pid: " + space + "}").getJSONObject("item").getLong("id");
    }

    private static long parent(long item) throws Exception {
        // Takes the second entry of the chain returned for the item; for a page created by page(),
        // that is its space.
        return client("Items.getChain", "{id: " + item + "}").getJSONArray("chain").getJSONObject(1).getLong("id");
    }

    private static JSONObject client(String method, String params) throws Exception {
        return RunModeFixture.client(ADMIN, method, new JSONObject(params));
    }

    /**
     * Passes only when the call fails with INVALID_PARAMETERS; success fails with the method name,
     * and any other error code fails the assertion.
     */
    private static void assertRefused(String method, String params) throws Exception {
        try {
            client(method, params);
            fail(method + " passed");
        } catch (WorkspaceServerException ex) {
            assertEquals(ErrorCode.INVALID_PARAMETERS, ex.getErrorCode());
        }
    }
}
