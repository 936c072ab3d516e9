package com.dorrinia.workspace.db;

import com.dorrinia.common.db.DbUtils;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.logs.LogService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.service.jdbc.connections.internal.C3P0ConnectionProvider;

public class MySqlDbConfig extends DatabaseConfig {

	public MySqlDbConfig(Configuration configuration) {
        // A URL that the base pattern cannot split throws IllegalArgumentException here, at
        // construction.
        super(configuration.getProperty("ExternalDb", "DbUrl"), 
              configuration.getProperty("ExternalDb", "DbUser"), 
              configuration.getProperty("ExternalDb", "DbPwd"));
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
        return jdbcDbName;
    }

    @Override
    public void configureHibernate(org.hibernate.cfg.Configuration hibernateCfg) {
        super.configureHibernate(hibernateCfg);
        hibernateCfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
        hibernateCfg.setProperty("hibernate.default_schema", jdbcDbName);
        hibernateCfg.setProperty("hibernate.connection.generateSimpleParameterMetadata", "true");

        // Connection pooling
        hibernateCfg.setProperty("hibernate.connection.provider_class", C3P0ConnectionProvider.class.getCanonicalName());
        hibernateCfg.setProperty("hibernate.c3p0.max_size", "20");
        hibernateCfg.setProperty("hibernate.c3p0.min_size", "5");
        hibernateCfg.setProperty("hibernate.c3p0.max_statements", "0");
        // Zero disables c3p0 statement caching, and idle connections are dropped after 3600
        // seconds.
        hibernateCfg.setProperty("hibernate.c3p0.timeout", "3600");
        hibernateCfg.setProperty("hibernate.c3p0.idle_test_period", "120"); // in seconds
        hibernateCfg.setProperty("hibernate.c3p0.preferredTestQuery", "select 1");
    }

    @Override
    public boolean databaseExists(String schemaName) throws ClassNotFoundException {
        Connection conn = null;
        try {
            conn = getDatabaseConnection(schemaName, false);
            // The version table stands for the whole database: for database workspace, the probe
            // runs select 1 from workspace.version.
            return tableExists(schemaName, "version", conn);
        } catch (SQLException ex) {
            // Only SQLException is caught, so a missing driver class still propagates as
            // ClassNotFoundException.
            LogService.mainLogger().error("Database does not exists.", ex);
            return false;
        } finally {
            DbUtils.closeSilently(conn);
        }
    }

    @Override
    public boolean tableExists(String schemaName, String tableName, Connection conn) {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // Any SQLException, from a missing table to lacking privileges, yields false; the
            // table name is lowercased, but the schema name is used as given.
            stmt.executeQuery("select 1 from " + schemaName + "." + tableName.toLowerCase());
            return true;
        } catch (SQLException ex) {
            // TODO: Verify this works. Use function DESCRIBE tablename
            return false;
        } finally {
            DbUtils.closeSilently(stmt);
        }
    }

    
    @Override
    public Connection getDatabaseConnection(String schemaName, boolean createDb) throws SQLException, 
                ClassNotFoundException {
        Class.forName(getJdbcDriverName());
        Properties properties = new Properties();
        properties.setProperty("user", dbUser);
        properties.setProperty("password", dbPassword);
        // Connector/J option that returns all-zero DATETIME values as null instead of failing.
        properties.setProperty("zeroDateTimeBehavior", "convertToNull");        
        if (createDb) {        
            // Creating database (using server part of provided URL and DB name taken from it)
            Connection connection = DriverManager.getConnection(jdbcServerOnlyUrl, dbUser, dbPassword);
            Statement stmt = null;
            try {
                stmt = connection.createStatement();
                stmt.executeUpdate("CREATE DATABASE " + jdbcDbName);
            } finally {
                DbUtils.closeSilently(stmt);
            }
            return connection;
        } else {
            // Obtain connection to existing database
            return DriverManager.getConnection(jdbcUrl, properties);
        }
    }
}
