/*
 * Registers this application in ZooKeeper through Zook as a service named "app", using the HTTP
 * port read from Tomcat over JMX. Either constructor supplies the Zook. registerApp builds the
 * service registrator once, and destroy closes the registrator and then the Zook. Both calls are
 * synchronized on the instance. After destroy, zook is null, so registerApp must not be called
 * again.
 */
package com.dorrinia.workspace.cloud;

import com.dorrinia.cloud.zoolib.ServiceRegistrator;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.logs.LogService;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.ProtocolHandler;
import org.apache.coyote.http11.Http11AprProtocol;
import org.apache.coyote.http11.Http11NioProtocol;

@Singleton
public class CloudOrchestration implements Orchestration {
	public static final String PATH_PREFIX = "/dorrinia";
	private Zook zook = null;
	private ServiceRegistrator serviceRegistrator = null;
	
	/**
	 * An empty or null connection string only changes the log level; Zook is still built with it
	 * under PATH_PREFIX.
	 */
	public CloudOrchestration(String connectionString) {
		if(!"".equals(connectionString) && connectionString!=null) {
			LogService.mainLogger().info("CloudOrchestration(\"" + connectionString + "\")");
		} else {
			LogService.mainLogger().warn("CloudOrchestration(\"" + connectionString + "\") - no zookeeper connection string defined");
		}
		zook = new Zook(connectionString, PATH_PREFIX);
	}
	
	/**
	 * The injected Zook becomes owned by this object: destroy closes it.
	 */
	@Inject
	public CloudOrchestration(Zook zook) {
		LogService.mainLogger().info("Cloud Orchestration started");
		this.zook = zook;
	}
	
	/**
	 * Finds Tomcat HTTP port via JMX.
	 * @return Returns TCP port or default HTTP port 80 if find fails.
	 */
	private int detectTomcatHttpPort() {
		// This runs outside the try, so an empty MBeanServer list throws to the caller instead of
		// falling back to 80.
		MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
		int serverPort = 80;
		try {
			// Get Catalina server from JMX.
			Server server;
			// Tries the Catalina domain first, and the Tomcat domain only if that MBean is not
			// found.
			try {
				ObjectName name = new ObjectName("Catalina","type","Server");
			    server = (Server) mBeanServer.getAttribute(name, "managedResource");	
			} catch (InstanceNotFoundException ex) {
				ObjectName name = new ObjectName("Tomcat","type","Server");
			    server = (Server) mBeanServer.getAttribute(name, "managedResource");
			}
			
			// Get TCP port for HTTP on any address.
		    Service[] services = server.findServices();
			for(Service service : services) {
				for(Connector connector : service.findConnectors()) {
					ProtocolHandler protocolHandler = connector.getProtocolHandler();
					// With an NIO http connector on 8080 and an https connector on 8443, only 8080
					// matches; AJP or https connectors never change serverPort.
					if (connector.getScheme().equalsIgnoreCase("http") &&
					  	(protocolHandler instanceof Http11AprProtocol 
					  						|| protocolHandler instanceof Http11NioProtocol 
					  		) ) {
						serverPort = connector.getPort();  // The last matching HTTP connector wins.
					}
				}
			}
			
		} catch(Exception ex) {
			// Any failure, including a bad cast, leaves the default 80.
			LogService.mainLogger().warn("Failed to detect Tomcat HTTP port.", ex);
		}
		return serverPort;
	}
	
	@Override
	public synchronized void registerApp() {
		LogService.mainLogger().info("CloudOrchestration.registerApp");
		// Repeated calls keep the first registrator, and the port is detected only once.
		if(serviceRegistrator == null) {
			serviceRegistrator = zook.newServiceRegistrator(
						com.dorrinia.cloud.zoolib.Service.builder().name("app").port(this.detectTomcatHttpPort()).build()
					);
		}
	}
	
	@Override
	public synchronized void destroy() {
		LogService.mainLogger().info("CloudOrchestration.destroy");
		// Nulling each field makes a second destroy call do nothing.
		if(serviceRegistrator!=null)  {
			serviceRegistrator.close();
			serviceRegistrator = null;
		}
		if(zook!=null)  {
			zook.close();
			zook = null;
		}
	}
}
