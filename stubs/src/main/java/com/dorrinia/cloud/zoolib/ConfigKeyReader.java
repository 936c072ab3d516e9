// Stand-in for the maker's cloud coordination library (com.dorrinia.cloud.zoolib), which no registry serves:
// reads the config keys under one root, the nodes <prefix>/<root>/<key>, and watches the keys it has read.
package com.dorrinia.cloud.zoolib;

import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;

public class ConfigKeyReader {

    private final Zook zook;
    private final String rootKey;
    private volatile ZookListener listener;
    private volatile boolean closed;

    private final Watcher watcher = new Watcher() {
        @Override
        public void process(WatchedEvent event) {
            if (event.getType() != EventType.None) {
                notifyListener();
            }
        }
    };

    /** A new session has lost the watches, and the keys may have changed meanwhile. */
    private final Runnable reconnected = new Runnable() {
        @Override
        public void run() {
            notifyListener();
        }
    };

    ConfigKeyReader(Zook zook, String rootKey) {
        this.zook = zook;
        this.rootKey = rootKey;
    }

    /**
     * @return the key's value, or null if the key is not set
     */
    public String getValueAsString(String key) {
        String path = zook.path(rootKey, key);
        try {
            try {
                byte[] data = zook.zk().getData(path, watcher, null);
                return data == null ? null : new String(data, StandardCharsets.UTF_8);
            } catch (KeeperException.NoNodeException ex) {
                // watch for the key to be set
                zook.zk().exists(path, watcher);
                return null;
            }
        } catch (KeeperException ex) {
            throw new IllegalStateException("Cannot read ZooKeeper node " + path, ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted reading ZooKeeper node " + path, ex);
        }
    }

    /**
     * The listener is told of changes to the keys read through this reader.
     */
    public void setListener(ZookListener listener) {
        this.listener = listener;
        zook.addConnectListener(reconnected);
    }

    public void close() {
        closed = true;
        zook.removeConnectListener(reconnected);
    }

    private void notifyListener() {
        ZookListener current = listener;
        if (current != null && !closed) {
            current.dataChanged();
        }
    }
}
