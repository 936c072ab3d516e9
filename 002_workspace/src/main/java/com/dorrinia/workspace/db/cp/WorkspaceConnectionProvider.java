package com.dorrinia.workspace.db.cp;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.dorrinia.cloud.zook.pool.ConnectionPoolFactory;
import com.dorrinia.cloud.zook.pool.ZookAwareConnectionPool;
import com.dorrinia.cloud.zoolib.Service;
import com.dorrinia.cloud.zoolib.ServiceLocator;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.common.db.DbUtils;
import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.Tenant;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.hibernate.service.UnknownUnwrapTypeException;
import org.hibernate.service.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.jdbc.connections.spi.MultiTenantConnectionProvider;
import org.hibernate.service.spi.Stoppable;

/**
 * A pool for connections to the whole Zookeeper AppDB cluster. Supports MSDP
 * multitenancy.
 *
 */
public class WorkspaceConnectionProvider implements
MultiTenantConnectionProvider, Stoppable {

	/**
	 * Created once per provider and passed to every pool this class creates, so all pools share
	 * one appdb service view.
	 */
	private final ServiceLocator serviceLocator;

	/**
	 * Holds the pool that handed out the single connection from getAnyConnection; non-null exactly
	 * while that connection is out.
	 */
	private ZookAwareConnectionPool anyConnectionZacp = null;

	/**
	 * Servers (Zook services) and their corresponding connection pools.
	 */
	private ConcurrentMap<String, ZookAwareConnectionPool> servers = Maps.newConcurrentMap();


	/**
	 * Fails construction with a RuntimeException if the MySQL driver class cannot be loaded.
	 */
	public WorkspaceConnectionProvider() {
		// sometimes we need mysql JDBC driver registered
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}

		Zook zook = ApplicationServiceProvider.getInstance(Zook.class);
		serviceLocator = zook.newServiceLocator("appdb");
	}

	/**
	 * Blocks without limit, polling in 10-unit waits and logging each miss, until some appdb
	 * service is available; then uses that service's "instance.id" as the server id.
	 */
	private ZookAwareConnectionPool waitForAnyZookAwareConnectionPool() throws SQLException {
		Service service;
		do {
			service = serviceLocator.waitForServiceSnapshot(10);
			if (service == null) {
				LogService.mainLogger().info("Waiting for an appdb service...");
			}
		} while (service == null);
		return getZookAwareConnectionPoolForServer(service.getCustomProperty("instance.id"));
	}

	/**
	 * Gets a Zook-aware connection pool for the specified AppDB instance.
	 *
	 * @param serverId AppDB instace's ID
	 * @return the connection pool
	 * @throws java.sql.SQLException
	 */
	private ZookAwareConnectionPool getZookAwareConnectionPoolForServer(String serverId) throws SQLException {
		// Lock-free lookup; a race can make two threads build pools for the same id, and
		// putIfAbsent below picks one winner.
		ZookAwareConnectionPool zacp = servers.get(serverId);
		if (zacp == null) {
			ZookAwareConnectionPool newZacp = ConnectionPoolFactory.
				createAppDbConnectionPool(serviceLocator, serverId, "workspace_master");

			// Only the pool actually stored in the map may be returned, or it would never be
			// closed by stop().
			ZookAwareConnectionPool existingZacp = servers.putIfAbsent(serverId, newZacp);
			if (existingZacp == null) {
				zacp = newZacp;
			} else {
				// another thread registered a pool first; drop ours
				newZacp.close();
				zacp = existingZacp;
			}
		}
		return zacp;
	}

	@Override
	public Connection getAnyConnection() throws SQLException {
		// Allows only one outstanding "any" connection at a time; a second call before release
		// throws IllegalStateException.
		Preconditions.checkState(anyConnectionZacp == null);
		anyConnectionZacp = waitForAnyZookAwareConnectionPool();
		return anyConnectionZacp.getConnection();
	}

	@Override
	public void releaseAnyConnection(Connection connection) throws SQLException {
		// Release without a prior getAnyConnection throws NullPointerException.
		Preconditions.checkNotNull(anyConnectionZacp);
		anyConnectionZacp.releaseConnection(connection);
		// Cleared after releasing so the next getAnyConnection passes its state check.
		anyConnectionZacp = null;
	}

	/**
	 * As stated in {@link ConnectionProvider#getConnection()}, this method
	 * returns a connection for use by Hibernate's session. The catch is that
	 * Hibernate uses it's own mappings instead of running raw queries or
	 * procedures. Hence why we have to use and fix specific schema for
	 * {@link Connection}.
	 *
	 * @throws java.sql.SQLException
	 */
	@Override
	public Connection getConnection(String tenantIdentifier) throws SQLException {
		// The tenant identifier encodes both the AppDB server id and the schema id.
		Tenant.Db db = new Tenant.Db(tenantIdentifier);
		ZookAwareConnectionPool zacp = getZookAwareConnectionPoolForServer(db.
			getServerId());

		// Get a connection
		Connection connection = zacp.getConnection();
		// If switching schema fails, the connection goes back to the pool before rethrowing, so it
		// is not leaked.
		try {
			// Lets change current schema on one connection
			DbUtils.useSchemaMysql(connection, db.getSchemaId());
			return connection;
		} catch (SQLException ex) {
			zacp.releaseConnection(connection);
			throw ex;
		}
	}

	/**
	 * The schema is reset to "workspace_master" before pooling, so the next borrower never
	 * inherits a tenant schema; the finally makes sure the connection returns to the pool even if
	 * the reset fails.
	 */
	@Override
	public void releaseConnection(String tenantIdentifier, Connection connection) throws SQLException {
		Tenant.Db db = new Tenant.Db(tenantIdentifier);
		try {
			// Set default schema again
			DbUtils.useSchemaMysql(connection, "workspace_master");
		} finally {
			// And now release the connection to our connection pool
			getZookAwareConnectionPoolForServer(db.getServerId()).releaseConnection(connection);
		}
	}

	@Override
	public boolean supportsAggressiveRelease() {
		// Connections are held for the whole session rather than released after each statement.
		return false;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean isUnwrappableAs(Class unwrapType) {
		// Exact match for the two interfaces; any subclass of this provider also counts.
		return ConnectionProvider.class.equals(unwrapType)
				|| MultiTenantConnectionProvider.class.equals(unwrapType)
				|| WorkspaceConnectionProvider.class.isAssignableFrom(unwrapType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> unwrapType) {
		if (isUnwrappableAs(unwrapType)) {
			return (T)this;
		} else {
			throw new UnknownUnwrapTypeException(unwrapType);
		}
	}

	@Override
	public void stop() {
		// Closes each pool and removes it, so a later getConnection would build fresh pools.
		Iterator<Map.Entry<String, ZookAwareConnectionPool>> it = servers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ZookAwareConnectionPool> entry = it.next();
			entry.getValue().close();
			it.remove();
		}
	}
}
