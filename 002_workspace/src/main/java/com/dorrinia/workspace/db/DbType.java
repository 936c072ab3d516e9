package com.dorrinia.workspace.db;

/**
 * Database server the store lives on.
 */
public enum DbType {
    /**
     * A switch over DbType needs a case for any constant added here.
     */
    DERBY,
    MYSQL
}
