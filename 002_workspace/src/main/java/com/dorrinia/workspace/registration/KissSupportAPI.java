/*
 * Calls the support server through JSONExecutor: JSON methods go to the API endpoint and file
 * uploads go to the upload endpoint. The configuration and log uploads override pipeAll so their
 * content is written straight into the given output stream and the input stream is ignored. Each
 * upload returns the id the server assigned, and those ids can be passed to
 * addAttachemetsToTicket. The Configuration is injected through the setter and must be set before
 * sendConfiguration or sendLog is called.
 */
package com.dorrinia.workspace.registration;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.logs.ConfigManager;
import com.dorrinia.workspace.logs.LogReader;
import com.dorrinia.workspace.utils.JSONExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the support server API: license details, uploads of the configuration
 * and logs, and support incidents.
 */
@Singleton
public class KissSupportAPI {

	/**
	 * The limit handed to LogReader.exportPlain for each uploaded log.
	 */
	public static final int LOG_SIZE_TO_SEND = 5000;

	/**
	 * Passed as the zip flag to every upload in this class.
	 */
	public static final boolean ZIPPED = true;

	public static final String SERVER = "https://support.vendor.example";

	public static final String UPLOAD_PATH = SERVER + "/vendor_api/upload/";
	public static final String API = SERVER + "/vendor_api/support_api.php";

	/**
	 * The logs uploaded by sendLogsForSupport, in this order.
	 */
	public static final ConfigManager.LogNames[] LOGS_TO_SEND = {ConfigManager.LogNames.DEBUG, ConfigManager.LogNames.ERROR, ConfigManager.LogNames.SECURITY, ConfigManager.LogNames.WARNING};

	private Configuration configuration;

	@Inject
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Sends the license number with paidSupportImplemented set to "0" and returns what the
	 * executor yields for SupportIncident.getLicenseDetails.
	 */
	public JSONObject obtainLicenseInfo(final String licnum) throws IOException, JSONException {
		JSONExecutor executor = new JSONExecutor(API);
		return executor.callJSONMethod("SupportIncident.getLicenseDetails",
			new JSONObject()
				.put("licnum", licnum)
				.put("paidSupportImplemented", "0"));
	}

	public String sendConfiguration() throws IOException, JSONException {
			JSONExecutor executor = new JSONExecutor(UPLOAD_PATH) {
				@Override
				protected void pipeAll(final InputStream inStream, final OutputStream outputStream) throws IOException {
					// The exported configuration becomes the upload body, and "workspace.cfg"
					// below is the file name given to that upload.
					KissSupportAPI.this.configuration.export(outputStream);
				}
			};

			final JSONObject result = executor.sendFile("workspace.cfg", ZIPPED);

			return getFileId(result);
	}

	public String sendFile(File file, String displayFileName) throws IOException, JSONException {
		JSONExecutor executor = new JSONExecutor(UPLOAD_PATH);
		final JSONObject result = executor.sendFile(file, displayFileName, ZIPPED);
		return getFileId(result);
	}

	public String sendLog(ConfigManager.LogNames logName) throws IOException, JSONException {
		// Reads the log file of that name from the configured logs directory.
		final LogReader logReader = new LogReader(new File(configuration.getLogsDirectory(), logName.getFilename()),null);

		int from = -1;
		JSONExecutor executor = new JSONExecutor(UPLOAD_PATH) {
			@Override
			protected void pipeAll(final InputStream inStream, final OutputStream outputStream) throws IOException {
				// Writes up to LOG_SIZE_TO_SEND through exportPlain into the upload body under the
				// log's file name.
				logReader.exportPlain(-1, LOG_SIZE_TO_SEND, outputStream);
			}
		};

		final JSONObject result = executor.sendFile(logName.getFilename(), ZIPPED);

		return getFileId(result);
	}

	private String getFileId(final JSONObject result) throws JSONException {
		// Upload replies carry the id at fileUpload.id, and a reply without it makes getJSONObject
		// or getString throw JSONException.
		return result.getJSONObject("fileUpload").getString("id");
	}

	public List<String> sendLogs(ConfigManager.LogNames... names) throws IOException, JSONException {
		List<String> logs = new ArrayList<>(names.length);
		// Uploads run one after another, so the first one that throws stops the rest, and the ids
		// already collected are not returned.
		for (ConfigManager.LogNames logname: names) {
			String id = sendLog(logname);
			if (id != null) {
				logs.add(id);
			}
		}
		return logs;
	}

	public JSONObject createSupportIncident(JSONObject ticket) throws JSONException, MalformedURLException {
		JSONExecutor executor = new JSONExecutor(API);
		return executor.callJSONMethod("SupportIncident.create", ticket);
	}

	public JSONObject addAttachemetsToTicket(String ticketId, String email, List<String> attachemets) throws MalformedURLException, JSONException {
		JSONExecutor executor = new JSONExecutor(API) {
			@Override
			protected JSONObject extractResult(JSONObject response) throws JSONException {
				// extractResult is overridden to ignore the server's response and return an empty
				// JSONObject.
				return new JSONObject();
			}
		};
		JSONObject data = new JSONObject();
		// put with a Collection stores the id list as a JSON array in the request data.
		data.put("ticketId", ticketId).put("email", email).put("attachments", attachemets);
		return executor.callJSONMethod("SupportIncident.addTicketAttachments", data);
	}

	public List<String> sendLogsForSupport() throws IOException, JSONException {
		return sendLogs(LOGS_TO_SEND);
	}
}
