package com.dorrinia.workspace;

import com.google.common.collect.Lists;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.app.ClientType;
import com.dorrinia.workspace.network.EasySSLSocketFactory;
import com.dorrinia.workspace.translations.Translator;
import com.dorrinia.workspace.translations.TranslatorFactory;
import com.dorrinia.workspace.utils.RequestURLBuilder;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of static methods for processing of network communication
 *
 */
public class HttpUtils {

	/**
	 * SecureRandom because its output becomes CSRF tokens; one shared instance serves all threads.
	 */
	private final static Random RANDOM = new SecureRandom();
	
	public static final String CLIENT_DETAILS_ATTR = "client_details";
	
	public static final String FORCE_FULL_APPLICATION_COOKIE_NAME = "FORCE_FULL_APPLICATION";
	
	/**
	 * Utility class must have private constructor
	 */
	private HttpUtils() {
		// do nothing
	}

	/**
	 * Formats string to a "weak" ETag
	 * 
	 * @param value
	 *            The string which is to be formated
	 * @return "weak" ETag
	 */
	public static String formatWeakETag(final String value) {
		// The value is wrapped in quotes after the weak prefix, e.g. abc becomes W/"abc".
		return String.format("W/\"%s\"", value);
	}

	/**
	 * Formats string to a "weak" ETag
	 * 
	 * @param value
	 *            The string which is to be formated
	 * @return "weak" ETag
	 */
	public static String formatWeakETag(final long value) {
		// For example, 42 becomes W/"42".
		return String.format("W/\"%d\"", value);
	}

	/**
	 * Set the "Content-Type", "Content-Length" and "ETag" HTTP header to be
	 * sent to the client.
	 * 
	 * @param response
	 *            http response to which set headers
	 * @param mimeType
	 *            The content MIME type
	 * @param contentSize
	 *            Size of the send data
	 * @param eTag
	 *            "weak" ETag of the send data
	 */
	public static void setContentHeaders(final HttpServletResponse response, final String mimeType,
						final long contentSize, final String eTag) {
		// Zero hours makes the content count as already expired.
		setContentHeaders(response, mimeType, contentSize, eTag, 0);
	}
	
	/**
	 * Set the "Content-Type", "Content-Length" and "ETag" HTTP header to be
	 * sent to the client and expire cache.
	 * 
	 * @param response
	 *            http response to which set headers
	 * @param mimeType
	 *            The content MIME type
	 * @param contentSize
	 *            Size of the send data
	 * @param eTag
	 *            "weak" ETag of the send data
	 * @param hours number of hours to expires cache, or 0 if cache has to be disabled
	 */
	public static void setContentHeaders(final HttpServletResponse response, final String mimeType,
			final long contentSize, final String eTag, int hours) {
		// Stays 0 for zero or negative hours; an Expires header of 0 is the 1970 epoch, so caches
		// treat the content as expired at once.
		long expires = 0;
		
		// Set the headers.
		response.setHeader("Content-Type", mimeType);
		response.setHeader("Content-Length", Long.toString(contentSize));
		response.setHeader("ETag", eTag);
		// "private" lets only the client's own cache keep the response, not shared caches.
		response.setHeader("Cache-Control", "private");

		// Allow short cache
		if (hours > 0) {
			// Absolute time in milliseconds, e.g. hours = 2 gives now plus two hours.
			expires = DateHelper.addHours(new Date(), hours).getTime();
		}
		//sets date header
		response.setDateHeader("Expires", expires);
	}

	/**
	 * Sets cache headers to HTTP response. The response should not be cached.
	 * 
	 * @param res
	 *            http response to which set headers
	 */
	public static void sendCacheHeaders(final HttpServletResponse res) {
		// The directives plus Expires 0 cover both caches that read Cache-Control and older ones
		// that only honour Expires.
		res.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
		res.setDateHeader("Expires", 0);
	}

	/**
	 * Sends an error response to the client using the specified status code,
	 * after setting headers that disable caching.
	 * 
	 * @param response
	 *            http response to which set headers
	 * @param sc
	 *            the error status code
	 * @param message
	 *            the descriptive message
	 * @throws IOException
	 *             If an input or output exception occurred
	 */
	public static void sendErrorResponse(final HttpServletResponse response, final int sc, final String message) throws IOException {
		// Headers are set before sendError, because sendError commits the response and later
		// header changes are lost.
		sendCacheHeaders(response);
		// A null message leaves the error text to the container.
		if (message == null) {
			response.sendError(sc);
		} else {
			response.sendError(sc, message);
		}
	}

	/**
	 * Checks if ETag sent by client correspond to server ETag.
	 * 
	 * @param request
	 *            http request of the client
	 * @param response
	 *            http response created by server
	 * @param eTag
	 *            ETag of the data on the server machine
	 * @return true if the client ETag is not equals to server ETag
	 */
	public static boolean checkIfNoneMatch(final HttpServletRequest request,
			final HttpServletResponse response, final String eTag){
		// Stays false when the client sent no If-None-Match, so the method returns true and the
		// caller sends the full body.
		boolean eTagCached = false;

		// Check for a matching "If-None-Match" header and return a
		// 304 response if found.
		String eTags = request.getHeader("If-None-Match");
		if (eTags != null) {
			// "*" matches any current representation.
			if (eTags.equals("*")) {
				eTagCached = true;
			} else {
				// Tokens are only trimmed, so quotes and the W/ prefix stay; eTag must be in the
				// same form, e.g. W/"42" from formatWeakETag.
				StringTokenizer tokenizer = new StringTokenizer(eTags, ",");
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					if (token.trim().equals(eTag)) {
						eTagCached = true;
						break;
					}
				}
			}
	
			// Send the response
			if (eTagCached) {
				// Only the status is set here; when this method returns false the caller must not
				// write a body.
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				// Send a header for easier using of eTag in http clients.
				response.setHeader("ETag", eTag);
			}
		}
		
		// Inverted result: true means the client copy does not match and the content must be sent.
		return !eTagCached;
	}

	/**
	 * Returns true if client is running on a phone
	 * 
	 * @param request Http request
	 * @return True if client is running on a phone
	 */
	public static boolean isPhone(HttpServletRequest request) {
		// Only User-Agents that also contain "WebKit" count, so a phone name in another browser
		// engine is not a phone.
		String userAgent = getUserAgent(request, "WebKit");
		return userAgent != null &&
				(userAgent.contains("iPhone") ||
						userAgent.contains("iPod") ||
						userAgent.contains("Android") ||
						userAgent.contains("HTC_Sensation") ||
						userAgent.contains("BlackBerry"));
	}
	
	/**
	 * Returns true if client is running on a tablet
	 * 
	 * @param request Http request
	 * @return True if client is running on a tablet
	 */
	public static boolean isTablet(HttpServletRequest request) {
		// A tablet is any User-Agent containing "iPad", with no WebKit requirement.
		return getUserAgent(request, "iPad") != null;
	}
	
	/**
	 * Returns true if client is running on a desktop
	 * 
	 * @param request Http request
	 * @return True if client is running on a desktop
	 */
	public static boolean isDesktopClient(HttpServletRequest request) {
		return getUserAgent(request, ApplicationServiceProvider.getInstance(ProductVersionInfo.class).getDesktopClientName()) != null;
	}

	/**
	 * Returns the header only if it contains requiredStr (case-sensitive); a missing header or no
	 * match gives null.
	 */
	private static String getUserAgent(HttpServletRequest request, String requiredStr) {
		String userAgent = request.getHeader("User-Agent");
		if (userAgent != null && userAgent.contains(requiredStr)) {
			return userAgent;
		} else {
			return null;
		}
	}
	
	/**
	 * Indicates if user just requests for full application (not mobile, not static).
	 * Detected by a cookie.
	 * 
	 * @param request Http request
	 * @return True if user just want normal application 
	 */
	public static boolean isForceFullApplication(HttpServletRequest request) {
		Cookie cookie = getCookie(request, FORCE_FULL_APPLICATION_COOKIE_NAME);
		// Case-insensitive, so "TRUE" also counts; a missing cookie or any other value means
		// false.
		if (cookie != null && "true".equalsIgnoreCase(cookie.getValue())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Encodes the parameter map into POST body. The default encoding is UTF-8.
	 *
	 * @param parameters the map containing all parameters and their values
	 *
	 * @return    the encoded String
	 */
	public static String encodePost(Map<String, Object> parameters) {

		StringBuilder result = new StringBuilder();

		// Pairs appear in the map's iteration order.
		for (Map.Entry<String, Object> e : parameters.entrySet()) {
			Object value = e.getValue();

			// Iterable values repeat the key with a "[]" suffix, e.g. tags=[a,b] gives
			// tags[]=a&tags[]=b; an empty Iterable adds nothing for that key.
			if (value instanceof Iterable<?>) {
				Iterator<?> iterator = ((Iterable<?>) value).iterator();
				while (iterator.hasNext()) {
					encodeItem(e.getKey() + "[]", iterator.next().toString(), result);
				}
			} else {
				// toString is called on the value, so values must not be null.
				encodeItem(e.getKey(), e.getValue().toString(), result);
			}
		}

		return result.toString();
	}
	
	/**
	 * Encodes the passed key-value pair into POST body and gives it to StringBuilder. The default encoding is UTF-8.
	 *
	 * @param key The parameter's key
	 * @param value The value of the parameter to be encoded
	 * @param result The {@code StringBuilder} the encoded parameter will be appended to
	 */
	private static void encodeItem(String key, String value, StringBuilder result) {
		try {
			// "&" goes only between pairs, decided by whether anything was appended before.
			if (result.length() > 0) {
				result.append('&');
			}

			// Only the value is URL-encoded, e.g. "a b" becomes "a+b"; the key goes in as given
			// and must already be URL-safe.
			result.append(key);
			result.append('=');
			result.append(URLEncoder.encode(value, "UTF-8"));

		} catch (UnsupportedEncodingException ex) {
			// UTF-8 should be supported in any case.
		}
	}

	/**
	 * Get the client accepted languages from HTTP request as JSON array.
	 * @param request The HTTP request to analyze
	 * @return The languages as String, for instance: "[\"cs\",\"en\"]"
	 */
	public static String getAcceptedLanguages(HttpServletRequest request) {
		// Duplicates are dropped while keeping the first position, so preference order holds, e.g.
		// en-US, en-GB, cs gives ["en","cs"].
		List<String> acceptedLanguages = Lists.newArrayList();
		// Without an Accept-Language header the servlet API returns the server default locale, so
		// the array is never empty.
		Enumeration<Locale> locales = request.getLocales();
		while (locales.hasMoreElements()) {
			String lang = locales.nextElement().getLanguage();
			if (!acceptedLanguages.contains(lang)) {
				acceptedLanguages.add(lang);
			}
		}
		JSONArray array = new JSONArray(acceptedLanguages);
		return array.toString();
	}

	/**
	 * Used for both ADMIN and INIT.
	 */
	private final static List<String> adminLanguages = Lists.newArrayList(
			"en",
			"cs",
			"de",
			"ru"
	);

	private final static List<String> clientLanguages = Lists.newArrayList(
			"cs", "de", "en", "es", "fr", "hr", "hu", "it", "ja", "nl", "pl", "pt", "ru", "sk", "sv", "zh"
	);

	public static List<String> getSupportedLanguages(final ApplicationType application) {
		// Every other type, including null, gets the client list.
		return !ApplicationType.ADMIN.equals(application) && !ApplicationType.INIT.equals(application) ? clientLanguages : adminLanguages;
	}

	public static JSONArray getSupportedLanguagesJSON(final ApplicationType application) {
		return new JSONArray(getSupportedLanguages(application));
	}

	/**
	 * Get the translator with language calculated by language in request and supported languages.
	 *
	 * @param request The request to get the languages from
	 * @param application The application type, since Administration supports less languages now
	 * @return If server supports some of languages in request, it will have this language. Otherwise English.
	 */
	public static Translator getTranslator(final HttpServletRequest request, final ApplicationType application) {
		List<String> supportedLanguages = getSupportedLanguages(application);
		// Fallback when none of the requested languages is supported.
		String calculatedLang = "en";
		Enumeration<Locale> locales = request.getLocales();
		while (locales.hasMoreElements()) {
			// The region is ignored, so de-AT selects "de"; the first supported language in the
			// client's order wins.
			String requestedLang = locales.nextElement().getLanguage();
			if (supportedLanguages.contains(requestedLang)) {
				calculatedLang = requestedLang;
				break;
			}
		}
		return TranslatorFactory.get(calculatedLang);
	}

	/**
	 * Generate CSRF token and return it as a string
	 * 
	 * @return newly created CSRF token
	 */
	public static String generateCSRFToken() {
		// 16 random bytes give a 32-character hex token.
		final byte[] token = new byte[16];
		// Generate the random token
		HttpUtils.RANDOM.nextBytes(token);
		// Convert the token to a hex string
		return new String(Hex.encodeHex(token));
	}

	/**
	 * Create cookie to connect it with http response.
	 *
	 * @param req Http request used to initialize.
	 * @param remeberMe indicates whether the session cookie will be remembered for remember me
	 * @return created cookie
	 */
	public static Cookie createCookie(HttpServletRequest req, String name, String value, boolean remeberMe) {
		Cookie cookie = new Cookie(name, value);

		String contextPath = req.getContextPath();
		// An empty context path (root deployment) becomes "/" so the cookie covers the whole site.
		if (contextPath == null || contextPath.length() == 0) {
			contextPath = "/";
		}
		cookie.setPath(contextPath);

		// The Secure flag follows the request, so cookies created over HTTPS are not sent back
		// over plain HTTP.
		cookie.setSecure(req.isSecure());

		if (remeberMe) {
			// Needs an existing session, since getSession(false) gives null otherwise. Max age
			// equals the session timeout in seconds. Without rememberMe the cookie has no max age
			// and ends with the browser session.
			cookie.setMaxAge(req.getSession(false).getMaxInactiveInterval());
		}

		return cookie;
	}

	public final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Opens a connection which for HTTPS uses EasySSLSocketFactory and
	 * disables the hostname verifier.
	 */
	public static HttpURLConnection createTrustingSSLConnection(URL url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (c instanceof HttpsURLConnection) {
			((HttpsURLConnection) c).setSSLSocketFactory((SSLSocketFactory) EasySSLSocketFactory.getDefault());
			((HttpsURLConnection) c).setHostnameVerifier(DO_NOT_VERIFY);
		}
		return c;
	}

	/**
	 * Builds the URL for application based on current URL. Returns full url containing request path, query parameters
	 * and hash.
	 */
	public static String urlForApp(ApplicationType application, HttpServletRequest request) {
		// The guessed client type picks which URI variant of the application is used.
		String uri = application.getAppURI(guessClient(request));
		return urlForApp(uri, request);
	}

	public static String urlForApp(String applicationURL, HttpServletRequest request) {
		// The "token" parameter is turned into a hash link first, then all remaining request
		// parameters are removed and the application path is set.
		RequestURLBuilder urlBuilder = new RequestURLBuilder(request).convertToHashLink("token").removeAllRequestParameters().setApplicationPath(applicationURL);
		return urlBuilder.build();
	}

	public static boolean isMobileClient(HttpServletRequest request) {
		String dorriniaClient = request.getHeader("Dorrinia-Client");
		// && binds tighter than ||, so the dorrinia_is_mobile parameter alone, with any value,
		// marks the client as mobile.
		return dorriniaClient != null && dorriniaClient.toLowerCase().contains("mobile") || 
				request.getParameter("dorrinia_is_mobile") != null;
	}

	public static ClientType guessClient(HttpServletRequest request) {
		// Mobile checks come first, so a desktop-client User-Agent that also names a phone is
		// treated as MOBILE.
		if (isMobileClient(request) || isPhone(request) || isTablet(request)) {
			return ClientType.MOBILE;
		} else if (isDesktopClient(request)) {
			return ClientType.DESKTOP_CLIENT;
		} else {
			return ClientType.PC;
		}
	}

	/**
	 * Creates info about client app connected to server
	 * @return string for log
	 */
	public static String clientInfoString(final HttpServletRequest req) {
		final StringBuilder sb = new StringBuilder().append("IP ").append(req.getRemoteAddr());
		// user agent
		final JSONObject clientInfo;
		// Client details in the request attribute take precedence over the raw header; missing
		// fields become empty, giving e.g. "//".
		if ((clientInfo = (JSONObject) req.getAttribute(CLIENT_DETAILS_ATTR)) != null) {
			sb.append(", User-Agent: ")
				.append(clientInfo.optString("vendor", ""))
				.append("/").append(clientInfo.optString("name", ""))
				.append("/").append(clientInfo.optString("version", ""));
		} else {
			// Servlet header lookup is case-insensitive, so "user-agent" finds User-Agent.
			final String userAgent = req.getHeader("user-agent");
			if (userAgent != null) {
				sb.append(", User-Agent: ").append(userAgent);
			}
		}
		return sb.toString();
	}

	/**
	 * Searches certain cookie
	 * @return cookie or null if not found
	 */
	public static Cookie getCookie(final HttpServletRequest req, String cookieName) {
		Cookie[] cookies = req.getCookies();

		// getCookies returns null when the request carries no cookies.
		if (cookies != null && cookies.length != 0) {
			for (Cookie cookie : cookies) {
				// Returns the first cookie with that name; later duplicates are ignored.
				if (cookieName.equals(cookie.getName())) {
					return cookie;
				}
			}
		}
		return null;
	}

	/**
	 * Returns cookies with names with certain fragment
	 * @return list of cookies with prefix
	 */
	public static List<Cookie> getCookiesWithPrefix(final HttpServletRequest req, String cookiePrefix) {
		Cookie[] cookies = req.getCookies();

		if (cookies != null && cookies.length != 0) {
			List<Cookie> cookiesWithPrefix = Lists.newArrayList();
			for (Cookie cookie : cookies) {
				// Case-sensitive prefix match.
				if (cookie.getName().startsWith(cookiePrefix)) {
					cookiesWithPrefix.add(cookie);
				}
			}
			return cookiesWithPrefix;
		}
		// Immutable empty list, so callers must not add to the result.
		return Collections.emptyList();
	}

    /**
     * Set JSON request ID as a request attribute to be used after asynchronous call.
     * @param httpRequest HTTP servlet request parameter of request-scoped attributes.
     * @param jsonRequest Request JSON parameter to get ID from.
     * @throws JSONException
     */
    public static void setJSONRequestId(HttpServletRequest httpRequest, JSONObject jsonRequest)
	    throws JSONException {
	// Stored as a Long; without "id" no attribute is set, and a non-numeric id throws
	// JSONException.
	if (jsonRequest.has("id")) {
	    httpRequest.setAttribute("JSONRequestId", jsonRequest.getLong("id"));
	}
    }

    /**
     * Allows to forward requests to a given dispatchUrl while hiding
     * the path info.
     * @param dispatchUrl relative URL of the dispatch resource
     * @param request  the request object passed into the service method
     * @param response the response object passed into the service method
     * @throws ServletException if the target resource throws this exception
     * @throws IOException if the target resource throws this exception
     */
    public static void forwardTo(final String dispatchUrl, final HttpServletRequest request, final HttpServletResponse response)
	    throws ServletException, IOException {
	// The wrapper reports no path info and gives dispatchUrl as the servlet path, so the target
	// does not see the original path.
	HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(request) {
	    @Override
	    public String getPathInfo() {
		return null;
	    }

	    @Override
	    public String getServletPath() {
		return dispatchUrl;
	    }
	};
	// The dispatcher comes from the original request, but the wrapper is what gets forwarded.
	request.getRequestDispatcher(dispatchUrl).forward(wrapper, response);
    }

    /**
     * Returns true if the request comes from mobile device
     * @param req the request object passed into the servlet
     * @return whether mobile device is used or not
     */
	public static boolean isMobile(HttpServletRequest req) {
		// Unlike guessClient, this looks only at the User-Agent, not the client header or
		// parameter.
		return isPhone(req) || isTablet(req);
	}


}
