/*
 * Serves two admin API calls for filing a support incident. One returns license registration
 * details plus an HTML notice of what diagnostic data would be sent. The other builds the incident
 * ticket and submits it through KissSupportAPI. Both read the license id from LicenseHolder and
 * are declared with the AUDITOR admin role. When an incident is created, any uploaded file is sent
 * first, then the logs and configuration if asked for, and the id each send returns is collected
 * as one of the ticket's attachments.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.OSInfo;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.ConfigManager;
import com.dorrinia.workspace.registration.KissSupportAPI;
import com.dorrinia.workspace.translations.Translator;
import com.dorrinia.workspace.translations.TranslatorFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportIncidentHandler extends APIHandler {
	private LicenseHolder licenseHolder;
	private KissSupportAPI kissSupportAPI;

	@Inject
	public SupportIncidentHandler(LicenseHolder licenseHolder, KissSupportAPI api) {
		this.licenseHolder = licenseHolder;
		this.kissSupportAPI = api;
	}

	@APICall(method = "SupportIncident.getLicenseDetails", adminRole=AdminRole.AUDITOR)
	public JSONObject getLicenseDetails(JSONObject params) throws JSONException, WorkspaceServerException, IOException {
		// Registration, esupport and languages are copied unchanged from the license info;
		// getJSONObject and getJSONArray throw JSONException if the response lacks any of them.
		JSONObject licenseInfo = kissSupportAPI.obtainLicenseInfo(licenseHolder.getLicenseId());

		// The files list names the debug log entry and the config file, the same items the HTML
		// message from createMessage describes.
		JSONArray arr = new JSONArray().put(ConfigManager.LogNames.DEBUG).put("workspace.cfg");

		return new JSONObject() //
				.put("registration", licenseInfo.getJSONObject("registration")) //
				.put("esupport", licenseInfo.getJSONObject("esupport")) //
				.put("languages", licenseInfo.getJSONArray("languages")) //
				.put("supportInfo", new JSONObject().put("files", arr).put("description", createMessage()));
	}

	/**
	 * Builds the HTML notice in the current admin's language by passing each fragment through the
	 * translator. The log line count is formatted into the translated pattern, so the translation
	 * is expected to keep its %d placeholder for KissSupportAPI.LOG_SIZE_TO_SEND.
	 */
	private String createMessage() throws JSONException {
		Translator translator = TranslatorFactory.get(getCurrentUser().getAdminLanguage());
		StringBuilder sb = new StringBuilder();
		sb.append("<div>").append(translator.ENGINE_TRANSLATE("The following information will be sent:", "serverMessage")).append("</div><ol>");
		sb.append("<li>");
		sb.append(translator.ENGINE_TRANSLATE("Files from installation directory:", "serverMessage"));
		sb.append("<br/> workspace.cfg");
		sb.append("</li>");
		sb.append("<li>").append(String.format(translator.ENGINE_TRANSLATE("Last %d lines from server logs", "serverMessage"), Integer.valueOf(KissSupportAPI.LOG_SIZE_TO_SEND))).append("</li>");
		sb.append("</ol>");
		sb.append("<div>").append(translator.ENGINE_TRANSLATE("These data will help us to solve your issue faster.", "serverMessage")).append("</div>");
		return sb.toString();
	}

	@APICall(method = "SupportIncident.create", adminRole=AdminRole.AUDITOR)
	public JSONObject create(JSONObject params) throws JSONException, WorkspaceServerException, IOException {
		JSONArray attachments = new JSONArray();
		// An absent or empty fileId skips the upload, and a null id from sendTempFile adds no
		// attachment.
		String fileId = params.optString("fileId", null);
		if (StringUtils.isNotEmpty(fileId)) {
			String tempId = sendTempFile(fileId);
			if (tempId != null) {
				attachments.put(tempId);
			}
		}

		JSONObject incident = params.getJSONObject("incident");

		// Logs and configuration are sent only when the incident sets sendSupportInfo; every
		// returned log id and a non-null config id become attachments.
		if (incident.optBoolean("sendSupportInfo", false)) {
			List<String> sendLogsIds = kissSupportAPI.sendLogsForSupport();
			for (String logId : sendLogsIds) {
				attachments.put(logId);
			}

			String configId = kissSupportAPI.sendConfiguration();
			if (configId != null) {
				attachments.put(configId);
			}
		}

		// Every incident field read here with getString is required; a missing one fails the call
		// with JSONException after the attachments have already been sent.
		JSONObject ticket = new JSONObject() //
				.put("name", incident.getString("name")) //
				.put("email", incident.getString("email")) //
				.put("departmentId", incident.getString("departmentId")) //
				.put("licenseNumber", licenseHolder.getLicenseId()) //
				.put("nameWho", incident.getString("nameWho")) //
				.put("textCodeWho", incident.getString("textCodeWho")) //
				.put("nameWhoOther", incident.getString("nameWhoOther")) //
				.put("subject", incident.getString("subject")) //
				.put("message", incident.getString("message")) //
				.put("productName", productVersionInfo.getProductName()) //
				.put("productVersion", productVersionInfo.getVersion(true)) //
				.put("operatingSystem", OSInfo.getOSFullName()) //
				.put("attachments", attachments);

		return kissSupportAPI.createSupportIncident(ticket);
	}

	/**
	 * Resolves an uploaded file in the servlet container's temp directory and sends it. The id
	 * must contain at least two underscores: for example, 'a_b_report.txt' splits into three parts
	 * and 'report.txt' is passed to sendFile as the name.
	 */
	private String sendTempFile(String fileId) throws IOException, JSONException {
		if (fileId == null) {
			return null;
		}
		File tempdir = (File) apiChannel.getSession().getServletContext().getAttribute("javax.servlet.context.tempdir");
		String[] split = fileId.split("_", 3);
		// only the plain file name is used so the file stays inside the temp directory
		return kissSupportAPI.sendFile(new File(tempdir, new File(fileId).getName()), split[2]);
	}
}
