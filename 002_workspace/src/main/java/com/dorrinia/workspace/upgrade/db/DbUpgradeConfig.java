package com.dorrinia.workspace.upgrade.db;

import com.dorrinia.workspace.db.DbType;

/**
 * What a store upgrade works on: the data directory with its files directory, the database type
 * and the schema holding the tables.
 */
public class DbUpgradeConfig {

    private final String dataDir;
    private final String filesDirName;
    /**
     * Chooses the Hibernate dialect: MYSQL for MySQL, any other value for Derby.
     */
    private final DbType dbType;
    /**
     * Used unquoted as the table prefix in upgrade SQL and as Hibernate's default schema.
     */
    private final String schemaName;

    public DbUpgradeConfig(String dataDir, String filesDirName, DbType dbType, String schemaName) {
        this.dataDir = dataDir;
        this.filesDirName = filesDirName;
        this.dbType = dbType;
        this.schemaName = schemaName;
    }

    public DbType getDbType() {
        return dbType;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
