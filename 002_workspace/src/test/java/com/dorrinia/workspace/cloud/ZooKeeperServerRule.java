/*
 * Runs as a JUnit ExternalResource. before creates a data folder, starts a standalone ZooKeeper on
 * a port the system picks, and then opens a raw client and a Zook on that bound port; after closes
 * both clients before shutting the server down and deleting the folder. Tests write fixtures with
 * put and read results with childData through the raw client using absolute /dorrinia paths. The
 * code under test reaches the same nodes through the Zook, which is given that prefix.
 */
package com.dorrinia.workspace.cloud;

import com.dorrinia.cloud.zoolib.Zook;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * An in-process ZooKeeper server on a free port of 127.0.0.1, with a client that writes the nodes the cloud code
 * reads (prefix /dorrinia) and a Zook over it.
 */
public class ZooKeeperServerRule extends ExternalResource {

    private final TemporaryFolder dir = new TemporaryFolder();
    private ServerCnxnFactory server;
    private ZooKeeper zk;
    private Zook zook;

    @Override
    protected void before() throws Throwable {
        dir.create();
        File data = dir.getRoot();
        server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        // The snapshot and transaction-log directories are the same folder, with a tick time of
        // 2000 ms.
        server.startup(new ZooKeeperServer(data, data, 2000));
        // No watcher is given, and the session timeout is 10000 ms. servers() already reflects the
        // real port, because the factory is bound at this point.
        zk = new ZooKeeper(servers(), 10000, null);
        zook = new Zook(servers(), "/dorrinia");
    }

    @Override
    protected void after() {
        // Both clients close while the server is still running, so their sessions can end cleanly.
        zook.close();
        try {
            zk.close();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and goes on, so the server is still shut down and the
            // folder deleted.
            Thread.currentThread().interrupt();
        }
        server.shutdown();
        dir.delete();
    }

    /**
     * Only valid after before(), since server is null until then.
     */
    public String servers() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public Zook zook() {
        return zook;
    }

    /**
     * Sets the node under /dorrinia, creating it and its parents.
     */
    public void put(String path, String data) throws Exception {
        String full = "/dorrinia/" + path;
        // Creates each missing ancestor with empty data. Starting the search at index 1 skips the
        // root slash. For "services/app/x" the slashes at 9, 18 and 22 yield /dorrinia,
        // /dorrinia/services and /dorrinia/services/app; then indexOf returns -1 and the loop
        // ends.
        for (int slash = full.indexOf('/', 1); slash > 0; slash = full.indexOf('/', slash + 1)) {
            if (zk.exists(full.substring(0, slash), false) == null) {
                zk.create(full.substring(0, slash), new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
        }
        if (zk.exists(full, false) == null) {
            zk.create(full, data.getBytes(StandardCharsets.UTF_8), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } else {
            // Version -1 overwrites whatever version the node has.
            zk.setData(full, data.getBytes(StandardCharsets.UTF_8), -1);
        }
    }

    /**
     * @return the data of the children of the node under /dorrinia, none if it is absent
     */
    public List<String> childData(String path) throws Exception {
        String full = "/dorrinia/" + path;
        List<String> data = new ArrayList<String>();
        // A missing parent gives an empty list instead of letting getChildren throw.
        if (zk.exists(full, false) != null) {
            // The data comes back in whatever order getChildren returns the children.
            for (String child : zk.getChildren(full, false)) {
                data.add(new String(zk.getData(full + "/" + child, false, null), StandardCharsets.UTF_8));
            }
        }
        return data;
    }
}
