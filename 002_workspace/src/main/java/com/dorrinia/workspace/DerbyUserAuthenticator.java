/*
 * Decides who may open a Derby database connection. The built-in internal account is checked
 * against a password generated when the class loads. Registered admin users are checked either
 * against a local password value or through the configured directory service. addAdminUser and
 * removeAdminUser update a static map that authenticateUser reads, so an admin can connect only
 * while registered. DerbyServerControl uses the same internal credentials to start the network
 * server and to shut down the engine.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.directory.DirectoryService;
import com.dorrinia.workspace.directory.DirectoryServiceException;
import com.dorrinia.workspace.directory.DirectoryServiceManager;
import com.dorrinia.workspace.logs.LogService;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.apache.derby.authentication.UserAuthenticator;

public class DerbyUserAuthenticator implements UserAuthenticator {
    public final static String DATABASE_INTERNAL_USER = "wkspace__";
    /**
     * Generated on every class load from 16 random bytes hex-encoded into 32 characters, so it
     * lasts only for the life of the JVM and is never stored.
     */
    public final static String DATABASE_INTERNAL_PASSWORD;
    static {
        Random generator = new SecureRandom();
        byte[] bytes = new byte[16];
        generator.nextBytes(bytes);
        final String pwd = new String(Hex.encodeHex(bytes));
        DATABASE_INTERNAL_PASSWORD = pwd;
    }
    /**
     * password is either a value that PasswordChecker recognises as local, checked in process, or
     * otherwise a login handed to the directory service together with domainName.
     */
    public static class UserRecord {
        public String domainName;
        public String password;
        
        UserRecord(String domainName, String password) {
            this.domainName = domainName;
            this.password = password;
        }
    }
    
    /**
     * Synchronized because registration and Derby's authentication calls may come from different
     * threads. Putting the same name again replaces the earlier record.
     */
    private static Map<String, UserRecord> adminUsers = Collections.synchronizedMap(new HashMap<String, UserRecord>());

    @Override
    public boolean authenticateUser(String userName, String userPassword, String databaseName, Properties info) throws SQLException {
        // The internal account skips the admin map and the directory service entirely.
        if (DATABASE_INTERNAL_USER.equals(userName)) {
            return DATABASE_INTERNAL_PASSWORD.equals(userPassword);
        } else {
            UserRecord record = adminUsers.get(userName);
            if (record == null) {
                LogService.securityLogger().warn(String.format("Database SQL console: authentication failure for user %s - no admin permissions.", userName));
                return false;
            }
            if (PasswordChecker.isLocalPassword(record.password)) {
                PasswordChecker ps = new PasswordChecker(record.password);
                if (ps.checkPassword(userPassword)) {
                    LogService.configLogger().info(String.format("User %s: logged into database SQL console.", userName));
                    return true;
                } else {
                    LogService.securityLogger().warn(String.format("Database SQL console: authentication failure for user %s - wrong credentials.", userName));
                    return false;
                }
            } else {
                DirectoryServiceManager manager = ApplicationServiceProvider.getInstance(DirectoryServiceManager.class);
                DirectoryService dc = manager.get();
                if (dc == null) {
                    LogService.securityLogger().warn(String.format("Database SQL console: authentication failure for user %s - directory service not configured.", userName));
                    return false;
                }
                boolean dcResult = false;
                try {
                    // Any non-null result from the directory counts as success. A
                    // DirectoryServiceException is logged and treated as a failed login instead of
                    // being passed on to Derby.
                    dcResult = dc.authenticateUser(userName, record.domainName, userPassword) != null;
                } catch (DirectoryServiceException ex) {
                    LogService.mainLogger().warn(String.format("Database SQL admin console: authentication failure for user %s.", userName), ex);
                    dcResult = false;
                }
                if (dcResult) {
                    LogService.configLogger().info(String.format("User %s: logged into database SQL console.", userName));
                } else {
                    LogService.securityLogger().warn(String.format("Database SQL admin console: authentication failure for user %s - wrong credentials.", userName));
                }
                return dcResult;
            }
        }
    }
    
    
    public static void addAdminUser(String userName, String domainName, String password) {
        adminUsers.put(userName, new UserRecord(domainName, password));
    }
    
    public static void removeAdminUser(String userName) {
        adminUsers.remove(userName);
    }
}
