/*
 * Builds an absolute URL from a servlet request, letting callers override scheme, host and path,
 * remove, whitelist or add query parameters, and control the hash token. The setters record
 * choices and return the builder for chaining. build then writes scheme, host, port, path, the
 * query string and last the token. Request parameters are filtered by the removal list and then,
 * if it is non-empty, by the include-only list; only the first value of each is kept, URL-encoded
 * as UTF-8. toString calls build, so every call reads the request again.
 */
package com.dorrinia.workspace.utils;

import com.dorrinia.workspace.logs.LogService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * URL builder for servlet request.
 */

public class RequestURLBuilder {
	private final HttpServletRequest req;
	private List<String> parametersToRemove;
	private List<String> includeOnlyParameters;
	/**
	 * Kept in insertion order and may repeat a key; values are appended as given, so encoding is
	 * left to addEncodedParameter or addParameter with encode set.
	 */
	private List<Map.Entry<String, String>> additionalParameters;
	private boolean includeRequestParameters;
	private String appPath;
	private boolean includeHashLink;
	private String hashQuery;
	private String hostName;
	private boolean parametrizedHashLink;
	private String scheme;
	
	public RequestURLBuilder(HttpServletRequest req) {
		this.req = req;
		this.parametersToRemove = new LinkedList<String>();
		this.includeOnlyParameters = new LinkedList<String>();
		this.additionalParameters = new LinkedList<Map.Entry<String, String>>();
		this.includeRequestParameters = true;
		this.appPath = null;
		this.includeHashLink = true;
		this.hashQuery = null;
		this.hostName = null;
		this.parametrizedHashLink = false;
	}
	
	public RequestURLBuilder setHostName(String name) {
		hostName = name;
		return this;
	}
	
	public RequestURLBuilder removeParameter(String name) {
		parametersToRemove.add(name);
		return this;
	}
	
	public RequestURLBuilder includeOnlyParameter(String name) {
		includeOnlyParameters.add(name);
		return this;
	}
	
	public RequestURLBuilder removeAllRequestParameters() {
		includeRequestParameters = false;
		return this;
	}
	
	public RequestURLBuilder setApplicationPath(String appPath) {
		this.appPath = appPath;
		return this;
	}
	
	public RequestURLBuilder setScheme(String scheme) {
		this.scheme = scheme;
		return this;
	}
	
	public RequestURLBuilder setParametrizedHashLink() {
		this.parametrizedHashLink = true;
		return this;
	}
	
	public RequestURLBuilder removeHash() {
		this.includeHashLink = false;
		return this;
	}
	
	/**
	 * Reads the named request parameter at once; a non-null value takes the place of any token
	 * found in the query string and is appended unencoded.
	 */
	public RequestURLBuilder convertToHashLink(String sq) {
		this.hashQuery = req.getParameter(sq);
		return this;
	}
	
	public String build() {
		StringBuilder url = new StringBuilder();
		url.append(scheme==null?req.getScheme():scheme).append("://");
	
		if (hostName == null) {
			url.append(req.getServerName());
		} else {
			url.append(hostName);
		}
		
		// Ports 80 and 443 are omitted whatever the scheme, e.g. https on 8443 gives "host:8443",
		// while http on 443 gives no port.
		if ((req.getServerPort() != 80) && (req.getServerPort() != 443)) {
			url.append(":").append(req.getServerPort());
		}
		
		// getRequestURI has no query string, so the query is rebuilt from the parameter map below.
		url.append(appPath==null?req.getRequestURI():appPath);
		addRequestParams(url);
		
		if (includeHashLink) {
			addToken(url);
		}
		
		return url.toString();
	}
	
	private void addToken(StringBuilder url) {
		String token = null;
		// A token from convertToHashLink is used as given; otherwise the part of the query string
		// from '#' on is taken, the '#' included.
		if (hashQuery != null) {
			token = hashQuery;
		} else {
			String qs = req.getQueryString();
			if (qs != null) {
				int hashPos = qs.indexOf("#");
				token = hashPos < 0 ? null : qs.substring(hashPos);
			}

			if (token != null) {
				this.addParameter("token", token);
			}
		}
		
		if (token != null) {
			// In parametrized mode the token joins the query as token=...; otherwise it becomes a
			// fragment after '#'.
			if (this.parametrizedHashLink) {
				if (url.indexOf("?") < 0)  {
					url.append("?");
				} else {
					url.append("&");
				}

				url.append("token=").append(token);
			} else {
				url.append("#").append(token);
			}
		}
	}

	private void addRequestParams(StringBuilder url) {
		// '?' is written first and every parameter ends with '&', so removing the last character
		// leaves a valid end: the final '&' goes, or the lone '?' when no parameter was added.
		url.append("?");
		if (includeRequestParameters) {
			@SuppressWarnings("unchecked")
			Set<Map.Entry<String, String[]>> entrySet = (Set<Map.Entry<String, String[]>>) req.getParameterMap().entrySet();

			// The order of the request's parameter map sets the parameter order in the URL.
			for (Map.Entry<String, String[]> entry: entrySet) {
				checkParameter(entry, url);
			}
		}
		
		for (Map.Entry<String, String> param : additionalParameters) {
			appendToUrl(url, param.getKey(), param.getValue());
		}
		
		//get rid of last '&' (or of '?' when no parameter was added)
		url.deleteCharAt(url.length()-1);
	}
	
	@Override
	public String toString() {
		return build();
	}

	private void checkParameter(Map.Entry<String, String[]> entry, StringBuilder url) {
		String name = entry.getKey();
		boolean skip = false;
		// Removal wins over the include-only list, so a name found in both is dropped.
		for (String removedParameter : parametersToRemove) {
			if (removedParameter.equals(name)) {
				skip = true;	
				break;
			}
		}
		
		if (skip) {
			return;
		}
		
		if (includeOnlyParameters.isEmpty()) {
			// With an empty include-only list every parameter that was not removed is kept; e.g.
			// a=1&a=2&b=x gives a=1&b=x.
			appendToUrl(url, name, encodeValue(entry.getValue()[0])); //only first is returned
			return;
		}
		
		for (String onlyParameters : includeOnlyParameters) {
			if (onlyParameters.equals(name)) {
				appendToUrl(url, name, encodeValue(entry.getValue()[0])); //only first is returned
				return;
			}
		}
	}
	
	public RequestURLBuilder addParameter(String key, String value) {
		this.additionalParameters.add(new AbstractMap.SimpleEntry<String, String>(key, value));
		return this;
	}
	
	private void appendToUrl(StringBuilder url, String key, String value) {
		url.append(key)
			.append("=")
			.append(value)
			.append("&");
	}

	private String encodeValue(String value) {
		try {
			// URLEncoder applies form encoding, so a space becomes '+'.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//should never happen
			LogService.mainLogger().error("Unsupported encoding UTF-8", e);
			return value;
		}
	}

	public RequestURLBuilder addEncodedParameter(String key, String value) {
		return addParameter(key, value, true);
	}
		
	public RequestURLBuilder addParameter(String key, String value, boolean encode) {
		return addParameter(key, encode ? encodeValue(value) : value);
	}

}
