/*
 * Starts an embedded Tomcat on a free port, registers the app through CloudOrchestration against
 * the in-process ZooKeeper, and reads the nodes under services/app before and after destroy.
 */
package com.dorrinia.workspace.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudOrchestrationTest {

    @Rule
    public ZooKeeperServerRule zk = new ZooKeeperServerRule();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The node registers as service "app" with the port of Tomcat's HTTP connector, and leaves on destroy.
     */
    @Test
    public void registersAppWithTomcatHttpPortUntilDestroyed() throws Exception {
        int port;
        // Port 0 lets the system choose a free port. The socket is closed again so that Tomcat's
        // connector can bind the same port.
        ServerSocket socket = new ServerSocket(0);
        try {
            port = socket.getLocalPort();
        } finally {
            socket.close();
        }
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(tmp.getRoot().getPath());
        tomcat.setPort(port);
        // Called for its effect of creating the default HTTP connector on the chosen port, which
        // is the port the registration must report.
        tomcat.getConnector();
        tomcat.start();
        try {
            CloudOrchestration orchestration = new CloudOrchestration(zk.zook());
            orchestration.registerApp();

            List<String> apps = zk.childData("services/app");
            assertEquals(1, apps.size());
            // The trailing newline keeps a longer port from matching by prefix. For example, port
            // 808 must not match data holding "port=8080\n".
            assertTrue(apps.get(0), apps.get(0).contains("port=" + port + "\n"));

            orchestration.destroy();
            assertEquals(0, zk.childData("services/app").size());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
