/*
 * Adds the cloud bindings: an assisted-inject factory for tenant licenses and a singleton
 * SolrServer client that reaches Solr through ZooKeeper.
 */
package com.dorrinia.workspace.modules;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.billing.licensing.CloudTenantLicenseFactory;
import com.dorrinia.workspace.billing.licensing.FreemiumCloudTenantLicense;
import com.dorrinia.workspace.billing.licensing.PremiumCloudTenantLicense;

import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.CloudSolrServer;

public class CloudModule extends AbstractModule {

    @Override
    protected void configure() {
        // FactoryModuleBuilder implements CloudTenantLicenseFactory with each license type bound
        // to itself, so its factory methods return those concrete classes built by Guice.
        install(new FactoryModuleBuilder()
                    .implement(FreemiumCloudTenantLicense.class, FreemiumCloudTenantLicense.class)
                    .implement(PremiumCloudTenantLicense.class, PremiumCloudTenantLicense.class)
                    .build(CloudTenantLicenseFactory.class));
    }

    @Provides
    @Singleton
    SolrServer provideSolrServer(Configuration configuration) {
        // With no ZkServerList configured, the address becomes just the prefix, "/dorrinia/solr"
        // by default.
        try {
            // The ZooKeeper address is the server list plus the path prefix plus "/solr", for
            // example "zk1:2181" + "/dorrinia" + "/solr".
            CloudSolrServer server = new CloudSolrServer(configuration.getProperty("CloudOptions", "ZkServerList", "")
                + configuration.getProperty("CloudOptions", "ZkPathPrefix", "/dorrinia") + "/solr");
            // Requests that name no collection go to "workspace".
            server.setDefaultCollection("workspace");
            return server;
        } catch (MalformedURLException ex) {
            Logger.getLogger(MainModule.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
    }
}
