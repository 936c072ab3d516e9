// Stand-in for the maker's cloud connection pools (com.dorrinia.cloud.zook.pool), which no registry serves:
// makes pools of JDBC connections to the MySQL servers that located services describe.
package com.dorrinia.cloud.zook.pool;

import com.dorrinia.cloud.zoolib.ServiceLocator;

public class ConnectionPoolFactory {

    private ConnectionPoolFactory() {
    }

    /**
     * A pool to the schema on the AppDB server whose registration has the "instance.id" serverId.
     */
    public static ZookAwareConnectionPool createAppDbConnectionPool(ServiceLocator locator, String serverId, String schema) {
        return new ZookAwareConnectionPool(locator, serverId, schema);
    }

    /**
     * A pool to any server of the located service, on the schema named as the service.
     */
    public static ZookAwareConnectionPool createServiceConnectionPool(ServiceLocator locator, String serviceId) {
        return new ZookAwareConnectionPool(locator, null, serviceId);
    }
}
