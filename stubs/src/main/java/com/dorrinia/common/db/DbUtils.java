// Stand-in for the maker's common library class com.dorrinia.common.db.DbUtils, which no registry serves:
// quiet closing of JDBC objects and switching a MySQL connection to another schema.
package com.dorrinia.common.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DbUtils {

    private DbUtils() {
    }

    /**
     * Closes whichever of the three is not null, ignoring errors.
     */
    public static void closeSilently(ResultSet r, Statement s, Connection c) {
        if (r != null) {
            try {
                r.close();
            } catch (SQLException ignore) {
            }
        }
        closeSilently(s);
        closeSilently(c);
    }

    public static void closeSilently(Statement s) {
        if (s != null) {
            try {
                s.close();
            } catch (SQLException ignore) {
            }
        }
    }

    public static void closeSilently(Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (SQLException ignore) {
            }
        }
    }

    /**
     * Makes the schema the connection's current one; in MySQL a schema is a database, so this is
     * "use schema".
     */
    public static void useSchemaMysql(Connection c, String schema) throws SQLException {
        c.setCatalog(schema);
    }
}
