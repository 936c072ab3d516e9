// Stand-in for the maker's cloud coordination library (com.dorrinia.cloud.zoolib), which no registry serves:
// keeps a snapshot of the registrations of one service, the nodes <prefix>/services/<name>/*, watched for changes.
package com.dorrinia.cloud.zoolib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLocator {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceLocator.class);
    private static final Random RANDOM = new Random();

    private final Zook zook;
    private final String name;
    private final String path;
    private List<Service> services = Collections.emptyList();
    private boolean closed;

    private final Watcher watcher = new Watcher() {
        @Override
        public void process(WatchedEvent event) {
            if (event.getType() != EventType.None) {
                refresh();
            }
        }
    };

    private final Runnable reconnected = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    ServiceLocator(Zook zook, String name) {
        this.zook = zook;
        this.name = name;
        this.path = zook.path(Zook.SERVICES, name);
        zook.addConnectListener(reconnected);
        refresh();
    }

    private synchronized void refresh() {
        if (closed) {
            return;
        }
        List<Service> found = new ArrayList<Service>();
        try {
            ZooKeeper zk = zook.zk();
            // exists() watches for the service's first registration, getChildren() for the next ones
            if (zk.exists(path, watcher) != null) {
                for (String child : zk.getChildren(path, watcher)) {
                    try {
                        found.add(Service.fromBytes(name, zk.getData(path + "/" + child, false, null)));
                    } catch (KeeperException.NoNodeException gone) {
                    }
                }
            }
        } catch (KeeperException.NoNodeException gone) {
            // the service node went away after exists(); its watch tells of it coming back
        } catch (KeeperException ex) {
            // keep the last snapshot; the next connection refreshes it
            LOG.warn("Cannot read the registrations of service {}", name, ex);
            return;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return;
        }
        services = found;
        notifyAll();
    }

    public synchronized List<Service> getAllServicesSnapshot() {
        return new ArrayList<Service>(services);
    }

    /**
     * @return any registration of the service, or null if it has none
     */
    public synchronized Service getServiceSnapshot() {
        return services.isEmpty() ? null : services.get(RANDOM.nextInt(services.size()));
    }

    /**
     * Waits up to the timeout in seconds for the service to have a registration.
     *
     * @return any registration of the service, or null if it has none after the timeout
     */
    public synchronized Service waitForServiceSnapshot(int timeout) {
        long end = System.currentTimeMillis() + timeout * 1000L;
        long left = timeout * 1000L;
        while (services.isEmpty() && !closed && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return null;
            }
            left = end - System.currentTimeMillis();
        }
        return getServiceSnapshot();
    }

    public synchronized void close() {
        closed = true;
        zook.removeConnectListener(reconnected);
        notifyAll();
    }
}
