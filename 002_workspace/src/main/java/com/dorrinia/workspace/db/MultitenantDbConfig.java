/*
 * Configures Hibernate for database-per-tenant MySQL, where connections come from a tenant-aware
 * provider instead of a single URL. The base constructor gets nulls, so the URL, user and password
 * it passes to Hibernate are empty strings. Each session's database is picked by
 * WorkspaceTenantIdentifierResolver together with WorkspaceConnectionProvider. Only tableExists
 * does real work; the schema and direct-connection methods throw UnsupportedOperationException.
 */
package com.dorrinia.workspace.db;

import com.dorrinia.common.db.DbUtils;
import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.db.cp.WorkspaceConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MultitenantDbConfig extends DatabaseConfig {
    
    public MultitenantDbConfig(Configuration configuration) {
        // We expect all the parameters asociated with the DB to be defined later at
        // tenant storage.
        super(null, null, null);
    }
    
    @Override
    protected String getJdbcDriverName() {
        return "com.mysql.jdbc.Driver";
    }
    
    @Override
    public DbType getType() {
        return DbType.MYSQL;
    }
    
    @Override
    public String getSchemaName() {
        throw new UnsupportedOperationException("Multitenant DB can't provide schema name!");
    }
    
    @Override
    public void configureHibernate(org.hibernate.cfg.Configuration hibernateCfg) {
        super.configureHibernate(hibernateCfg);
        hibernateCfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
        hibernateCfg.setCurrentTenantIdentifierResolver(
                ApplicationServiceProvider.getInstance(WorkspaceTenantIdentifierResolver.class));
        // The database strategy maps each tenant identifier to its own database, reached through
        // the provider class named next.
        hibernateCfg.setProperty("hibernate.multiTenancy", "database");
        hibernateCfg.setProperty("hibernate.multi_tenant_connection_provider", 
                WorkspaceConnectionProvider.class.getCanonicalName());
    }
    
    @Override
    public boolean databaseExists(String schemaName) throws ClassNotFoundException 
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean tableExists(String schemaName, String tableName, Connection conn) throws SQLException 
    {
        if (schemaName != null) {
            // No schema prefix is possible here, so the check relies on conn already pointing at
            // the tenant's database.
            throw new IllegalArgumentException("Schema must be null in multitenant mode!");
        }
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // This is a probe query: any SQLException, whether from a missing table or another
            // failure, is read as the table not existing.
            stmt.executeQuery("select 1 from " + tableName.toLowerCase());
            return true;
        } catch (SQLException ex) {
            return false;
        } finally {
            DbUtils.closeSilently(stmt);
        }
    }
    
    /**
     * Not to be used.
     * Multitenant database! Use Hibernate to obtain DB connection for tenant! 
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public Connection getDatabaseConnection(String schemaName, boolean createDb) throws SQLException, 
            ClassNotFoundException {
        throw new UnsupportedOperationException(
                "Multitenant database. Use Hibernate to obtain DB connection for tenant!");
    }
}
