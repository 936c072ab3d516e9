// Stand-in for the maker's cloud coordination library (com.dorrinia.cloud.zoolib), which no registry serves:
// a client over a ZooKeeper server list that hands on to the ZooKeeper client. Under the path prefix, config
// keys are the nodes <prefix>/<root>/<key> (UTF-8 text) and services are the nodes <prefix>/services/<name>/*,
// one per registration (see Service).
package com.dorrinia.cloud.zoolib;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;

public class Zook {

    static final String SERVICES = "services";
    private static final int SESSION_TIMEOUT = 30000;

    private final String connectionString;
    private final String pathPrefix;
    /** Run on every (re)connection, so that watches and registrations lost with a session come back. */
    private final List<Runnable> connectListeners = new CopyOnWriteArrayList<Runnable>();
    private volatile ZooKeeper zk;
    private volatile boolean closed;

    public Zook(String connectionString, String pathPrefix) {
        this.connectionString = connectionString;
        this.pathPrefix = pathPrefix;
        connect();
    }

    private void connect() {
        try {
            zk = new ZooKeeper(connectionString, SESSION_TIMEOUT, new Watcher() {
                @Override
                public void process(WatchedEvent event) {
                    if (event.getState() == KeeperState.SyncConnected) {
                        for (Runnable listener : connectListeners) {
                            listener.run();
                        }
                    } else if (event.getState() == KeeperState.Expired && !closed) {
                        connect();
                    }
                }
            });
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot connect to ZooKeeper " + connectionString, ex);
        }
    }

    public ConfigKeyReader newConfigKeyReader(String rootKey) {
        return new ConfigKeyReader(this, rootKey);
    }

    public ServiceLocator newServiceLocator(String serviceName) {
        return new ServiceLocator(this, serviceName);
    }

    public ServiceRegistrator newServiceRegistrator(Service service) {
        return new ServiceRegistrator(this, service);
    }

    public void close() {
        closed = true;
        try {
            zk.close();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    ZooKeeper zk() {
        return zk;
    }

    String path(String root, String name) {
        return pathPrefix + "/" + root + "/" + name;
    }

    void addConnectListener(Runnable listener) {
        connectListeners.add(listener);
    }

    void removeConnectListener(Runnable listener) {
        connectListeners.remove(listener);
    }

    /**
     * Creates the node and its missing parents as empty persistent nodes.
     */
    void createPath(String path) throws KeeperException, InterruptedException {
        int slash = 0;
        while (slash >= 0) {
            slash = path.indexOf('/', slash + 1);
            try {
                zk.create(slash < 0 ? path : path.substring(0, slash), new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException ignore) {
            }
        }
    }
}
