package com.dorrinia.workspace.db;

import com.mycila.inject.internal.guava.base.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.cfg.Configuration;

/**
 * A class that encapsulates all DB-specific settings.
 */
public abstract class DatabaseConfig {

    protected final String jdbcUrl;
    protected final String jdbcServerOnlyUrl;
    protected final String jdbcDbName;
    protected final String dbUser;
    protected final String dbPassword;

    protected DatabaseConfig(String jdbcUrl, String dbUser, String dbPassword) {
        // Derby URLs, and a null or empty URL, are never parsed, so jdbcServerOnlyUrl and
        // jdbcDbName stay null; only the URL, user and password fields are always non-null.
        if (Strings.isNullOrEmpty(jdbcUrl) || jdbcUrl.startsWith("jdbc:derby")) {
            jdbcServerOnlyUrl = null;
            jdbcDbName = null;
        } else { // Parsing other JDBC URL. We assume it contains DB name as last part of path
                 // ie. jdbc:mysql://localhost:3306/workspace

            Pattern pattern = Pattern.compile("(jdbc\\:(?:[^?]+)\\/)(\\w+)(?:\\?.*)?");
            Matcher matcher = pattern.matcher(jdbcUrl);
            if (! matcher.matches()) {
                throw new IllegalArgumentException("Unable to parse JDBC URL: " + jdbcUrl);
            }
            jdbcServerOnlyUrl = matcher.group(1);
            // The name must be word characters only, so a name with a hyphen or dot makes the
            // whole URL fail to match and the constructor throws.
            jdbcDbName = matcher.group(2);
        }
        // The null checks above run on the raw argument, so normalising only here keeps a null URL
        // on the unparsed branch.
        this.jdbcUrl = Strings.nullToEmpty(jdbcUrl);
        this.dbUser = Strings.nullToEmpty(dbUser);
        this.dbPassword = Strings.nullToEmpty(dbPassword);
    }

    /**
     * Sets DB-specific parameters to Hibernate config. Might be overriden to provide
     * extra Hibernate properties.
     * @param hibernateCfg Configuration to modify
     */
    public void configureHibernate(Configuration hibernateCfg) {
        // Subclasses call this first and then add their own properties, so a subclass setting one
        // of these keys after the call wins.
        hibernateCfg.setProperty("hibernate.connection.driver_class", getJdbcDriverName());
        hibernateCfg.setProperty("hibernate.connection.url", jdbcUrl);
        hibernateCfg.setProperty("hibernate.connection.username", dbUser);
        hibernateCfg.setProperty("hibernate.connection.password", dbPassword);
    }

    /** @return Full class name of database driver. ie org.apache.derby.jdbc.EmbeddedDriver */
    protected abstract String getJdbcDriverName();

    /** @return Type of database server */
    public abstract DbType getType();

    /**
     * @return Configured database schema name to be used for Hibernate
     * @throws UnsupportedOperationException If DB does not use schemas (ie in multitenant mode)
     */
    public abstract String getSchemaName();

    /**
     * @param schemaName DB schema name to be used
     * @return True if the database exists. False otherwise (tables not present or unavailable)
     */
    public abstract boolean databaseExists(String schemaName) throws ClassNotFoundException;

    /**
     * Checks if given table exists and is readable
     * @param schemaName DB schema name to be used. Should be null in multitenant mode
     * @param tableName Table name to verify.
     * @param conn Connection to use
     * @return True if the table exists. False otherwise
     */
    public abstract boolean tableExists(String schemaName, String tableName, Connection conn)
            throws SQLException;

    /**
     * Obtains a connection to the database. If the database does not exists
     * and createDb parameter is set to true, creates new database.
     *
     * @param schemaName Schema name if needed
     * @param createDb Should try to create database if Create is set to true.
     * @return Connection
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    public abstract Connection getDatabaseConnection(String schemaName, boolean createDb)
            throws SQLException, ClassNotFoundException;
}
