/*
 * Reads Tomcat state through the platform MBean server: connectors from the Catalina ThreadPool
 * MBeans, and user sessions from the Manager MBean of the root context. Each ThreadPool MBean
 * becomes a ServerConnector, which the admin and HTTPS checks and the startup log use. After a
 * ContextInitializedEvent, a task on the single static executor waits three seconds and logs each
 * connector's state; shutdown interrupts it. Sessions are listed as WebSession values built from
 * string session attributes, and a WebSession can expire its own session through the same Manager
 * MBean.
 */
package com.dorrinia.workspace;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Singleton;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.app.ClientType;
import com.dorrinia.workspace.events.ContextInitializedEvent;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.ComparatorUtils;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.OperationsException;

import org.json.JSONObject;

@Singleton
public class ServerStatus
{
	/**
	 * Snapshot of one session that has a principal name, with JSON, sorting and expiry helpers.
	 */
	public static class WebSession
	{
		private String sessionId;
		private String userName;
		private String clientAddress;
		private String expirationTime;
		private ApplicationType component;
		private ClientType clientType;
		private boolean isSecure;

		public WebSession(
			String sessionId,
			String userName,
			String clientAddress,
			String expirationTime,
			ApplicationType component,
			ClientType type,
			boolean isSecure
        ){
			this.sessionId = sessionId;
			this.userName = userName;
			this.clientAddress = clientAddress;
			this.expirationTime = expirationTime;
			this.component = component;
			this.isSecure = isSecure;
			clientType = type;
		}

		public String getClientAddress()
		{
			return clientAddress;
		}

		public ApplicationType getComponent()
		{
			return component;
		}

		public String getExpirationTime()
		{
			return expirationTime;
		}

		public boolean isIsSecure()
		{
			return isSecure;
		}

		public String getUserName()
		{
			return userName;
		}

		public String getSessionId()
		{
			return sessionId;
		}

		public ClientType getClientType()
		{
			return clientType;
		}

		public JSONObject toJSON()
		{
			JSONObject json = new JSONObject();

			try
			{
				json.put("sessionId", sessionId);
				json.put("userName", userName);
				json.put("clientAddress", clientAddress);
				json.put("expirationTime", expirationTime);
				// Enum values are written as their toString in lower case.
				json.put("component", component.toString().toLowerCase());
				json.put("clientType", clientType.toString().toLowerCase());
				json.put("isSecure", isSecure);
			}
			catch (Exception e)
			{
				LogService.mainLogger().error("Error creating JSON object", e);
			}

			return json;
		}

		/**
		 * userName is sorted with a language-aware string comparator; every other column uses
		 * plain property comparison.
		 */
		public Comparator getComparator(String columnName, int direction, String language)
		{
			if ("userName".equals(columnName))
			{
				return ComparatorUtils.createLocalizedStringComparator(columnName, direction, language);
			}

			return ComparatorUtils.createPropertyComparator(columnName, direction);
		}

		public void expireSession() throws OperationsException, JMException
		{
			MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
			ObjectName managerObjectName = new ObjectName(MANAGER_OBJECT_NAME);
			Set<ObjectName> objectNames = mBeanServer.queryNames(managerObjectName, null);

			// Exactly one Manager MBean for the root context must match; zero or several only log
			// the count.
			if (objectNames.size() == 1)
			{
				ObjectName objectName = objectNames.iterator().next();
				// Tomcat's expireSession operation takes the session id as its single String
				// argument.
				mBeanServer.invoke(objectName, "expireSession", new Object[]{sessionId}, new String[]{String.class.getName()});
			}
			else
			{
                LogService.mainLogger().error(String.format("Couldn't locate mbeans object. (%d)", objectNames.size()));
			}
		}

		@Override
		public String toString()
		{
			return "WebSession{" + "sessionId=" + sessionId + ", userName=" + userName + ", clientAddress=" + clientAddress + ", expirationTime=" + expirationTime + ", component=" + component + ", isSecure=" + isSecure + '}';
		}
	}

	/**
	 * Static and single-threaded, so startup port logging runs off the caller's thread, one task
	 * at a time.
	 */
	private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

	private static final String TP_OBJECT_NAME = "Catalina:type=ThreadPool,*";
	private static final String MANAGER_OBJECT_NAME = "Catalina:type=Manager,context=/,*";

	private static Set<ObjectName> getThreadPools()
	{
		// Stays empty if the pattern is rejected, so callers then see no connectors.
		Set<ObjectName> threadPools = Collections.EMPTY_SET;
		try
		{
			ObjectName threadPoolObjectName = new ObjectName(TP_OBJECT_NAME);
			MBeanServer catalinaMB = ManagementFactory.getPlatformMBeanServer();
			threadPools = catalinaMB.queryNames(threadPoolObjectName, null);
		}
		catch (MalformedObjectNameException ex)
		{
			LogService.mainLogger().error(TP_OBJECT_NAME, ex);
		}
		return threadPools;
	}

	public List<ServerConnector> getServerConnectors()
	{
		MBeanServer catalinaMBS = ManagementFactory.getPlatformMBeanServer();
        List<ServerConnector> connectors = new ArrayList<>();
		Set<ObjectName> threadPools = getThreadPools();
		// A pool whose MBean cannot be read is logged and skipped, so the list may hold fewer
		// entries than there are pools.
		for (ObjectName obj : threadPools)
		{
			try
			{
                ServerConnector connector = objectName2Connector(obj, catalinaMBS);
				connectors.add(connector);
			}
			catch (Exception ex)
			{
				LogService.mainLogger().error(String.format("Error while converting MBean object %s", obj.getCanonicalName()), ex);
			}
		}

		return connectors;
	}

	public boolean isAdminConnectorRunning() {
		for (ServerConnector c : getServerConnectors()) {
			// Admin means HTTPS on ADMIN_PORT; the connector must also be running.
			if (c.isAdminConnector() && c.isRunning()) {
				return true;
			}
		}
		return false;
	}

	public boolean isHttpsConnectorRunning() {
		for (ServerConnector c : getServerConnectors()) {
			// Any running SSL connector other than the admin one counts.
			if (c.isSSLEnabled() && !c.isAdminConnector() && c.isRunning()) {
				return true;
			}
		}
		return false;
	}

	private ServerConnector objectName2Connector(ObjectName on, MBeanServer catalinaMB)
			throws Exception
	{
		// running and port must exist. sSLEnabled is optional: OperationsException covers a
		// missing attribute and leaves SSL off.
		boolean running = (Boolean) catalinaMB.getAttribute(on, "running");
		int port = (Integer) catalinaMB.getAttribute(on, "port");
		String threadPoolName = on.getKeyProperty("name");
		boolean sslEnabled = false;
		try {
			sslEnabled = (Boolean) catalinaMB.getAttribute(on, "sSLEnabled");
		} catch (OperationsException ex) {
			// not SSL protocol
		}

        // unquote requires a quoted value and throws otherwise, which getServerConnectors logs.
        return new ServerConnector(ObjectName.unquote(threadPoolName), running, sslEnabled, port);
	}

	@Subscribe
	public void logPortsStatus(ContextInitializedEvent event)
	{
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Delays the reading by 3 s after context start; shutdownNow interrupts this
					// sleep, and the task then ends without logging.
					Thread.sleep(3000);

                    List<ServerConnector> serverConnectors = getServerConnectors();
					if (!serverConnectors.isEmpty())
					{
						for (ServerConnector serverConnector : serverConnectors)
						{
							writeConnectorStatusToLog(serverConnector);
						}
					}
					else
					{
						LogService.mainLogger().warn("Cannot determine server ports status. No connectors.");
					}
				}
				catch (InterruptedException ex)
				{
					// zde se pokousi vypsat stav portu pri startu. pokud zde dojde k preruseni, je to proto, ze aplikace
					// byla ukoncena a nic jineho se nedeje.
				}
			}
		};

		// The second argument is only the result the returned Future would give; it is ignored
		// here.
		executorService.submit(task, ServerStatus.class.getName());
	}

	private void writeConnectorStatusToLog(ServerConnector connector)
	{
		// Running connectors go to the main log at info level, stopped ones to the error log.
		if (connector.isRunning())
		{
            LogService.mainLogger().info(connector.toString());
		}
		else
		{
            LogService.errorLogger().error(connector.toString());
		}
	}

	private boolean isNull(Object value)
	{
		// Session attributes come back as strings, so the text "null" also counts as absent.
		return value == null || "null".equals(value);
	}

	public List<WebSession> getWebSessions() throws Exception
	{
		List<WebSession> webSessions = new ArrayList<>();

		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		ObjectName managerObjectName = new ObjectName(MANAGER_OBJECT_NAME);
		Set<ObjectName> objectNames = mBeanServer.queryNames(managerObjectName, null);

		if (objectNames.size() == 1)
		{
			ObjectName objectName = objectNames.iterator().next();
			String sessionsStr = (String) mBeanServer.invoke(objectName, "listSessionIds", null, null);
			// listSessionIds returns ids separated by single spaces; an empty string means no
			// sessions.
			if (sessionsStr.length() > 0)
			{
				String[] sessions = sessionsStr.split(" ");
				String[] signature = {String.class.getName(), String.class.getName()};
				for (String session : sessions)
				{
					String userName = (String) mBeanServer.invoke(objectName, "getSessionAttribute", new String[]{session, "currentUserPrincipalName"}, signature);
					// Sessions without a principal name are skipped.
					if (!isNull(userName))
					{
						ApplicationType application;
						String value;

						value = (String) mBeanServer.invoke(objectName, "getSessionAttribute", new String[]{session, "application"}, signature);
						application = isNull(value) ? null : ApplicationType.valueOf(value);

						value = (String) mBeanServer.invoke(objectName, "getSessionAttribute", new String[]{session, "clientType"}, signature);
						ClientType type = isNull(value) ? null : ClientType.valueOf(value);

						String isSecureStr = (String) mBeanServer.invoke(objectName, "getSessionAttribute", new String[]{session, "isSecure"}, signature);
						// Anything but "true" (ignoring case) parses as false, including a missing
						// attribute.
						boolean isSecure = Boolean.parseBoolean(isSecureStr);

						String clientAddress = (String) mBeanServer.invoke(objectName, "getSessionAttribute", new String[]{session, "clientAddress"}, signature);

						long lastAccessedTimestamp = (Long) mBeanServer.invoke(objectName, "getLastAccessedTimestamp", new String[]{session}, new String[]{String.class.getName()});
						// The interval is read as seconds and converted to milliseconds: 1800
						// becomes 1,800,000 ms, so expiry is 30 minutes after the last access.
						Long maxIncativityInterval = Long.parseLong((String) mBeanServer.invoke(objectName, "getSessionAttribute", new String[]{session, "maxInactiveInterval"}, signature));
						String expirationTime = getExpirationTime(lastAccessedTimestamp, maxIncativityInterval * 1000);

						webSessions.add(new WebSession(session, userName, clientAddress, expirationTime, application, type, isSecure));
					}
				}
			}
		}
		else
		{
			LogService.mainLogger().error(String.format("Couldn't obtain sessions info. (%d)", objectNames.size()));
		}

		return webSessions;
	}

	/**
	 * Uses the JVM default time zone; creating a new SimpleDateFormat on each call avoids sharing
	 * that non-thread-safe class.
	 */
	private static String getExpirationTime(long lastAccessedTimestamp, long maxIncativityInterval)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(lastAccessedTimestamp + maxIncativityInterval);
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return sdf.format(calendar.getTime());
	}

	@PreDestroy
	public void shutdown()
	{
		// Interrupts a pending port-logging task; because the executor is static, no later
		// instance can submit to it.
		executorService.shutdownNow();

        LogService.mainLogger().info("Server Status stopped.");
	}
}
