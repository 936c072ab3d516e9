package com.dorrinia.workspace;

import com.google.inject.Singleton;
import com.dorrinia.cloud.zoolib.ConfigKeyReader;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.Nullable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class HttpsRedirectFilter implements Filter {

	/**
	 * checkHttpMismatch reads the same attribute key.
	 */
	private static final String HTTP_SECURITY_MISMATCH = "HTTP_SESSION_MISMATCH";

    /**
     * These static values are filled on first use and never refreshed, so server status at the
     * first request holds for the process lifetime.
     */
    private static Boolean adminConnectorRunning = null;

    private static Boolean httpsIsActive = null;

    private static Integer httpsPort = null;

    private Configuration configuration;

    private RequestContext requestContext;

    private ServerStatus serverStatus;

    private Zook zook;

    private ConfigKeyReader debugKeyReader;

    @Inject
    public void setZook(@Nullable Zook zook) {
	this.zook = zook;
    }

    @Inject
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    @Inject
    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }


    @Inject
    public void setServerStatus(ServerStatus serverStatus) {
        this.serverStatus = serverStatus;
    }

    private List<String> localAdresses = new ArrayList<String>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
	try {
	    // Replaces the list created with the field.
	    localAdresses = new ArrayList<String>(3);
	    // get addresses assigned to localhost
	    for (InetAddress inetAddress : InetAddress.getAllByName("localhost")) {
		localAdresses.add(inetAddress.getHostAddress());
	    }
	    // also add IPv6 loopback address
	    localAdresses.add("::1");
	} catch (IOException ex) {
	    throw new ServletException("Unable to lookup local addresses", ex);
	}

        // zook may be null; then no debug reader exists and the per-host redirect exception is
        // off.
        if (zook != null) {
            debugKeyReader = zook.newConfigKeyReader("debug");
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
	HttpServletResponse res = (HttpServletResponse)response;
	
	// Admin paths from local addresses skip both the admin-port check and the HTTPS redirect.
	if (isAdminRequest(req)) {
		if(!isLocalHost(req)){
			if(!redirectToAdmin(req, res)){
				return;
			}
		}
	} else {
		if(!redirectToHttps(req, res)){
			return;
		}
	}

        // Request context is set only for requests that passed the checks.
        requestContext.setRequestResponse(req, res);
        
        try {
            chain.doFilter(request, response);
        } catch (Throwable ex) {
            LogService.mainLogger().error("Error occured", ex);
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // reset request context immediately after this request processing is complete
            requestContext.reset();
        }
    }

    private boolean isLocalHost(HttpServletRequest req) {
		if (localAdresses==null) {
		    return false;
		}
		String remoteAddr = req.getRemoteAddr();
		return localAdresses.contains(remoteAddr);
	}
	

    private boolean isAdminRequest(HttpServletRequest req) {
    	
    	// In cloud mode no path counts as admin, so every request goes through the HTTPS redirect
    	// check.
    	if(ApplicationServiceProvider.isCloud()){
    		return false;
    	}
    	
		String requestURI = req.getRequestURI();
		//whitelisting web UI admin resources
		return requestURI.startsWith("/admin/") || requestURI.startsWith("/setup/"); 
	}
	

    private boolean redirectToAdmin(HttpServletRequest req,	HttpServletResponse res) throws IOException {
	if(adminConnectorRunning == null){
	    adminConnectorRunning=serverStatus.isAdminConnectorRunning();
	}
		//admin connector is not running -> allow
		if(!adminConnectorRunning){
			return true;
		}
		
		// Passes only when the request is both on the admin port and secure.
		if(req.getServerPort()==ServerConnector.ADMIN_PORT && req.isSecure()){
			return true;
		}

		//redirect to admin connector server port, other methods than GET get 404
		if("GET".equals(req.getMethod())){
			res.sendRedirect(change2Https(req, ServerConnector.ADMIN_PORT));
		} else {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("Allowed only from port %d", ServerConnector.ADMIN_PORT));
		}
		return false;
	}

	private boolean redirectToHttps(HttpServletRequest req, HttpServletResponse res) throws IOException {
	boolean httpsRedirectEnabled = Boolean.parseBoolean(configuration.getProperty("Properties",
		"HTTPSRedirect"));
	/*
	 * If HTTPS connection is right in this request, everything is OK. Also if the request is internal
	 * (in cloud environment without "X-Forwarded-Proto" header) we don't need to redirect anything.
	 * If HTTPS redirection is disabled, everything is OK too.
	 */
	boolean isInternalRequest = ApplicationServiceProvider.isCloud() && req.getHeader("X-Forwarded-Proto") == null;
	if (httpsRedirectEnabled && req.isSecure() == false && !isInternalRequest) {
		
		if(httpsIsActive == null){
			httpsIsActive = ApplicationServiceProvider.isCloud() || serverStatus.isHttpsConnectorRunning();
		}
		
		/*
		 * There is no HTTPS server listening. All clients are forced to connect in HTTP and we can do nothing
		 * to improve security
		 */
		if(!httpsIsActive){
			return true;
		}
	 	 			
		if (httpsRedirectDisabled(req)) {
		    // redirection disabled for this remote host by debug configuration
		    return true;
		}

		// The browser is trying to open in HTTP. Let's redirect it to the HTTPS connection
		if ("GET".equals(req.getMethod())) {
		    res.sendRedirect(change2Https(req, getHttpsPort()));
		    return false;
		} else {
		    if (HttpUtils.isDesktopClient(req)) {
			// desktop client is redirected for other methods than GET too
			res.sendRedirect(change2Https(req, getHttpsPort()));
			return false;
		    } else {
			/*
			 * mark the request, so that a meaningful error can be reported later
			 */
			req.setAttribute(HTTP_SECURITY_MISMATCH, true);
			return true;
		    }
		}
	}
	return true;
    }

    /**
     * Synchronized so the port is parsed once; HTTPSPort must hold an integer or parseInt throws
     * NumberFormatException.
     */
    private synchronized Integer getHttpsPort() {
	if (httpsPort == null) {
	    httpsPort = Integer.parseInt(configuration.getProperty("Properties", "HTTPSPort"));
	}
	return httpsPort;
    }

    /**
     * Returns current address with protocol changed from HTTP to HTTPS with port forced to a certain value
     * @param req original HTTP request
     * @return HTTPS URL
     */
    private String change2Https(HttpServletRequest req, int redirectPort) {
	StringBuilder url = new StringBuilder();

	url.append("https").append("://").append(req.getServerName()); // replace protocol
	if (redirectPort != 443) {
	    url.append(":").append(redirectPort);
	}
	url.append(req.getRequestURI()); // complete URI
	String queryString = req.getQueryString();
	if (queryString != null) {
	    url.append('?').append(queryString); // add query string
	}
	return url.toString();
    }


    /**
     * Checks flag that the browser have tried to connect in HTTP to the server. If the flag is set in the request, it
     * throws CommonActionException.
     *
     * @param req http servlet request from browser
     * @throws WorkspaceServerException this way for the situation that user did not connect over HTTPS
     */
    public static void checkHttpMismatch(HttpServletRequest req) throws WorkspaceServerException {
	Boolean sessionMismatch = (Boolean) req.getAttribute(HTTP_SECURITY_MISMATCH);
	if (sessionMismatch != null && sessionMismatch) {
	    throw new CommonActionException(ErrorCode.HTTPS_REQUIRED, "HTTPS connection is required for further communication.");
	}
    }

    @Override
    public void destroy() {
	if (debugKeyReader != null) {
	    debugKeyReader.close();
	}
    }

    private boolean httpsRedirectDisabled(HttpServletRequest req) {
	if (debugKeyReader == null) {
	    return false;
	}
	String disabledHosts = debugKeyReader.getValueAsString("httpsRedirectDisabledHosts");
	String [] hosts = disabledHosts.split(",");
	String ipAddr;
	try {
	    // The remote host is resolved to a numeric address so patterns match IPs; an unresolvable
	    // host means no exception.
	    ipAddr = InetAddress.getByName(req.getRemoteHost()).getHostAddress();
	} catch (UnknownHostException ex) {
	    return false;
	}
	// Replace dots with backslash-dots and wildcards with regex wildcards
	for (String host : hosts) {
	    // e.g. "192.168.*" becomes "192\.168\..*"; matches() requires the whole address to match.
	    String regex = host.replaceAll("\\.", "\\\\.");
	    regex = regex.replaceAll("\\*", "\\.*");
	    if (ipAddr.matches(regex)) {
		return true;
	    }
	}
	return false;
    }
}
