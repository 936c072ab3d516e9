/*
 * Runs against the shared run-mode server with SMTP pointed at a local SmtpSink. A story posted on
 * a page must be mailed to a user who made the page's space a favourite. An upload check under a
 * huge soft limit must mail the store's notification address. A client call after setting the
 * login-tracking URL must post the user name and application type to a local HTTP server.
 */
package com.dorrinia.workspace;

import static com.dorrinia.workspace.RunModeFixture.ADMIN;
import static org.junit.Assert.assertTrue;

import com.dorrinia.workspace.filestore.FileStoreFreeSpaceWatchDog;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mails on new posts and on store free space, and the login-tracking webhook.
 */
public class NotificationJobsTest {

    /**
     * One sink serves every test of the class. Each assertion also accepts a null from next, so a
     * mail that never arrives fails the assertion instead of throwing.
     */
    private static SmtpSink sink;

    @BeforeClass
    public static void pointSmtpAtTheSink() throws Exception {
        sink = new SmtpSink();
        // The port is the one the sink listens on, so mails sent by the server end up there.
        admin("Settings.set", "{settings: {SmtpServer: '127.0.0.1', SmtpPort: " + sink.getPort() + "}}");
    }

    @AfterClass
    public static void closeSink() throws Exception {
        sink.close();
    }

    @Test
    public void postIsMailedToWhoFavouritesItsSpace() throws Exception {
        // The reader's e-mail address is what the RCPT line of the mail is checked against.
        admin("Users.create", "{userProperties: {userName: 'nj-reader', fullName: 'Reader', password: 'Readpass1', emailAddress: 'reader@example.com', enabled: true}}");
        long space = client(ADMIN, "Items.create", "{type: 'Space', name: 'Mailed space'}").getJSONObject("item").getLong("id");
        long page = client(ADMIN, "Items.create", "{type: 'Page', name: 'Mailed page', pid: " + space + "}").getJSONObject("item").getLong("id");
        // The favourite is set on the space, while the story goes to a page inside it, so the mail
        // must reach the reader through the page's space.
        client("nj-reader", "Items.addFavoriteItem", "{id: " + space + "}");

        client(ADMIN, "Activities.postStory", "{owningId: " + page + ", text: 'Lunch at noon'}");

        String mail = sink.next();
        assertTrue(mail, mail != null && mail.contains("RCPT:<reader@example.com>") && mail.contains("Lunch at noon"));
    }

    @Test
    public void softLimitOfTheStoreIsMailed() throws Exception {
        // The soft limit is far above any real free space, so the watchdog must report it. The
        // finally block sets it back to 1073741824 bytes (1 GiB).
        admin("Store.set", "{store: {watchdogSoftLimit: 1000000000000000, notificationEmail: 'ops@example.com'}}");
        try {
            // The watchdog is called directly with null in place of an uploaded file.
            RunModeFixture.injector().getInstance(FileStoreFreeSpaceWatchDog.class).onFileUpload(null);

            String mail = sink.next();
            assertTrue(mail, mail != null && mail.contains("RCPT:<ops@example.com>") && mail.contains("Soft limit"));
        } finally {
            admin("Store.set", "{store: {watchdogSoftLimit: 1073741824}}");
        }
    }

    @Test
    public void loginIsPostedToTheTracker() throws Exception {
        final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the tracking URL. A backlog of 0 takes the system default.
        HttpServer tracker = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        tracker.createContext("/track", exchange -> {
            posts.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status without a body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        tracker.start();
        try {
            admin("Settings.set", "{settings: {TrackLoginURL: 'http://127.0.0.1:" + tracker.getAddress().getPort() + "/track'}}");
            // The API method itself does not matter; the test expects the login that the fixture
            // performs for this call to be posted to the tracker.
            client(ADMIN, "Items.getAllSpaces", "{}");

            // The handler runs on the HTTP server's own thread, so the test waits up to 10 seconds
            // for the post instead of reading at once.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertTrue(post, post != null && post.contains("UserName=admin") && post.contains("Type=client"));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            tracker.stop(0);
        }
    }

    /**
     * Both helpers take parameters in relaxed JSON notation and parse them before calling the
     * fixture.
     */
    private static JSONObject client(String userName, String method, String params) throws Exception {
        return RunModeFixture.client(userName, method, new JSONObject(params));
    }

    private static JSONObject admin(String method, String params) throws Exception {
        return RunModeFixture.admin(ADMIN, method, new JSONObject(params));
    }
}
