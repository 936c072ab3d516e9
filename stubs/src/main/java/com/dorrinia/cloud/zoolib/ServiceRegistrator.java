// Stand-in for the maker's cloud coordination library (com.dorrinia.cloud.zoolib), which no registry serves:
// registers a service as an ephemeral node under <prefix>/services/<name>, again after a lost session, until closed.
package com.dorrinia.cloud.zoolib;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistrator {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceRegistrator.class);

    private final Zook zook;
    private final Service service;
    private final String servicePath;
    private String nodePath;
    private boolean closed;

    private final Runnable reconnected = new Runnable() {
        @Override
        public void run() {
            register();
        }
    };

    ServiceRegistrator(Zook zook, Service service) {
        this.zook = zook;
        this.service = service;
        this.servicePath = zook.path(Zook.SERVICES, service.getName());
        zook.addConnectListener(reconnected);
        register();
    }

    private synchronized void register() {
        if (closed) {
            return;
        }
        try {
            ZooKeeper zk = zook.zk();
            if (nodePath != null && zk.exists(nodePath, false) != null) {
                return;
            }
            zook.createPath(servicePath);
            nodePath = zk.create(servicePath + "/" + service.getName() + "-", service.toBytes(),
                    Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
        } catch (KeeperException ex) {
            // registered on the next connection
            LOG.warn("Cannot register service {}", service.getName(), ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void close() {
        closed = true;
        zook.removeConnectListener(reconnected);
        if (nodePath != null) {
            try {
                zook.zk().delete(nodePath, -1);
            } catch (KeeperException ex) {
                // gone already, or goes with the session
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
