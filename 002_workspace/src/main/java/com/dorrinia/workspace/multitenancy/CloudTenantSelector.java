/*
 * Resolves tenants from the cdir service's database, either by account name or by company link.
 * init blocks until the service locator reports a snapshot, then builds the connection pool that
 * every lookup borrows from; shutdown closes the pool and the locator. Link lookups go through a
 * Guava cache that holds only found tenants, while username lookups query the database every time.
 * Both paths share selectTenant, which reads the first matching row into a Tenant.
 */
package com.dorrinia.workspace.multitenancy;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.cloud.zook.pool.ConnectionPoolFactory;
import com.dorrinia.cloud.zook.pool.ZookAwareConnectionPool;
import com.dorrinia.cloud.zoolib.Service;
import com.dorrinia.cloud.zoolib.ServiceLocator;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.common.db.DbUtils;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.logs.LogService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

@Singleton
public class CloudTenantSelector implements TenantSelector {

	private static final String CDIR_SERVICE_ID = "cdir";
	private static final String CDIR_SCHEMA_NAME = "cdir";
	/**
	 * Joins the account to its company so a login name resolves to the company's public, server
	 * and schema ids; the column order must match the reads in selectTenant.
	 */
	private static final String SELECT_BY_USERNAME = "select `public_id`, `server_id`, `schema_id` from `companies` c, `accounts` a "
			+ "where a.`account` = ? and a.`company` = c.`id`";
	private static final String SELECT_BY_URL = "select `public_id`, `server_id`, `schema_id` from `companies` c where c.`link` = ?";

	private final Zook zook;
	/**
	 * Keyed by URL id, with entries dropped an hour after their last read; misses are never stored
	 * because the loader throws instead of returning null.
	 */
	private final Cache<String, Tenant> tenantCache;
	private ServiceLocator cdirLocator;
	private ZookAwareConnectionPool cdirConnectionPool;


	@Inject
	public CloudTenantSelector(Zook zook) {
		this.zook = zook;
		tenantCache = CacheBuilder.newBuilder()
				.expireAfterAccess(1, TimeUnit.HOURS)
				.concurrencyLevel(20)
				.build();
	}

	@Override
	@PostConstruct
	public void init() throws Exception {
		this.cdirLocator = zook.newServiceLocator(CDIR_SERVICE_ID);
		Service serviceSnapshot = null;
		// Retries with no upper bound and logs each wait that returns no snapshot, so init does
		// not return until the service is registered.
		do {
			serviceSnapshot = cdirLocator.waitForServiceSnapshot(10);
			if (serviceSnapshot == null) {
				LogService.mainLogger().info("Waiting for CDir service to start");
			}
		} while(serviceSnapshot == null);

		cdirConnectionPool = ConnectionPoolFactory.createServiceConnectionPool(cdirLocator, CDIR_SERVICE_ID);
	}

	@Override
	@PreDestroy
	public void shutdown() {
		cdirConnectionPool.close();
		cdirLocator.close();
	}

	@Override
	public Tenant selectByUsername(String username) throws WorkspaceServerException {
		// A missing account becomes a LoginException rather than a null result, so this method
		// returns a tenant or throws.
		Tenant tenant = selectTenant(SELECT_BY_USERNAME, username);
		if(tenant != null)
			return tenant;
		else
			throw new LoginException(String.format("Login failed for user %s, user not found in CDir", username));
	}

	@Override
	public Tenant selectByUrlId(final String urlId) throws WorkspaceServerException {
		try {
			// Guava runs the loader only on a miss, and a concurrent request for the same id waits
			// for that load instead of querying again.
			return tenantCache.get(urlId, new Callable<Tenant>() {
				@Override
				public Tenant call() throws Exception {
					Tenant tenant = selectTenant(SELECT_BY_URL, urlId);
					if (tenant == null) {
						throw new IllegalArgumentException("Tenant \"" + urlId + "\" not found.");
					}
					return tenant;
				}
			});
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof WorkspaceServerException) {
				throw (WorkspaceServerException) cause;
			} else {
				throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "Tenant selecotr error", cause);
			}
		} catch (UncheckedExecutionException e) {
			throw new WorkspaceServerException(ErrorCode.STORE_NOT_FOUND, String.format("Company URL id '%s', user not found in CDir", urlId));
		}
	}

	private Tenant selectTenant(String query, String identifier) throws WorkspaceServerException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			conn = cdirConnectionPool.getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setString(1, identifier);

			rset = stmt.executeQuery();

			// Only the first row is used; an identifier matching no row yields null.
			if (!rset.next()) {
				return null;
			}

			String publicId = rset.getString(1);
			String serverId = rset.getString(2);
			String schemaId = rset.getString(3);

			return new Tenant(publicId, serverId, schemaId);
		} catch (SQLException ex) {
			throw new WorkspaceServerException(ErrorCode.STORE_NOT_FOUND, "Unable to query CDir.", ex);
		} finally {
			// The connection goes back to the pool in every case, with release errors swallowed so
			// they cannot replace the result or the exception already produced.
			DbUtils.closeSilently(rset, stmt, null);
			try {
				cdirConnectionPool.releaseConnection(conn);
			} catch (SQLException ignore) {
			}
		}
	}

}
