/*
 * Checks that DBUpdateManager upgrades an in-memory Derby store. Starting from BETA7, the store
 * must end with a version row at the latest version, the new tables, and its own tables left in
 * place. Starting from BETA6 over a users table that cannot be altered, the upgrade must throw
 * SQLException and create neither the version table nor the items table.
 */
package com.dorrinia.workspace.upgrade.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.DerbyUserAuthenticator;
import com.dorrinia.workspace.db.DatabaseVersion;
import com.dorrinia.workspace.db.DbType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBUpdateManagerTest {

    @BeforeClass
    public static void keepDerbyLogInTarget() {
        // Set only when not already given, so a value passed on the command line is kept.
        if (System.getProperty("derby.stream.error.file") == null) {
            System.setProperty("derby.stream.error.file", "target/derby.log");
        }
    }

    private static Connection store(String name) throws SQLException {
        // the internal account passes whether or not another test turned on Derby authentication
        return DriverManager.getConnection("jdbc:derby:memory:" + name + ";create=true",
                DerbyUserAuthenticator.DATABASE_INTERNAL_USER, DerbyUserAuthenticator.DATABASE_INTERNAL_PASSWORD);
    }

    private static boolean hasTable(Connection c, String table) throws SQLException {
        // Derby stores unquoted names in upper case, so the tables are looked up as APP and
        // upper-case names.
        return c.getMetaData().getTables(null, "APP", table, null).next();
    }

    private static DbUpgradeConfig config() {
        return new DbUpgradeConfig("data", "files", DbType.DERBY, "app");
    }

    @Test
    public void legacyStoreGetsTheMappedTablesAndTheLatestVersion() throws Exception {
        Connection c = store("upgrade1");
        // A table that the upgrade does not map, which must still exist afterwards.
        c.createStatement().executeUpdate("create table app.legacy (id int)");

        // Upgrading from BETA7 must end at DatabaseVersion.latestVersion(), read back from the
        // version table below.
        new DBUpdateManager(c, DatabaseVersion.BETA7, config()).upgradeDatabase();

        ResultSet rs = c.createStatement().executeQuery("select version, created_ts from app.version");
        assertTrue(rs.next());
        assertEquals(DatabaseVersion.latestVersion(), DatabaseVersion.valueOf(rs.getString("version")));
        assertTrue(rs.getTimestamp("created_ts") != null);
        assertTrue(hasTable(c, "ITEMS") && hasTable(c, "EXTERNAL_SHARING") && hasTable(c, "LEGACY"));
        c.close();
    }

    @Test
    public void failedUpgradeLeavesTheStoreAsItWas() throws Exception {
        Connection c = store("upgrade2");
        // Derby adds no NOT NULL column (the user name) to an existing table
        c.createStatement().executeUpdate("create table app.users (id bigint not null primary key)");
        c.createStatement().executeUpdate("insert into app.users values (1)");
        try {
            // From BETA6 the upgrade has to change app.users, which fails with the row already in
            // it.
            new DBUpdateManager(c, DatabaseVersion.BETA6, config()).upgradeDatabase();
            fail("upgrade passed");
        } catch (SQLException expected) {
        }
        // Neither table the upgrade would create exists, so the failure left the store as it was.
        assertFalse(hasTable(c, "VERSION"));
        assertFalse(hasTable(c, "ITEMS"));
        c.close();
    }
}
