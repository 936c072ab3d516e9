/*
 * Checks that CloudMailOptions configures an outgoing e-mail from values held in ZooKeeper. It
 * takes the SMTP server, its port, authentication and STARTTLS from a node under services/smtp. It
 * takes the sender address and name from the app keys. The test reads the settings back from the
 * mail session and the from address. Without any SMTP node, applyTo must fail.
 */
package com.dorrinia.workspace.mail.options;

import static org.junit.Assert.assertEquals;

import com.dorrinia.workspace.cloud.ZooKeeperServerRule;

import java.util.Properties;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class CloudMailOptionsTest {

    /**
     * The rule provides a ZooKeeper whose nodes the tests fill with put and that CloudMailOptions
     * reads through zook().
     */
    @Rule
    public ZooKeeperServerRule zooKeeper = new ZooKeeperServerRule();

    @Before
    public void setUp() throws Exception {
        // The sender keys are set for both tests, so the second test fails only because no SMTP
        // server node exists.
        zooKeeper.put("app/smtpDefaultFromAddress", "noreply@example.com");
        zooKeeper.put("app/smtpDefaultFromName", "Workspace");
    }

    @Test
    public void appliesLocatedServerAndAppSender() throws Exception {
        // The node's data is properties text: the host and port, followed by the smtp.*
        // authentication and STARTTLS options.
        zooKeeper.put("services/smtp/smtp-0000000000", "address=127.0.0.1\nport=2525\n"
                + "smtp.useAuthentication=true\nsmtp.username=mailer\nsmtp.password=pw\nsmtp.useSTARTTLS=true\n");
        SimpleEmail email = new SimpleEmail();
        new CloudMailOptions(zooKeeper.zook()).applyTo(email);

        Properties session = email.getMailSession().getProperties();
        assertEquals("127.0.0.1", session.getProperty("mail.smtp.host"));
        assertEquals("2525", session.getProperty("mail.smtp.port"));
        assertEquals("true", session.getProperty("mail.smtp.auth"));
        assertEquals("true", session.getProperty("mail.smtp.starttls.enable"));
        // The session's authenticator answers this request, so the user name shows that the
        // credentials from the node were applied.
        assertEquals("mailer", email.getMailSession().requestPasswordAuthentication(null, 0, "smtp", null, null).getUserName());
        assertEquals("noreply@example.com", email.getFromAddress().getAddress());
        assertEquals("Workspace", email.getFromAddress().getPersonal());
    }

    @Test(expected = EmailException.class)
    public void failsWithoutSmtpServer() throws Exception {
        // No node exists under services/smtp here, and the expected EmailException comes from
        // applyTo.
        new CloudMailOptions(zooKeeper.zook()).applyTo(new SimpleEmail());
    }
}
