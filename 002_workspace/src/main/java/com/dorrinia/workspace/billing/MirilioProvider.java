package com.dorrinia.workspace.billing;

import com.dorrinia.cloud.zoolib.ConfigKeyReader;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.zilla.util.ZManager;
import com.dorrinia.zilla.util.ZManagerZook;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The provider of connection to Mirilio. 
 * 
 */
@Singleton
public class MirilioProvider {

    private ConfigKeyReader configReader;

    /**
     * Connection settings are read from the "zmanager" config root.
     */
    @Inject
    public void setZook(Zook zook) {
        this.configReader = zook.newConfigKeyReader("zmanager");
    }

    /**
     * Gets the connection to Mirilio.
     *
     * @return the ZManager instance, it should be closed after use.
     * @throws java.lang.Exception If the connection is not enabled.
     */
    public ZManager getManager() throws Exception {
        // Builds a new manager on each call; the caller must close its connections.
        ZManager zm = new ZManagerZook(configReader);
        if (!zm.isEnabled()) {
            LogService.mainLogger().warn("Mirilio billing system will not be accessible, "
                    + "to enable it set zmanager properties and z_enable=true.");
            // Throws after the warning, so callers never get a disabled manager.
            throw new Exception("Mirilio connection is not enabled.");
        }
        return zm;
    }

}
