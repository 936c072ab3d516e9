/*
 * Configures an embedded Derby database stored under the workspace data directory, with a fixed
 * user and password. configureHibernate adds the base connection settings, Derby system properties
 * and a c3p0 pool, while getDatabaseConnection opens its own unpooled DriverManager connection.
 * Derby resolves the relative database name against derby.system.home, and databaseExists checks
 * that same directory.
 */
package com.dorrinia.workspace.db;

import com.dorrinia.common.db.DbUtils;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.DerbyUserAuthenticator;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.service.jdbc.connections.internal.C3P0ConnectionProvider;

public class DerbyDbConfig extends DatabaseConfig {

    private static final String DERBY_AUTH_PROVIDER = "derby.authentication.provider";
    /**
     * Used both in the JDBC URL (jdbc:derby:db) and as the directory name that databaseExists
     * looks for, so the two stay in step.
     */
    private static final String DATABASE_NAME = "db";

    private final Configuration configuration;

    public DerbyDbConfig(Configuration configuration) {
        // The URL starts with jdbc:derby, so the base constructor skips URL parsing and leaves the
        // server-only URL and database name null.
        super(String.format("jdbc:derby:%s", DATABASE_NAME), "wkspace__", DerbyUserAuthenticator.DATABASE_INTERNAL_PASSWORD);
        this.configuration = configuration;
    }

    @Override
    protected String getJdbcDriverName() {
        return "org.apache.derby.jdbc.EmbeddedDriver";
    }

    @Override
    public DbType getType() {
        return DbType.DERBY;
    }

    @Override
    public String getSchemaName() {
        return "app";
    }

    @Override
    public void configureHibernate(org.hibernate.cfg.Configuration hibernateCfg) {
        super.configureHibernate(hibernateCfg);

        // These are JVM-wide system properties, and Derby reads them when its embedded engine
        // starts rather than per connection.
        System.setProperty("derby.system.home", configuration.getDataDirectory().getAbsolutePath());
        System.setProperty("derby.connection.requireAuthentication", "true");
        System.setProperty(DERBY_AUTH_PROVIDER, "com.dorrinia.workspace.DerbyUserAuthenticator");

        // Lock timeouts
        System.setProperty("derby.locks.waitTimeout", "90");
        // Both values are in seconds: a lock wait gives up after 90, and deadlock detection starts
        // after 60.
        System.setProperty("derby.locks.deadlockTimeout", "60");

        hibernateCfg.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyTenSixDialect");
        hibernateCfg.setProperty("hibernate.default_schema", "app");

        // Connection pooling
        hibernateCfg.setProperty("hibernate.connection.provider_class", C3P0ConnectionProvider.class.getCanonicalName());
        hibernateCfg.setProperty("hibernate.c3p0.max_size", "20");
        hibernateCfg.setProperty("hibernate.c3p0.min_size", "5");
        hibernateCfg.setProperty("hibernate.c3p0.max_statements", "0");
        hibernateCfg.setProperty("hibernate.c3p0.timeout", "3600");
        hibernateCfg.setProperty("hibernate.c3p0.idle_test_period", "120"); // in seconds
        hibernateCfg.setProperty("hibernate.c3p0.preferredTestQuery", "select 1");
    }

    @Override
    public boolean databaseExists(String schemaName) throws ClassNotFoundException {
        // TODO: Find more comprehensive approach to verify whether database is valid
        File databasePath = new File(configuration.getDataDirectory(), DATABASE_NAME);
        // True only if dataDirectory/db is a directory; its contents are not inspected, and
        // schemaName is ignored.
        return databasePath.isDirectory();
    }

    @Override
    public boolean tableExists(String schemaName, String tableName, Connection conn) throws SQLException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            // Matches tableName exactly against the catalog and ignores schemaName, so a table of
            // that name in any schema counts.
            statement = conn.prepareStatement("select * from SYS.SYSTABLES where tablename = ?");
            statement.setString(1, tableName);
            resultSet = statement.executeQuery();
            return resultSet.next();
        } finally {
            // conn is left out of the close call, so it stays owned by the caller.
            DbUtils.closeSilently(resultSet, statement, null);
        }
    }

    @Override
    public Connection getDatabaseConnection(String schemaName, boolean createDb) throws SQLException, ClassNotFoundException {
        Class.forName(getJdbcDriverName());
        Properties properties = new Properties();
        properties.setProperty("user", dbUser);
        properties.setProperty("password", dbPassword);
        if (createDb) {
            // Derby's create attribute makes the database if it is absent and otherwise just
            // connects to it.
            properties.setProperty("create", "true");
        }
        return DriverManager.getConnection(jdbcUrl, properties);
    }

}
