package com.dorrinia.workspace.upgrade.db;

import com.dorrinia.workspace.db.DatabaseVersion;
import com.dorrinia.workspace.db.DbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.DerbyTenSixDialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.tool.hbm2ddl.SchemaUpdateScript;

/**
 * Upgrades a store of an older version to the schema of the current mapping and records the
 * latest version in the VERSION table.
 * <p>
 * The tables and columns the mapping has and the store lacks are added (the store's data is
 * kept, nothing is dropped). Stores older than the VERSION table get it.
 */
public class DBUpdateManager {

    private static final String HIBERNATE_CONFIG_RESOURCE = "com/dorrinia/workspace/hibernate.cfg.xml";

    private final Connection connection;
    private final DatabaseVersion fromVersion;
    private final DbUpgradeConfig config;

    public DBUpdateManager(Connection connection, DatabaseVersion fromVersion, DbUpgradeConfig config) {
        this.connection = connection;
        this.fromVersion = fromVersion;
        this.config = config;
    }

    /**
     * Runs as one transaction, so a failed upgrade leaves the store as it was where the database
     * rolls back DDL (Derby; MySQL commits each DDL statement).
     */
    public void upgradeDatabase() throws SQLException {
        boolean autoCommit = connection.getAutoCommit();
        boolean committed = false;
        connection.setAutoCommit(false);
        try {
            updateSchema();
            recordVersion();
            connection.commit();
            committed = true;
        } finally {
            // Rolls back on any exception, checked or runtime, because committed is set only after
            // commit returns.
            if (!committed) {
                connection.rollback();
            }
            // The caller's auto-commit mode is restored whatever the outcome.
            connection.setAutoCommit(autoCommit);
        }
    }

    private void updateSchema() throws SQLException {
        Configuration cfg = new Configuration();
        cfg.setProperty(Environment.DEFAULT_SCHEMA, config.getSchemaName());
        cfg.configure(HIBERNATE_CONFIG_RESOURCE);
        // Any type other than MYSQL gets the Derby dialect.
        Dialect dialect = config.getDbType() == DbType.MYSQL ? new MySQL5InnoDBDialect() : new DerbyTenSixDialect();

        // Compares the mapping with the live store through this same connection, so the scripts
        // cover only what the store lacks.
        List<SchemaUpdateScript> scripts = cfg.generateSchemaUpdateScriptList(dialect, new DatabaseMetadata(connection, dialect, cfg));
        Statement statement = connection.createStatement();
        try {
            for (SchemaUpdateScript script : scripts) {
                try {
                    statement.executeUpdate(script.getScript());
                } catch (SQLException ex) {
                    // quiet statements may fail, e.g. dropping a unique key before it is (re)created
                    if (!script.isQuiet()) {
                        throw ex;
                    }
                }
            }
        } finally {
            statement.close();
        }
    }

    private void recordVersion() throws SQLException {
        // The schema name is put into the SQL unquoted, so it must be a plain identifier.
        String table = config.getSchemaName() + ".version";
        Statement statement = connection.createStatement();
        PreparedStatement update = null;
        try {
            // BETA6 and BETA7 stores have no version table yet
            if (fromVersion.compareTo(DatabaseVersion.BETA7) <= 0) {
                // created_ts holds the time of the upgrade; the insert below adds the table's only
                // row.
                statement.executeUpdate("create table " + table + " (version varchar(20), created_ts timestamp)");
                update = connection.prepareStatement("insert into " + table + " values (?, current_timestamp)");
            } else {
                // Stores from after BETA7 already have a row; this sets the version on every row.
                update = connection.prepareStatement("update " + table + " set version = ?");
            }
            // Always records the latest version, not the step after fromVersion, since one run
            // brings the whole store up to date.
            update.setString(1, DatabaseVersion.latestVersion().toString());
            update.executeUpdate();
        } finally {
            if (update != null) {
                update.close();
            }
            statement.close();
        }
    }
}
