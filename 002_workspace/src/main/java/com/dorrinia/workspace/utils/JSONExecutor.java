/*
 * Calls a remote JSON-RPC 2.0 endpoint by HTTP POST and uploads files to it as multipart form
 * data, which can be zipped on the fly. Each call opens a fresh connection from the stored URL and
 * sets it up through prepareConnection. The body is then written, the reply is read through
 * receive, and the streams and connection are closed before processResponse checks the reply.
 * processResponse turns a null reply, an error member or a mismatched id into a JSONCallException
 * and otherwise returns the result object. Charset and timeout are per-instance settings read on
 * every call.
 */
package com.dorrinia.workspace.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONExecutor {
	/**
	 * One generator is shared by all instances; nextId is synchronized, so concurrent callers draw
	 * ids under a single lock.
	 */
	private static final Random RANDOMIZER = new Random();
	
	private URL url;
	private String charset = "UTF-8";
	
	private static final int DEFAULT_TIMEOUT = 60000;
	
	/**
	 * In milliseconds, used for both the connect and the read timeout; 60000 is one minute.
	 */
	private int connectionTimeout = DEFAULT_TIMEOUT;
	
	public JSONExecutor(String url) throws MalformedURLException {
		this(new URL(url));
	}
	
	public JSONExecutor(URL url) {
		this.url = url;
	}
	
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	private synchronized int nextId() {
		return RANDOMIZER.nextInt();
	}
	
	public URL getUrl() {
		return url;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Public so subclasses can change the setup; sendFile later replaces the Content-Type set
	 * here.
	 */
	public void prepareConnection(HttpURLConnection connection) throws IOException {
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(connectionTimeout);
		connection.setRequestProperty("Content-Type", "application/json-rpc");
	}
	
	private HttpURLConnection createConnection() throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		prepareConnection(c);
		return c;
	}
	
	public void send(HttpURLConnection connection, JSONObject request) throws IOException {
		// The whole request is encoded in the instance charset and written at once;
		// closeConnection closes the stream, not this method.
		connection.getOutputStream().write(request.toString().getBytes(charset));
	}
	
	public JSONObject receive(HttpURLConnection connection) throws IOException, JSONException {
		// Asking for the response code completes the request, so the body must already be written;
		// any status but 200 becomes a JSONCallException with a code such as HTTP_ERROR_500.
		int code = connection.getResponseCode();
		
		if (code != HttpURLConnection.HTTP_OK) {
			throw new JSONCallException(
				String.format("HTTP_ERROR_%d", code),
				String.format("Server returned error code %d", code),
				null
			);
		}
		
		String response = IOUtils.toString(connection.getInputStream(), charset);
		
		try {
			return new JSONObject(response);
		} catch (JSONException e) {
			throw new JSONException("received : " + response);
		}
	}

	public JSONObject callJSONMethod(String method, JSONObject parameters) throws JSONException {
		try {
			HttpURLConnection connection = createConnection();
			connection.connect();

			// The random id, which can be negative, lets processResponse check that the reply
			// answers this request.
			int id = nextId();
			JSONObject received;
			try {
				send(connection, new JSONObject()
					.put("jsonrpc", "2.0")
					.put("id", id)
					.put("method", method)
					.put("params", parameters)
				);

				received = receive(connection);
			} finally {
				// The connection is closed even when sending or receiving fails, and before the
				// reply is examined.
				closeConnection(connection);
			}

			return processResponse(received, id);
		} catch (IOException ie) {
			// I/O failures, timeouts included, are wrapped so that callers only handle
			// JSONException.
			throw new JSONCallException(ie);
		}
	}
	
	public JSONObject sendFile(File file) throws IOException, JSONException {
		return sendFile(new FileInputStream(file), file.getName(), Collections.EMPTY_MAP, false);
	}	
	
	public JSONObject sendFile(File file, String targetName, boolean compress) throws IOException, JSONException {
		return sendFile(new FileInputStream(file), targetName, Collections.EMPTY_MAP, compress);
	}
	
	public JSONObject sendFile(String targetName, boolean compress) throws IOException, JSONException {
		return sendFile(null, targetName, Collections.EMPTY_MAP, compress);
	}
	
	public JSONObject sendFile(InputStream in, String targetName, Map<String, String> additionalParams, boolean compress) throws IOException, JSONException {
		// A random number in the boundary makes it unlikely to appear inside the file bytes.
		String boundary = "--boundary" + nextId();
		HttpURLConnection conn = createConnection();
		conn.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));
		conn.connect();
		
		OutputStream out = null;
        JSONObject result = null;
		
		ZipArchiveOutputStream zout = null;
		
		try {
			out = conn.getOutputStream();
			
            // Each extra parameter becomes its own form part ahead of the file part; keys and
            // values are written unescaped.
            for (Map.Entry<String, String> param : additionalParams.entrySet()) {
                out.write(String.format("--%s\r\n", boundary).getBytes(charset));
                out.write(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", param.getKey()).getBytes(charset));
                out.write(param.getValue().getBytes(charset));
                out.write("\r\n".getBytes(charset));
            }
			out.write(String.format("--%s\r\n", boundary).getBytes(charset));
			// With compression the announced file name gets a ".zip" suffix, while the entry
			// inside the archive keeps targetName.
			out.write(String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n", compress ? targetName + ".zip" : targetName).getBytes(charset));
			out.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(charset));
			
			
			
			
			if (compress) {
				// The zip stream writes into the request body itself; finish completes the archive
				// without closing that body, so the closing boundary can still be written after
				// it.
				zout = new ZipArchiveOutputStream(out);
				zout.setEncoding("UTF-8");
				zout.putArchiveEntry(new ZipArchiveEntry(targetName));
			}
			
			pipeAll(in, compress ? zout : out);

			if (compress) {
				zout.closeArchiveEntry();
				zout.finish();
			}
			
			// The boundary with two trailing dashes ends the multipart body.
			out.write(String.format("\r\n--%s--\r\n", boundary).getBytes(charset));
			
                        result = this.receive(conn);
            
		} finally {
			// When compressing, the zip stream is closed, and that also closes the request stream
			// under it; the source stream is closed as well, so a caller that passes in a stream
			// hands it over.
			closeConnection(conn, in, compress ? zout : out);
		}

		// Uploads send no id, so only the null check, the error member and the result are checked.
		return processResponse(result);
	}
	
	private void closeConnection(HttpURLConnection connection) throws IOException {

		InputStream in;
		OutputStream out;

		// Fetching a stream can throw once the connection has failed; both are then left null and
		// only disconnect runs.
		try {
			in = connection.getInputStream();
			out = connection.getOutputStream();
		} catch (IOException ie) {
			in = null;
			out = null;
		}

		closeConnection(connection, in, out);
	}
	
	/**
	 * Nested finally blocks close out even when closing in throws, and disconnect runs in every
	 * case.
	 */
	private void closeConnection(HttpURLConnection connection, InputStream in, OutputStream out) throws IOException {
		try {
			if (in != null) {
				in.close();
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} finally {
				connection.disconnect();
			}
		}		
	}

	private JSONObject processResponse(JSONObject response) throws JSONException {
		return processResponse(response, null);
	}
		
	private JSONObject processResponse(JSONObject response, Integer id) throws JSONException {
		
		if (response == null) {
			throw new JSONCallException("CALL_ERROR", "Response is null", null);
		}

		if (response.has("error")) {
			JSONObject error = response.getJSONObject("error");
			// The error object must hold a code; a missing message becomes an empty string and
			// missing details become null.
			throw new JSONCallException(error.getString("code"), error.optString("message"), error.optJSONObject("details"));
		} else {
			// The id check runs only when both sides have an id; e.g. a reply with id 7 to request
			// 7 passes, and one with id 8 throws.
			if (id != null && response.has("id")) {
				int respId = response.getInt("id");
				if (respId != id) {
					throw new JSONCallException("CALL_ERROR", String.format("Id of request [%d] do not match with id of reponse [%d]", id, respId), null);
				}
			}
			return extractResult(response);
		}
	}

	/**
	 * Protected so subclasses can read another member; by default a missing or non-object result
	 * throws JSONException.
	 */
	protected JSONObject extractResult(JSONObject response) throws JSONException {
		return response.getJSONObject("result");
	}
	
	protected void pipeAll(InputStream in, OutputStream out) throws IOException {
		// The first pass writes zero bytes; after that each chunk read is written on the next
		// pass, until read returns -1.
		byte[] buf = new byte[1000];
		int len = 0;
		
		while((len >= 0)) {
			out.write(buf, 0, len);
			len = in.read(buf);
		}
	}
}
