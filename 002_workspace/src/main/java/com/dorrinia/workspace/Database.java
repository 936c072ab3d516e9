/*
 * Builds the Hibernate session factory from the database config, the search settings and a bundled
 * XML resource, then gives out thread-bound sessions and transaction helpers. In single-tenant
 * mode, init(InitParameters) creates the schema and version table when the schema is missing, or
 * upgrades a store whose version is not the latest. It then reads the creation timestamp, installs
 * the free-space interceptor, recalculates free space and seeds an initial group and user on a
 * fresh store. Multitenant mode only builds the factory, and isCorrectVersion checks the version
 * later. init(InitParameters) must run before any session method or setupDatabaseLogin.
 */
package com.dorrinia.workspace;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.common.db.DbUtils;
import com.dorrinia.workspace.db.DatabaseConfig;
import com.dorrinia.workspace.db.DatabaseVersion;
import com.dorrinia.workspace.filestore.counter.FreeSpaceCounter;
import com.dorrinia.workspace.filestore.counter.FreeSpaceInterceptor;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.search.FilteringLuceneBackendQueueProcessor;
import com.dorrinia.workspace.search.solr.SolrBackendQueueProcessor;
import com.dorrinia.workspace.upgrade.db.DBUpdateManager;
import com.dorrinia.workspace.upgrade.db.DbUpgradeConfig;
import com.dorrinia.workspace.utils.TransactionUnit;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.context.internal.ThreadLocalSessionContext;
import org.hibernate.criterion.Restrictions;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.tool.hbm2ddl.SchemaExport;

/**
 * Provides access to database.
 * <p>
 * During initialization the service establishes connection to database server
 * and provides factory for opening database sessions: {@link #getSession()}.
 * <p>
 * When fetching objects from database 
 * users work with sessions and transactions that are very closely related to 
 * the sessions. Therefore majority of public methods that work with sessions 
 * and transactions are in this file.
 */
@Singleton
public class Database implements Service {

    /**
     * Holds one row with the version name and creation timestamp; written by createVersionTable
     * and read by determineStoreVersion and determineDatabaseCreateDate.
     */
    private static final String VERSION_TABLE_NAME = "VERSION";
    /**
     * An instance field, not a static one, so each Database holds its own pessimistic-write lock
     * options.
     */
    public final LockOptions PESIMISTIC_WRITE = new LockOptions(LockMode.PESSIMISTIC_WRITE);

    /**
     * Params that must be applied during the initialization.
     */
    public static class InitParameters {

        /**
         * Passed by setupDatabaseLogin to createOrUpdateAdminUser; single-tenant init only checks
         * that the parameters object is non-null before creating a store.
         */
        public User adminUser;

        public InitParameters(User adminUser) {
            this.adminUser = adminUser;
        }
    }
    /**
     * Classpath resource applied by configure() after the dbConfig and search properties have been
     * set.
     */
    private static final String HIBERNATE_CONFIG_RESOURCE =
            "com/dorrinia/workspace/hibernate.cfg.xml";
    /**
     * Stays null until init(InitParameters) builds it, so getSession, unbindSession and the
     * transaction helpers only work after init.
     */
    private SessionFactory sessionFactory;
    private final Configuration configuration;
    /**
     * Arrives by setter injection after construction; the interceptor and the single-tenant
     * recalculation both use it.
     */
    private FreeSpaceCounter freeSpaceCounter;
    private final DatabaseConfig dbConfig;

    @Inject
    public Database(Configuration configuration, DatabaseConfig databaseConfig) {
        this.configuration = configuration;
        this.dbConfig = databaseConfig;
    }

    @Inject
    public void setFreeSpaceCounter(FreeSpaceCounter freeSpaceCounter) {
        this.freeSpaceCounter = freeSpaceCounter;
    }
    /**
     * Filled only by single-tenant init through determineDatabaseCreateDate; stays null in
     * multitenant mode.
     */
    private Date databaseCreateDate = null;

    /**
     * Does nothing; the real startup is init(InitParameters), which callers must invoke
     * themselves.
     */
    @Override
    public void init() {
    }

    /**
     * With external search the index is kept in memory and work goes to the Solr processor;
     * otherwise the index lives on disk under "index" in the data directory, for example
     * <data>/index, with the filtering Lucene processor.
     */
    private void configureSearch(org.hibernate.cfg.Configuration cfg) {
        if (configuration.isExternalSearch()) {
            cfg.setProperty("hibernate.search.default.directory_provider", "org.hibernate.search.store.impl.RAMDirectoryProvider");
            cfg.setProperty("hibernate.search.default.worker.backend", SolrBackendQueueProcessor.class.getCanonicalName());
        } else {
            cfg.setProperty("hibernate.search.default.directory_provider", "org.hibernate.search.store.impl.FSDirectoryProvider");
            cfg.setProperty("hibernate.search.default.worker.backend", FilteringLuceneBackendQueueProcessor.class.getCanonicalName());
            String indexDir = new File(configuration.getDataDirectory(), "index").getAbsolutePath();
            cfg.setProperty("hibernate.search.default.indexBase", indexDir);
        }
    }

    /**
     * Opens connection to the database.
     * <p>
     * If the database doesn't exist, it is created and filled with initial data.
     */
    public boolean init(InitParameters params) throws Exception {
        org.hibernate.cfg.Configuration hibernateCfg = new org.hibernate.cfg.Configuration();
        // The programmatic properties are set first and the XML resource is applied after them, so
        // both feed the same Configuration before the factory is built.
        dbConfig.configureHibernate(hibernateCfg);
        configureSearch(hibernateCfg);
        hibernateCfg.configure(HIBERNATE_CONFIG_RESOURCE);

        if (configuration.isMultitenant()) {
            return initMultitenant(hibernateCfg);
        } else {
            return initSingletenant(params, hibernateCfg);
        }
    }

    private boolean initSingletenant(InitParameters params, org.hibernate.cfg.Configuration hibernateCfg) throws WorkspaceServerException, IOException, SQLException, ClassNotFoundException, HibernateException, Exception {
        boolean isFreshDatabase = false;
        // A missing schema with null params fails with STORE_NOT_FOUND, so a new store is only
        // created when the caller supplies init parameters.
        if (!dbConfig.databaseExists(dbConfig.getSchemaName())) {
            if (params == null) {
                throw new WorkspaceServerException(ErrorCode.STORE_NOT_FOUND);
            }
            createDatabase(hibernateCfg);
            // A store created here records IndexVersion "3" in the Properties table of the
            // configuration.
            configuration.setProperty("Properties", "IndexVersion", "3");
            isFreshDatabase = true;
        } else {
            upgradeDatabaseIfNecessary();
        }
        // Runs for both new and existing stores and reads the version table over its own JDBC
        // connection, before the session factory exists.
        determineDatabaseCreateDate();
        // The interceptor has to be set before buildSessionFactory for sessions to carry it; it
        // gets both the counter and this Database.
        hibernateCfg.setInterceptor(new FreeSpaceInterceptor(freeSpaceCounter, this));
        sessionFactory = hibernateCfg.buildSessionFactory();
        // The recalculation runs inside a TransactionUnit whose transaction enables the
        // visibleItems filter, so queries made by recalculateValue see that filter applied.
        new TransactionUnit() {
            @Override
            protected void process(Session session) throws Exception {
                freeSpaceCounter.recalculateValue();
            }

            @Override
            protected Transaction startTransaction(Session session) {
                Transaction tx = super.startTransaction(session);
                session.enableFilter("visibleItems");
                return tx;
            }
        }.start();

        // Seeding waits until the session factory exists, because createInitialUsersAndGroups
        // opens a session.
        if (isFreshDatabase) {
            createInitialUsersAndGroups();
        }

        LogService.mainLogger().info("Database Service started.");
        // True only when this call created the store.
        return isFreshDatabase;
    }

    /**
     * Skips schema creation, upgrade, the interceptor and the create date, and always returns
     * false.
     */
    private boolean initMultitenant(org.hibernate.cfg.Configuration hibernateCfg) {
        sessionFactory = hibernateCfg.buildSessionFactory();
        return false;
    }

    /**
     * In single-tenant mode init has already upgraded the store, so this returns true; otherwise
     * it reads the version over the current session's connection and treats any HibernateException
     * as a wrong version.
     */
    public boolean isCorrectVersion() {
        if (!configuration.isMultitenant()) {
            return true;
        }
        try {
            DatabaseVersion currentVersion = getSession().doReturningWork(new ReturningWork<DatabaseVersion>() {
                @Override
                public DatabaseVersion execute(Connection connection) throws SQLException {
                    return determineStoreVersion(connection, null);
                }
            });

            return currentVersion == DatabaseVersion.latestVersion();
        } catch (HibernateException ex) {
            return false;
        }
    }

    /**
     * With a null schemaName the table names are unqualified. Without a version table, the catalog
     * is checked for an IS_DELETED column on USERS: present gives BETA7, absent gives BETA6.
     * Otherwise the first row's name is mapped by enum name, so "BETA7" gives BETA7; an unknown
     * name or an empty table throws SQLException.
     */
    private DatabaseVersion determineStoreVersion(Connection connection, String schemaName) throws SQLException {
        DatabaseVersion version;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.createStatement();
            String schemaString = schemaName != null ? schemaName + "." : "";
            if (!dbConfig.tableExists(schemaName, VERSION_TABLE_NAME, connection)) {
                resultSet = statement.executeQuery("select * from SYS.SYSCOLUMNS where columnname = 'IS_DELETED' and referenceid = (select referenceid from SYS.SYSTABLES where TABLENAME = 'USERS')");
                return (resultSet.next() ? DatabaseVersion.BETA7 : DatabaseVersion.BETA6);
            }

            resultSet = statement.executeQuery("select version from " + schemaString + "version");

            if (resultSet.next()) {
                String versionStr = resultSet.getString("version");
                try {
                    version = DatabaseVersion.valueOf(versionStr);
                } catch (IllegalArgumentException e) {
                    LogService.mainLogger().error(String.format("Unknown database version (%s) found. Cannot perform upgrade.", versionStr));
                    throw new SQLException("Unknown database version");
                }
            } else {
                throw new SQLException("Select from VERSION didn't return any rows.");
            }
        } finally {
            // Closes only the result set and statement; the connection belongs to the caller.
            DbUtils.closeSilently(resultSet, statement, null);
        }
        return version;
    }

    /**
     * Opens a non-creating connection on the configured schema and keeps created_ts from the first
     * row; an empty version table throws SQLException, which aborts init.
     */
    private void determineDatabaseCreateDate() throws ClassNotFoundException, SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            connection = dbConfig.getDatabaseConnection(dbConfig.getSchemaName(), false);
            statement = connection.createStatement();
            resultSet = statement.executeQuery("select created_ts from " + dbConfig.getSchemaName() + ".version");
            if (resultSet.next()) {
                databaseCreateDate = resultSet.getTimestamp("created_ts");
            } else {
                throw new SQLException("Select from VERSION didn't return any rows.");
            }
        } finally {
            DbUtils.closeSilently(resultSet, statement, connection);
        }
    }

    /**
     * Upgrades only when the stored version differs from the latest, running DBUpdateManager on
     * the same connection with a config built from the data directory, "files", the database type
     * and the schema. The connection is closed in finally even if the upgrade throws, and the
     * exception still propagates.
     */
    private void upgradeDatabaseIfNecessary() throws Exception {
        Connection connection = dbConfig.getDatabaseConnection(dbConfig.getSchemaName(), false);
        try {
            DatabaseVersion storeVersion = determineStoreVersion(connection, dbConfig.getSchemaName());
            LogService.mainLogger().info(String.format("Found database version %s.", storeVersion.toString()));

            if (storeVersion != DatabaseVersion.latestVersion()) {
                LogService.mainLogger().info("Upgrading database...");

                DbUpgradeConfig dbUpgradeConfig = new DbUpgradeConfig(configuration.getDataDirectory().getAbsolutePath(),
                        "files", dbConfig.getType(), dbConfig.getSchemaName());
                DBUpdateManager dBUpdateManager = new DBUpdateManager(connection, storeVersion, dbUpgradeConfig);
                dBUpdateManager.upgradeDatabase();

                LogService.mainLogger().info(String.format("Database upgrade performed successfully. "
                        + "Current database version is %s", DatabaseVersion.latestVersion()));
            }
        } finally {
            DbUtils.closeSilently(connection);
        }
    }

    private void exportData(Connection connection, String path) {
        Statement statement = null;
        PreparedStatement exportSt = null;
        try {
            statement = connection.createStatement();
            exportSt = connection.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE "
                    + "('APP', ?, ?, null, null, null)");

            ResultSet resultSet = statement.executeQuery("select tablename from SYS.SYStables where SCHEMAid = (select schemaid from sys.sysschemas where schemaname = 'APP')");
            while (resultSet.next()) {
                try {
                    String tableName = resultSet.getString("TABLENAME");
                    String filePath = path + "/" + tableName + ".sql";

                    exportSt.setString(1, tableName);
                    exportSt.setString(2, filePath);
                    exportSt.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                statement.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Closes connection to the database.
     */
    @Override
    @PreDestroy
    public void shutdown() {
        // Null when init never ran; the stop message is logged either way.
        if (sessionFactory != null) {
            sessionFactory.close();
        }

        LogService.mainLogger().info("Database service stopped.");
    }

    /**
     * Returns an instance of {@link org.hibernate.Session} that allows to work
     * with a database transaction.
     * NOTE: always commit started transaction.
     */
    public Session getFreshSession() {
        // Unbinding first makes getCurrentSession open a new session instead of returning one
        // already bound to this thread.
        unbindSession();
        return getSession();
    }

    /**
     * Returns the session bound to the current thread by the factory's session context.
     */
    public Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    public void unbindSession() {
        ThreadLocalSessionContext.unbind(sessionFactory);
    }

    /**
     * Commits the transaction associated with opened session.
     */
    public void commitTransaction() {
        // Throws instead of committing when the current session has no active transaction, for
        // example after it was already committed.
        Transaction tx = getSession().getTransaction();
        if (tx.isActive()) {
            tx.commit();
        } else {
            throw new IllegalStateException(
                    "Attempted to commit transaction, but no transaction is active");
        }
    }

    /**
     * Creates the initial "Everyone" group and the deleted external guest user.
     */
    private void createInitialUsersAndGroups() {

        // Use a fresh session.
        Session session = getFreshSession();
        // Seeding runs in its own transaction on a fresh session, apart from any session left
        // bound to the thread.
        Transaction tx = session.beginTransaction();

        UserGroup everyoneGroup = new UserGroup();
        everyoneGroup.setGroupName("Everyone");
        session.save(everyoneGroup);

        User externalGuest = new User();
        externalGuest.setUserName("externalguest");
        externalGuest.setFullName("Guest");
        externalGuest.setPassword("");
        // The guest account is saved already marked deleted and with an empty password.
        externalGuest.setDeleted(true);
        session.save(externalGuest);

        tx.commit();
    }

    /**
     * Looks the user up by name. With no match the given object is created and its id is used.
     * Otherwise the first match takes the given local properties and is enabled and undeleted, and
     * the changes are written when the transaction commits.
     */
    private long createOrUpdateAdminUser(User adminUser) {
        // create or update user
        Session session = getFreshSession();
        Transaction tx = session.beginTransaction();

        List<User> users = User.getByName(adminUser.getUserName());
        long adminUserId;
        if (users.isEmpty()) {
            User.create(adminUser);
            adminUserId = adminUser.getId();
            LogService.configLogger().info(String.format("Created admin user "
                    + "%s (id=%d)", adminUser.getUserName(), adminUserId));
        } else {
            User existingUser = users.get(0);
            existingUser.toLocalObject();
            existingUser.setLocalProperties(adminUser);
            existingUser.setEnabled(true);
            existingUser.setDeleted(false);
            adminUserId = existingUser.getId();
            LogService.configLogger().info(String.format("Updated user %s (id=%d)"
                    + " as an admin user", adminUser.getUserName(), adminUserId));
        }
        tx.commit();
        return adminUserId;
    }

    public void setupDatabaseLogin(InitParameters params) {
        // Multitenant mode skips admin setup entirely.
        if (!configuration.isMultitenant()) {
            if (params != null) {
                createOrUpdateAdminUser(params.adminUser);
            }

            Session session = getFreshSession();
            Transaction tx = session.beginTransaction();

            // With the notDeletedObjects filter on, only users that pass it and hold FULL_ADMIN
            // are collected and registered with DerbyUserAuthenticator.
            session.enableFilter("notDeletedObjects");
            Set<User> admins = new HashSet<User>();
            admins.addAll(session.createCriteria(User.class)
                    .add(Restrictions.eq("adminRole", AdminRole.FULL_ADMIN.toString()))
                    .list());

            for (User user : admins) {
                // set permissions for admin
                DerbyUserAuthenticator.addAdminUser(user.getUserName(), user.getDomainName(), user.getPassword());
            }

            tx.commit();
        }
    }

    /**
     * Opens the connection with the create flag on, turns SchemaExport logging off while the
     * schema is created from the mappings and restores the previous level afterwards, then adds
     * the version table.
     */
    protected void createDatabase(org.hibernate.cfg.Configuration cfg) throws SQLException, ClassNotFoundException {
        LogService.mainLogger().info(String.format("Creating database  in directory %s", System.getProperty("derby.system.home")));

        Connection connection = null;
        try {
            connection = dbConfig.getDatabaseConnection(dbConfig.getSchemaName(), true);
            final Level levelBackup = LogManager.getLogger("org.hibernate.tool.hbm2ddl.SchemaExport").getLevel();
            LogManager.getLogger("org.hibernate.tool.hbm2ddl.SchemaExport").setLevel(Level.OFF);
            SchemaExport export = new SchemaExport(cfg, connection);
            // Creates the schema directly on the database without printing the script.
            export.create(false, true);
            LogManager.getLogger("org.hibernate.tool.hbm2ddl.SchemaExport").setLevel(levelBackup);
            createVersionTable(connection);
        } finally {
            DbUtils.closeSilently(connection);
        }
    }

    private void createVersionTable(Connection connection) throws SQLException {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            String schemaName = dbConfig.getSchemaName();
            // Creates the single version row, holding the latest version name and the database's
            // current timestamp, that determineStoreVersion and determineDatabaseCreateDate read
            // later.
            statement.executeUpdate("create table " + schemaName + ".version "
                    + "(version varchar(20), created_ts timestamp)");

            statement.executeUpdate("insert into " + schemaName + ".version values "
                    + "('" + DatabaseVersion.latestVersion().toString() + "', current_timestamp)");

        } finally {
            DbUtils.closeSilently(statement);
        }
    }

    /**
     * Null before single-tenant init and in multitenant mode.
     */
    public Date getDatabaseCreateDate() {
        return databaseCreateDate;
    }
}
