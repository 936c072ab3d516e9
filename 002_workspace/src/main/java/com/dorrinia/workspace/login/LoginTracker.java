/*
 * Listens for login events and, when a tracking URL is configured, reports each login as a
 * form-encoded POST of email, application type, host and user name. The POSTs run on a single
 * background thread, so a login never waits on the remote server, and any failure is only logged.
 * init creates the executor and must run before any event arrives; shutdown uses shutdownNow, so
 * queued reports are dropped.
 */
package com.dorrinia.workspace.login;

import com.google.common.eventbus.Subscribe;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.events.LoginEvent;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LoginTracker implements Service {

	private com.dorrinia.workspace.Configuration configuration;
	/**
	 * Null until init runs; onLogin depends on it.
	 */
	private ExecutorService es;

	private final static Charset charset = Charset.forName("UTF-8");
	
	@Inject
	public LoginTracker(com.dorrinia.workspace.Configuration configuration) {
		this.configuration = configuration;
	}
	
	@PostConstruct
	@Override
	public void init() throws Exception {
		es = Executors.newSingleThreadExecutor();
		LogService.mainLogger().info("LoginTracker service started.");
	} 
	
	@PreDestroy
	@Override
	public void shutdown() {
		es.shutdownNow();
		LogService.mainLogger().info("LoginTracker service stopped.");
	}
	
	@Subscribe
	public void onLogin(LoginEvent event) {
		// This is read on every event; when the property is absent, tracking is off and nothing is
		// queued.
		final String url = configuration.getProperty("Properties", "TrackLoginURL");
		if (url == null) return; // no tracking
		// User fields are captured on the calling thread, so the background task does not need the
		// event afterwards.
		User user = event.getIdentity().getUser();
		final String username = user.getUserName();
		final String emailAddress = user.getEmailAddress();
		final ApplicationType type = event.getType();
		// With a single-thread executor, reports are sent one at a time in the order they were
		// submitted.
		es.submit(new Runnable() {
			public void run() {
				try {
					sendTrackingPost(url, username, emailAddress, type);
				}
				catch (Exception ex) {
					LogService.mainLogger().warn("Could not send login information to url " + url, ex);
				}
			}
		});
	}

	private void sendTrackingPost(String trackerUrl, String userName, String emailAddress, ApplicationType type) throws MalformedURLException, IOException {
		// A missing type or user name drops the report silently; a missing email is sent as an
		// empty value.
		if (type == null || userName == null) return; // invalid parameters
		if (emailAddress == null) emailAddress = "";
		StringBuilder sb = new StringBuilder();
		sb.append("Email=").append(URLEncoder.encode(emailAddress, "UTF-8"));
		sb.append("&Type=").append(type.toString().toLowerCase());
		sb.append("&Host=").append(configuration.getProperty("Properties", "Fqdn"));
		sb.append("&UserName=").append(URLEncoder.encode(userName, "UTF-8"));
		// Content-Length is taken from the UTF-8 byte count, not the character count.
		byte[] body = sb.toString().getBytes(charset);
		
		HttpURLConnection connection = (HttpURLConnection) new URL(trackerUrl).openConnection();
			
		connection.setRequestMethod("POST"); // use the POST method of the HTTP protocol.
		connection.setUseCaches(false); // disable the use of a cache for this connection.
		connection.setDoOutput(true); // indicate that this connection will be used for output operations.
		connection.setDoInput(true); // indicate that this connection will be used for input operation.
		connection.setReadTimeout(20000);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8") ;
		connection.setRequestProperty("Content-Length", Integer.toString(body.length));
		try {
			connection.connect();
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			}
			finally {
				out.close();
			}
			// Only the first byte of the response is read. HttpURLConnection throws an IOException
			// here for error status codes, and the Runnable then logs it.
			InputStream inputStream = connection.getInputStream(); // must be called, otherwise the post is not performed
			try {
				inputStream.read();
			}
			finally {
				inputStream.close();
			}
		}
		finally {
			// Runs even when writing or reading fails, so the connection is always released.
			connection.disconnect();
		}
	}	
	
}
