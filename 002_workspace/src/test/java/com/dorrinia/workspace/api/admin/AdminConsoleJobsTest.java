/*
 * Runs admin API methods against a running server and checks either the returned JSON or the
 * ErrorCode of a thrown WorkspaceServerException. Each test calls through the static admin helper
 * as ADMIN, so they all share one server state. An SmtpSink is opened once before every test and
 * the server's stored SMTP settings are pointed at its port. This lets the SMTP test and the bug
 * report test read the delivered message with sink.next(). The sink is closed after all tests have
 * run.
 */
package com.dorrinia.workspace.api.admin;

import static com.dorrinia.workspace.RunModeFixture.ADMIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.RunModeFixture;
import com.dorrinia.workspace.SmtpSink;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APITransactionProcessor;

import java.io.File;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin console: its preferences, server and SMTP settings, host name, users, groups,
 * certificates and bug reports.
 */
public class AdminConsoleJobsTest {

    /**
     * Holds the captured SMTP traffic for the whole class; next() yields the text of one received
     * message, including its RCPT lines, or null, which the mail tests check for.
     */
    private static SmtpSink sink;

    @BeforeClass
    public static void pointSmtpAtTheSink() throws Exception {
        sink = new SmtpSink();
        // Only the server, port and sender are set, and this runs before any test, so any mail the
        // server sends later goes to the sink's port on the loopback address.
        admin("Settings.set", "{settings: {SmtpServer: '127.0.0.1', SmtpPort: " + sink.getPort() + ", FromAddress: 'ws@example.com'}}");
    }

    @AfterClass
    public static void closeSink() throws Exception {
        sink.close();
    }

    @Test
    public void adminPreferencesAreMergedIntoTheAdminSection() throws Exception {
        // Two separate calls each carry one key under admin; the test only passes if the second
        // call merges into the section instead of replacing it.
        admin("Session.setSettings", "{settings: {admin: {language: 'en'}}}");
        admin("Session.setSettings", "{settings: {admin: {pageSize: 50}}}");

        final JSONObject[] settings = new JSONObject[1];
        // The settings are read straight from the stored User inside a transaction, not through
        // the API; the one-element array lets the anonymous class hand its result out, and start()
        // is expected to report success.
        assertTrue(new APITransactionProcessor() {
            @Override
            protected void process(Session session) {
                // uniqueResult expects exactly one user row with the admin's name.
                settings[0] = ((User) session.createCriteria(User.class).add(Restrictions.eq("userName", ADMIN)).uniqueResult())
                        .getAdminSettingsJSON();
            }
        }.start());
        JSONObject stored = settings[0].getJSONObject("admin");
        assertEquals("en", stored.getString("language"));
        assertEquals(50, stored.getInt("pageSize"));
    }

    @Test
    public void serverSettingsAreStoredAndAnUnknownOneRefusesTheWholeRequest() throws Exception {
        // The first call stores mailer; the second mixes a valid key with the unknown Bogus and
        // must fail as a whole.
        admin("Settings.set", "{settings: {SmtpUsername: 'mailer'}}");
        try {
            admin("Settings.set", "{settings: {SmtpUsername: 'other', Bogus: 1}}");
            fail();
        } catch (WorkspaceServerException ex) {
            assertEquals(ErrorCode.INVALID_PARAMETERS, ex.getErrorCode());
        }
        // SmtpUsername still reading mailer shows that the valid part of the refused request was
        // not stored either.
        assertEquals("mailer", admin("Settings.get", "{}").getJSONObject("settings").getString("SmtpUsername"));
    }

    @Test
    public void smtpTestMailReachesTheAdminAndAFailedConnectionIsReported() throws Exception {
        // The settings travel in the request itself, and the %d placeholder is filled with a port,
        // first the live sink's, then a closed one's.
        String settings = "{emailSettings: {SmtpServer: '127.0.0.1', SmtpPort: %d, FromAddress: 'ws@example.com', "
                + "SmtpUseAuthentication: false, SmtpUseSTARTTLS: false, NotificationLanguage: 'en'}}";
        admin("EmailSettings.testConnection", String.format(settings, sink.getPort()));
        String mail = sink.next();
        assertTrue(mail, mail != null && mail.contains("RCPT:<admin@example.com>") && mail.contains("This is a test email message"));

        // Opening and at once closing a sink yields a port with nothing listening, so the server's
        // connection attempt fails and is reported as OPERATION_FAILED.
        SmtpSink closed = new SmtpSink();
        closed.close();
        try {
            admin("EmailSettings.testConnection", String.format(settings, closed.getPort()));
            fail();
        } catch (WorkspaceServerException ex) {
            assertEquals(ErrorCode.OPERATION_FAILED, ex.getErrorCode());
        }
    }

    @Test
    public void publicHostNameIsShownInProductInfo() throws Exception {
        admin("Server.setHostName", "{hostName: 'ws.example.com'}");
        assertEquals("ws.example.com", admin("Server.getProductInfo", "{}").getJSONObject("info").getString("hostName"));
    }

    @Test
    public void usersAreCreatedRenamedAndRemovedAndADeletedNameIsRevivedOnlyByMerge() throws Exception {
        // The first %s is the user name, the second is appended after userProperties, for example
        // an empty string or ", forceMerge: true".
        String props = "{userProperties: {userName: '%s', fullName: 'Ann', password: 'Annpass12'}%s}";
        long id = admin("Users.create", String.format(props, "ac-ann", "")).getLong("id");
        // After the rename, ac-anna is a live name, so a plain create with it gives
        // ALREADY_EXISTS.
        admin("Users.update", "{userProperties: {id: " + id + ", userName: 'ac-anna'}}");
        try {
            admin("Users.create", String.format(props, "ac-anna", ""));
            fail();
        } catch (WorkspaceServerException ex) {
            assertEquals(ErrorCode.ALREADY_EXISTS, ex.getErrorCode());
        }

        admin("Users.remove", "{requests: [{userId: " + id + "}]}");
        // The trailing semicolon matches a whole name in the joined list, so a longer name
        // starting with ac-anna cannot match.
        assertFalse(userNames().contains("ac-anna;"));
        try {
            // The removed user's name still blocks a plain create, now with MERGE_REQUIRED rather
            // than ALREADY_EXISTS.
            admin("Users.create", String.format(props, "ac-anna", ""));
            fail();
        } catch (WorkspaceServerException ex) {
            assertEquals(ErrorCode.MERGE_REQUIRED, ex.getErrorCode());
        }
        // forceMerge revives the removed user: the returned id equals the original one, and the
        // name is listed again.
        assertEquals(id, admin("Users.create", String.format(props, "ac-anna", ", forceMerge: true")).getLong("id"));
        assertTrue(userNames().contains("ac-anna;"));
    }

    @Test
    public void anAdminCannotChangeOwnRoleNorDeleteSelf() throws Exception {
        // self stays -1 if ADMIN is missing from the list, and the calls below then target that
        // id.
        long self = -1;
        JSONArray users = admin("Users.get", "{}").getJSONArray("list");
        for (int i = 0; i < users.length(); i++) {
            if (ADMIN.equals(users.getJSONObject(i).getString("userName"))) {
                self = users.getJSONObject(i).getLong("id");
            }
        }
        // Each entry is "method:params", split at the first colon; the method names hold no colon,
        // while the params that follow do.
        for (String call : new String[] { "Users.update:{userProperties: {id: " + self + ", adminRole: 'None'}}",
                "Users.remove:{requests: [{userId: " + self + "}]}" }) {
            try {
                admin(call.substring(0, call.indexOf(':')), call.substring(call.indexOf(':') + 1));
                // fail(call) names the call that unexpectedly succeeded; its AssertionError is not
                // caught by the WorkspaceServerException handler.
                fail(call);
            } catch (WorkspaceServerException ex) {
                assertEquals(ErrorCode.OPERATION_FAILED, ex.getErrorCode());
            }
        }
    }

    @Test
    public void anAuditorCannotCreateAStorePath() throws Exception {
        // The Auditor role is given at creation, and the next call is made as that user instead of
        // as ADMIN.
        admin("Users.create", "{userProperties: {userName: 'ac-aud', fullName: 'Aud', password: 'Audpass12', adminRole: 'Auditor'}}");
        File path = new File(RunModeFixture.home(), "auditor-path");
        try {
            RunModeFixture.admin("ac-aud", "Server.createPath", new JSONObject().put("path", path.getPath()));
            fail();
        } catch (WorkspaceServerException ex) {
            assertEquals(ErrorCode.ACCESS_DENIED, ex.getErrorCode());
            // The refusal must also leave no directory behind at the requested path.
            assertFalse(path.exists());
        }
    }

    @Test
    public void groupMembersAreAddedAndRemoved() throws Exception {
        long bob = admin("Users.create", "{userProperties: {userName: 'ac-bob', fullName: 'Bob', password: 'Bobpass12'}}").getLong("id");
        long eve = admin("Users.create", "{userProperties: {userName: 'ac-eve', fullName: 'Eve', password: 'Evepass12'}}").getLong("id");
        long group = admin("Groups.create", "{group: {groupName: 'ac-team'}}").getLong("id");
        // Both users are added in one call; eve is removed again further down, leaving bob as the
        // only member.
        admin("Groups.addMemberList", "{groupId: " + group + ", list: [" + bob + ", " + eve + "]}");
        // the user search narrows the group's members by the other conditions too
        JSONArray found = admin("Users.get", "{query: {combining: 1, conditions: [{fieldName: 'memberOfGroup', comparator: 0, value: " + group
                + "}, {fieldName: 'QUICKSEARCH', comparator: 6, value: 'ac-eve'}]}}").getJSONArray("list");
        assertEquals(1, found.length());
        assertEquals(eve, found.getJSONObject(0).getLong("id"));
        // Only eve leaves, so the member query below, with just the group condition, must return
        // bob alone.
        admin("Groups.removeMemberList", "{groupId: " + group + ", list: [" + eve + "]}");

        JSONArray members = admin("Groups.getMembers", "{query: {combining: 1, conditions: [{fieldName: 'memberOfGroup', value: " + group + "}]}}")
                .getJSONArray("list");
        assertEquals(1, members.length());
        assertEquals(bob, members.getJSONObject(0).getLong("id"));
    }

    @Test
    public void generatedCertificateBecomesActiveAndCannotBeRemovedThen() throws Exception {
        // The returned id is a string and is quoted in the following calls.
        String id = admin("Certificates.generate", "{valid: 1, commonName: 'ac.example.com', country: 'CZ'}").getString("id");
        admin("Certificates.setActive", "{id: '" + id + "'}");
        // setting the active certificate active again keeps it
        admin("Certificates.setActive", "{id: 'active'}");

        // Every certificate marked active is checked for the generated subject, and found proves
        // that at least one is active.
        JSONArray certificates = admin("Certificates.get", "{}").getJSONArray("certificates");
        boolean found = false;
        for (int i = 0; i < certificates.length(); i++) {
            JSONObject certificate = certificates.getJSONObject(i);
            if (certificate.getBoolean("active")) {
                assertEquals("ac.example.com", certificate.getJSONObject("subject").getString("commonName"));
                found = true;
            }
        }
        assertTrue(found);
        // Removing the active certificate is not thrown as an exception; it comes back as one
        // entry in errors, whose numeric code is compared directly.
        JSONArray errors = admin("Certificates.remove", "{certificateIds: ['active']}").getJSONArray("errors");
        assertEquals(1, errors.length());
        assertEquals(1003, errors.getJSONObject(0).getInt("code"));
    }

    @Test
    public void bugReportIsMailedToTheVendor() throws Exception {
        // The report is mailed through the sink set up before the tests, so the next captured
        // message should be this one.
        admin("Server.sendBugReport", "{subject: 'Crash', description: 'It broke', email: 'rep@example.com', name: 'Rep'}");
        String mail = sink.next();
        assertTrue(mail, mail != null && mail.contains("RCPT:<bug-reports@product.example>") && mail.contains("It broke"));
    }

    /**
     * Joins all user names, each followed by ';', so callers can test for a whole name with
     * contains.
     */
    private static String userNames() throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONArray users = admin("Users.get", "{}").getJSONArray("list");
        for (int i = 0; i < users.length(); i++) {
            sb.append(users.getJSONObject(i).getString("userName")).append(';');
        }
        return sb.toString();
    }

    /**
     * Parses params with org.json, which accepts the single quotes and unquoted keys used
     * throughout, then calls the method as ADMIN.
     */
    private static JSONObject admin(String method, String params) throws Exception {
        return RunModeFixture.admin(ADMIN, method, new JSONObject(params));
    }
}
