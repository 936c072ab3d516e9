package com.dorrinia.workspace.mail.options;

import static org.junit.Assert.assertEquals;

import com.dorrinia.cloud.zoolib.Zook;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudMailOptionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerCnxnFactory server;
    private ZooKeeper zk;
    private Zook zook;

    @Before
    public void startZooKeeper() throws Exception {
        File dir = tmp.newFolder();
        server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        server.startup(new ZooKeeperServer(dir, dir, 2000));
        String servers = "127.0.0.1:" + server.getLocalPort();
        zk = new ZooKeeper(servers, 10000, null);
        put("/dorrinia/app/smtpDefaultFromAddress", "noreply@example.com");
        put("/dorrinia/app/smtpDefaultFromName", "Workspace");
        zook = new Zook(servers, "/dorrinia");
    }

    @After
    public void stopZooKeeper() throws Exception {
        zook.close();
        zk.close();
        server.shutdown();
    }

    @Test
    public void appliesLocatedServerAndAppSender() throws Exception {
        put("/dorrinia/services/smtp/smtp-0000000000", "address=127.0.0.1\nport=2525\n"
                + "smtp.useAuthentication=true\nsmtp.username=mailer\nsmtp.password=pw\nsmtp.useSTARTTLS=true\n");
        SimpleEmail email = new SimpleEmail();
        new CloudMailOptions(zook).applyTo(email);

        Properties session = email.getMailSession().getProperties();
        assertEquals("127.0.0.1", session.getProperty("mail.smtp.host"));
        assertEquals("2525", session.getProperty("mail.smtp.port"));
        assertEquals("true", session.getProperty("mail.smtp.auth"));
        assertEquals("true", session.getProperty("mail.smtp.starttls.enable"));
        assertEquals("mailer", email.getMailSession().requestPasswordAuthentication(null, 0, "smtp", null, null).getUserName());
        assertEquals("noreply@example.com", email.getFromAddress().getAddress());
        assertEquals("Workspace", email.getFromAddress().getPersonal());
    }

    @Test(expected = EmailException.class)
    public void failsWithoutSmtpServer() throws Exception {
        new CloudMailOptions(zook).applyTo(new SimpleEmail());
    }

    private void put(String path, String data) throws Exception {
        for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
            if (zk.exists(path.substring(0, slash), false) == null) {
                zk.create(path.substring(0, slash), new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
        }
        zk.create(path, data.getBytes(StandardCharsets.UTF_8), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }
}
