/*
 * Describes one Tomcat connector from its thread pool name plus its running, SSL and port values.
 * The constructor parses the name with PARSE_REGEXP to set the service type and the bound address,
 * which then feed isAdminConnector, buildUrl, toString and the JSON form. Static helpers pick the
 * local canonical hostname and check that it resolves to no loopback address.
 */
package com.dorrinia.workspace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnector
{
	public enum TYPE
	{
		HTTP, HTTPS, AJP, UNKNOWN;
	};
	
	/**
	 * Group 2 is the protocol word (after it Tomcat 8.5+ names the SSL implementation), group 5 the
	 * optional address before an optional "auto-" and the trailing port digits.
	 */
	private static final String PARSE_REGEXP = "((\\w+)-(?:jsse-|openssl-)?(\\w+))-((.+)-)?(auto-)?(\\d+)";

	/**
	 * A connector counts as admin only when it is HTTPS on this port.
	 */
	public static final int ADMIN_PORT = 4060;
	private boolean running;
	private boolean SSLEnabled;
	private String address;
	private int port;
	
	
	/**
	 * Stays UNKNOWN when the name does not match the pattern.
	 */
	private TYPE serviceType = TYPE.UNKNOWN;

	public ServerConnector(String threadPoolName, boolean running, boolean SSLEnabled, int port)
	{
		this.running = running;
		this.SSLEnabled = SSLEnabled;
		this.port = port;
		
		parseThreadPoolName(threadPoolName);
	}
	
	private void parseThreadPoolName(String threadPoolName){
		Pattern pattern = Pattern.compile(PARSE_REGEXP);
		Matcher matcher = pattern.matcher(threadPoolName);
		
		if (matcher.find()){
			// Appending "S" for SSL turns HTTP into HTTPS (Tomcat 8.5+ names it https already); a
			// protocol without an S variant, such as AJP with SSL, fails valueOf and stays UNKNOWN.
			String st = matcher.group(2).toUpperCase();

			if (SSLEnabled && !st.endsWith("S")) {
				st += "S";
			}
			
			try {
				serviceType = TYPE.valueOf(st);				
			} catch (IllegalArgumentException ex) {
				// unknown connector type, stays UNKNOWN
			}
			
			address = matcher.group(5);
		}
	}

	public TYPE getServiceType()
	{
		return serviceType;
	}

	public boolean isSSLEnabled()
	{
		return SSLEnabled;
	}

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}
	public boolean isRunning()
	{
		return running;
	}
		
	public JSONObject toJSON() throws JSONException {
		// org.json fills keys from the public getters; serviceType is then set to the enum name.
		JSONObject jo = new JSONObject(this);
		jo.put("serviceType", serviceType.toString());
		return jo;
	}
	
	public boolean isAdminConnector() {
		return port == ADMIN_PORT && getServiceType() == TYPE.HTTPS;
	}
	
	public String buildUrl() throws UnknownHostException {
		return buildUrl(null);
	}
	
	public String buildUrl(String hostname) throws UnknownHostException {
		StringBuilder sb = new StringBuilder();
		sb.append(serviceType.toString().toLowerCase());
		sb.append("://");

		if (hostname == null) {
			hostname = findHostname();
			if (!isHostnameResolvable(hostname)) {
				throw new UnknownHostException(String.format("Host name %s cannot be resolved from DNS.", hostname));
			}
			sb.append(hostname);
		} else {
			sb.append(hostname);
		}

		// pridat port
		switch (serviceType) {
			case HTTP: 
				if (port != 80) {
					sb.append(":");
					sb.append(port);
				}
				break;
			case HTTPS: 
				if (port != 443) {
					sb.append(":");
					sb.append(port);
				}
				break;
			default: 
				sb.append(":");
				sb.append(port);
		}

		return sb.toString();	
	}

    @Override
    public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(serviceType);
		sb.append(" service ");
		if(running) {
			sb.append("running on ");
		}else {
			sb.append("not running on ");
		}
		if (address != null && !address.isEmpty()) {
			sb.append("interface ");
			sb.append(address);
		}else {
			sb.append("all interfaces");
		}
		sb.append(", port ");
		sb.append(port);
		return sb.toString();
    }

	public static String findHostname() {
		String host;
		try {
			host = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
		} catch (Exception e) {
			// Any lookup failure falls back to this name.
			host = "localhost";
		}
		return host;
	}

	public static boolean isHostnameResolvable(String hostname) {
		try {
			// One loopback address among the results is enough to reject the name.
			InetAddress[] addrs = InetAddress.getAllByName(hostname);
			for (InetAddress addr : addrs) {
				if (addr.isLoopbackAddress()) {
					return false;
				}
			}
			return true;
		} catch (UnknownHostException ex) {
			return false;
		}
	}
}
