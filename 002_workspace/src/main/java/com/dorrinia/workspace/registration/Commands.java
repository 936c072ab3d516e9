package com.dorrinia.workspace.registration;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.OSInfo;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration server API implementation.
 */
public abstract class Commands {

	/** Implementation of the API v3 */
	public final static V3Api V3 = new V3Api();

	/** Implementation of the API v2.0 */
	public final static V20Api V20 = new V20Api();

	/** There is no trial registered yet. */
	public static final int REG_TYPE_NO_REGISTRATION = 0;

	/** Some trial is registered. (product not registered, not purchased) */
	public static final int REG_TYPE_TRIAL_REGISTERED = 1;

	/** Registered trial is expired */
	public static final int REG_TYPE_TRIAL_EXPIRED = 2;

	/** Product is registered */
	public static final int REG_TYPE_PRODUCT_REGISTERED = 3;

	/** Server license has expired */
	public static final int EXPIRE_TYPE_LICENSE = 0;

	/** Server subscription has expired */
	public static final int EXPIRE_TYPE_SUBSCRIPTION = 1;

	/** Registration server URL Address. */
	public static final String REGISTRATION_SERVER_URL = "https://register.vendor.example/registration/LD.php";

	/** Registration product code. */
	public static final String REGISTRATION_PRODUCT_CODE = "KWS";

	/**
	 * Registration Reply states.
	 */
	public static enum Status {

		OK,
		NO_PARAMETERS, // Wrong request parameters.
		WRONG_BASE_ID, // 404 Incorrect base ID.
		WRONG_HOST_ID, // 403 Can not be registered
		LICENSE_EXISTS, // License already exists.
		REGISTRATION_NEEDED, // 3xx
		CLIENT_ERROR, // 4xx Client error
		SERVER_ERROR, // 5xx Server errors
		ALWAYS_REGISTERED, // Always registered
		BAD_REGISTRATION_DATA, // 406 Bad registration Data
		LICENSE_NOT_MODIFIED, // License not modified
		INVALID_LICENSE_NUMBERS, // 409 License is invalid (base ID and trial/support ID combination is invalid).
		COMMUNICATION_ERROR, // When connecting to server failed.
		UNSUPPORTED_MEDIA_TYPE, // 415 Unsupported media type
		BAD_SECURITY_CODE, // 401 Bad security code
		BAD_FORMAT, // 400 Bad request format
		INCOMPLETE_REG_DATA, // 408 Incomplete registration data
	}

	/**
	 * Represents answer from registration server.
	 */
	public static class ServerResponse {

		public String token = null;
		public Status replyStatus = Status.OK;
		public String replyMessage = null;
		/** Response values as a hash map key-value */
		public JSONObject properties = new JSONObject();

		public void log() {
			LogService.mainLogger().trace("Response: token=" + token);
			LogService.mainLogger().trace("Response: status=" + replyStatus.toString());
			LogService.mainLogger().trace("Response: message=" + replyMessage);
			Iterator i = properties.keys();
			while (i.hasNext()) {
				String key = (String)i.next();
				LogService.mainLogger().trace("Response: " + key + ": " + properties.optString(key));
			}
		}

		/**
		 * Check the status of the reply and if anything problem, throws the exception.
		 * @throws WorkspaceServerException
		 */
		public void check() throws WorkspaceServerException {
			if (replyStatus != Status.OK) {
				throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, replyMessage);
			}
		}
	}

	/**
	 * Returns API Version.
	 * @return
	 */
	public abstract String getProtocolVersion();

	/**
	 * Creates a request to the registration server.
	 * @param params
	 * @return
	 * @throws WorkspaceServerException
	 */
	protected ServerResponse sendRequest(Map<String, Object> params) throws WorkspaceServerException {
		ServerResponse response;
		try {
			// These three fields go on every request; they overwrite any caller values under the
			// same keys.
			params.put("protocol_version", getProtocolVersion());
			params.put("host_id", OSInfo.getHostId());
			params.put("product_code", REGISTRATION_PRODUCT_CODE);

			URL conURL = new URL(REGISTRATION_SERVER_URL);
			HttpsURLConnection con = (HttpsURLConnection)conURL.openConnection();
			con.setRequestProperty("User-Agent", ApplicationServiceProvider.getInstance(ProductVersionInfo.class).getProductName() + " (LicenseManager)");
			con.setDoOutput(true);

			// Write the content of the request
			Writer w = new OutputStreamWriter(con.getOutputStream());
			String encodedPost = HttpUtils.encodePost(params);
			w.write(encodedPost);
			w.close();

			// Receives the query from the registration server
			int code = con.getResponseCode();
			String contentType = con.getHeaderField("Content-Type");
			LogService.mainLogger().trace("Request: " + encodedPost);
			LogService.mainLogger().trace("Response code: " + code + ", Content-Type: " + contentType);

			// Any exception, network or parsing, becomes a SERVER_ERROR reply instead of
			// propagating, so callers only check replyStatus.
			response = parseResponse(con);

		} catch (Exception ex) {
			// Network error, protocol error
			LogService.mainLogger().info("Registration request failed", ex);
			response = new ServerResponse();
			response.replyStatus = Status.SERVER_ERROR;
			response.replyMessage = "Network/Protocol Error";
		}
		response.log();
		return response;
	}

	// Parses the response headers and body from the connection
	private static ServerResponse parseResponse(HttpURLConnection con) throws IOException, JSONException {
		ServerResponse response = new ServerResponse();

		// Parsing response
		response.token = con.getHeaderField("X-Dorrinia-Token");
		response.replyStatus = parseReplyCode(con.getHeaderField("X-Dorrinia-Reply-Code"));
		// Header values arrive decoded as ISO-8859-1; re-encoding the bytes and decoding them as
		// UTF-8 recovers non-ASCII messages. A missing header throws and turns into a SERVER_ERROR
		// reply.
		response.replyMessage = new String(con.getHeaderField("X-Dorrinia-Reply-Message").getBytes("ISO-8859-1"), "UTF-8");
		String contentType = con.getHeaderField("Content-Type");

		// The Content-Type picks the body format; a missing header throws here.
		if (contentType.equals("application/x-dorrinia-signed-png")) {
			parseResponseBodyMultiLines(con.getInputStream(), response);
		} else if (contentType.equals("application/x-dorrinia-license")) {
			parseResponseLicense(con.getInputStream(), response);
		} else {
			parseResponseBody(con.getInputStream(), response);
		}

		return response;
	}

	// Parsing sections from the reply: a line "name:" followed by value lines,
	// the section is ended by an empty line
	private static void parseResponseBodyMultiLines(InputStream stream, ServerResponse response) throws IOException, JSONException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

		boolean inValueSection = false;
		String name = null;
		StringBuilder value = new StringBuilder();

		String line;
		while ((line = reader.readLine()) != null) {
			// A blank line closes the open section; blank lines outside a section are ignored, as
			// are lines before the first "name:".
			if (line.length() == 0) {
				if (inValueSection) {
					// Names ending in "[]" always become JSON arrays, even with one value; other
					// names become arrays only when repeated, through accumulate.
					if (StringUtils.endsWith(name, "[]")) {
						if (!response.properties.has(name)) {
							response.properties.put(name, new JSONArray());
						}
					}
					// A section that is not closed by a blank line before the end of the body is
					// dropped.
					response.properties.accumulate(name, value.toString());
					inValueSection = false;
				}
			} else {
				if (inValueSection) {
					// Value lines are joined with '\n' and carry no trailing newline.
					if (value.length() > 0) {
						value.append('\n');
					}
					value.append(line);
				} else if (line.matches("^.*:$")) {
					name = line.substring(0, line.length() - 1);
					value = new StringBuilder();
					inValueSection = true;
				}
			}
		}
	}

	// Parsing lines from the reply which are in the following format:
	//   "name: value<CR><LF>"
	private static void parseResponseBody(InputStream stream, ServerResponse response) throws IOException, JSONException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		String line;

		while ((line = reader.readLine()) != null) {
			// Lines need a non-empty name, ": " and a non-empty value; the first colon splits, so
			// "a: b: c" gives name "a" and value "b: c".
			if (line.matches("^.+: .+$")) {
				final int colonIndex = line.indexOf(':');
				String name = line.substring(0, colonIndex);
				String value = line.substring(colonIndex + 2);

				if (StringUtils.endsWith(name, "[]")) {
					if (!response.properties.has(name)) {
						response.properties.put(name, new JSONArray());
					}
				}
				response.properties.accumulate(name, value);
			}
		}
	}

	// Parsing the body of the response and save it into the object 'response'
	// Only one String value of the license
	private static void parseResponseLicense(InputStream stream, ServerResponse response) throws IOException, JSONException {
		String licenseString = IOUtils.toString(stream, "utf-8");
		response.properties.put("license", licenseString);
	}

	// Converts the reply code into a status
	private static Status parseReplyCode(String replyCode) {
		// A missing or malformed code counts as a server error, and any 5xx as well.
		if (replyCode == null || replyCode.length() != 3) {
			return Status.SERVER_ERROR;
		}
		if (replyCode.charAt(0) == '5') {
			return Status.SERVER_ERROR;
		}
		if (replyCode.equals("404")) {
			return Status.WRONG_BASE_ID;
		}
		if (replyCode.equals("403")) {
			return Status.WRONG_HOST_ID;
		}
		if (replyCode.equals("409")) {
			return Status.INVALID_LICENSE_NUMBERS;
		}
		if (replyCode.equals("406")) {
			return Status.BAD_REGISTRATION_DATA;
		}
		if (replyCode.equals("415")) {
			return Status.UNSUPPORTED_MEDIA_TYPE;
		}
		if (replyCode.equals("401")) {
			return Status.BAD_SECURITY_CODE;
		}
		if (replyCode.equals("400")) {
			return Status.BAD_FORMAT;
		}
		if (replyCode.equals("408")) {
			return Status.INCOMPLETE_REG_DATA;
		}
		// Specific 4xx codes are matched first; remaining 4xx and 3xx fall into their general
		// class, and everything else, including 2xx, is OK.
		if (replyCode.charAt(0) == '4') {
			return Status.CLIENT_ERROR;
		}
		if (replyCode.charAt(0) == '3') {
			return Status.REGISTRATION_NEEDED;
		}
		return Status.OK;
	}
	
	protected String getOSCode() {
		// Maps OSInfo codes to the server's values: 0 to "1", 2 to "2", all others to "3".
		switch (OSInfo.getOSCode()) {
			case 0:
				return "1";
			case 2:
				return "2";
			default:
				return "3";
		}
	}
}
