package com.dorrinia.workspace;

import com.dorrinia.workspace.logs.LogService;

import java.net.InetAddress;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.derby.drda.NetworkServerControl;

@Singleton
public class DerbyServerControl implements Service {
 
    public static final int DERBY_SERVER_PORT = 4061;
    private NetworkServerControl dbServerControl;
    private boolean externalDb;
    
    
    @Inject
    private DerbyServerControl(Configuration config) {
        // Cloud deployments always use an external database regardless of configuration.
        externalDb = ApplicationServiceProvider.isCloud() || Boolean.valueOf(config.getProperty("ExternalDb", "Enabled", "false"));
    }

    @Override
    @PostConstruct
    public void init() throws Exception {
        // no local Derby server when an external database is used
        if (externalDb) {
            return;
        }
        
        // Bound to localhost only, authenticated with the per-process internal credentials.
        dbServerControl = new NetworkServerControl(InetAddress.getByName("localhost"), DERBY_SERVER_PORT, DerbyUserAuthenticator.DATABASE_INTERNAL_USER, DerbyUserAuthenticator.DATABASE_INTERNAL_PASSWORD);
        startup();
        
        LogService.mainLogger().info("Derby service started.");
    }

    /**
     * Start failures are only logged, so the service stays up without the network server.
     */
    private void startup() {
        try {
            dbServerControl.start(null);
        } catch (Exception ex) {
            // log it, but don't fail
            LogService.mainLogger().error("Failed to start Derby network server", ex);
        }
    }

    @Override
    @PreDestroy
    public void shutdown() {        
        // no local Derby server when an external database is used
        if (externalDb) {
            return;
        }
        
        // The network server is stopped before the embedded engine it serves.
        try {
            if (dbServerControl != null) {
                dbServerControl.shutdown();
            }   
            // shut down the embedded Derby engine
            try {
                DriverManager.getConnection("jdbc:derby:;shutdown=true", DerbyUserAuthenticator.DATABASE_INTERNAL_USER, DerbyUserAuthenticator.DATABASE_INTERNAL_PASSWORD);
            } catch (SQLException ex) {
                // XJ015 is the normal result of an engine shutdown;
                // 08001 is tolerated only when no network server was created
                if (ex.getSQLState().equals("XJ015") || (ex.getSQLState().equals("08001") && dbServerControl == null)) { // yes this is ok
                } else {
                    throw ex;
                }
            }
        } catch (Exception ex) {
            LogService.mainLogger().error("Failed to shutdown Derby network server", ex);
        }
        // Logged even when shutdown failed.
        LogService.mainLogger().info("Derby service stopped.");
    }
    
}
