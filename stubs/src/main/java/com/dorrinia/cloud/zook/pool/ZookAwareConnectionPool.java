// Stand-in for the maker's cloud connection pools (com.dorrinia.cloud.zook.pool), which no registry serves:
// a c3p0 pool to a MySQL server located through ZooKeeper, rebuilt against another registration of the
// service when the one in use goes away. A registration gives the server as its address and port, and the
// login as its custom properties "db.username" and "db.password".
package com.dorrinia.cloud.zook.pool;

import com.dorrinia.cloud.zoolib.Service;
import com.dorrinia.cloud.zoolib.ServiceLocator;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public class ZookAwareConnectionPool {

    static final String INSTANCE_ID = "instance.id";
    static final String USERNAME = "db.username";
    static final String PASSWORD = "db.password";

    private final ServiceLocator locator;
    private final String serverId;
    private final String schema;
    private Service server;
    private ComboPooledDataSource dataSource;

    ZookAwareConnectionPool(ServiceLocator locator, String serverId, String schema) {
        this.locator = locator;
        this.serverId = serverId;
        this.schema = schema;
    }

    public Connection getConnection() throws SQLException {
        return dataSource().getConnection();
    }

    public void releaseConnection(Connection c) throws SQLException {
        if (c != null) {
            c.close();
        }
    }

    public synchronized void close() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
            server = null;
        }
    }

    private synchronized ComboPooledDataSource dataSource() throws SQLException {
        Service found = null;
        for (Service service : locator.getAllServicesSnapshot()) {
            if (serverId == null || serverId.equals(service.getCustomProperty(INSTANCE_ID))) {
                if (server != null && sameServer(service, server)) {
                    return dataSource;
                }
                found = service;
            }
        }
        if (found == null) {
            throw new SQLException("No database server " + (serverId == null ? schema : serverId) + " is registered");
        }
        close();
        dataSource = new ComboPooledDataSource();
        dataSource.setJdbcUrl("jdbc:mysql://" + found.getAddress() + ":" + found.getPort() + "/" + schema);
        dataSource.setUser(found.getCustomProperty(USERNAME));
        dataSource.setPassword(found.getCustomProperty(PASSWORD));
        dataSource.setPreferredTestQuery("select 1");
        dataSource.setIdleConnectionTestPeriod(120);
        server = found;
        return dataSource;
    }

    private static boolean sameServer(Service a, Service b) {
        return a.getAddress().equals(b.getAddress()) && a.getPort() == b.getPort();
    }
}
