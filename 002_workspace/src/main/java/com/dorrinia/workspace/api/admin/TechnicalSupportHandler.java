/*
 * Backs the technical support admin screen. getInfo returns the current admin's name and email,
 * product and OS details, a shortened license number and a translated notice listing the files
 * that would be sent. addTicketAttachments uploads the configuration and support logs and attaches
 * their ids to an existing ticket. The file list in the notice is built once from
 * KissSupportAPI.LOGS_TO_SEND.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.OSInfo;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.ConfigManager;
import com.dorrinia.workspace.registration.KissSupportAPI;
import com.dorrinia.workspace.translations.Translator;
import com.dorrinia.workspace.translations.TranslatorFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicalSupportHandler extends APIHandler {

	private final LicenseHolder licenseHolder;
	private final KissSupportAPI kissSupportAPI;

	/**
	 * Computed once when the class initializes; with two logs named a.log and b.log it reads
	 * 'workspace.cfg, a.log, b.log'.
	 */
	private static final String FILES_LIST_STRING = buildFileListString();

	@Inject
	public TechnicalSupportHandler(LicenseHolder licenseHolder, KissSupportAPI kissSupportAPI) {
		this.licenseHolder = licenseHolder;
		this.kissSupportAPI = kissSupportAPI;
	}

	private static String buildFileListString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("workspace.cfg");
		for (ConfigManager.LogNames log : KissSupportAPI.LOGS_TO_SEND) {
			sb.append(", ");
			sb.append(log.getFilename());
		}
		return sb.toString();
	}

	@APICall(method = "TechnicalSupport.getInfo", adminRole=AdminRole.AUDITOR)
	public JSONObject getInfo() throws JSONException, WorkspaceServerException {
		final User user = getCurrentUser();
		final Translator translator = TranslatorFactory.get(user.getAdminLanguage());
		final String licenseId = licenseHolder.getLicenseId();
		// The license id must be at least 11 characters long, or substring throws
		// StringIndexOutOfBoundsException. The translated notice is expected to keep its %s
		// placeholder, which receives FILES_LIST_STRING.
		return new JSONObject()
			.put("userInfo", new JSONObject().put("name", user.getFullName()).put("email", user.getEmailAddress()))
			.put("productInfo", new JSONObject()
				.put("productVersion", productVersionInfo.getVersion(false))
				.put("productName", productVersionInfo.getProductName())
				.put("operatingSystem", OSInfo.getOSName())
				.put("licenseNumber", licenseId.substring(0, 11)))
			.put("systemInfo", new JSONObject()
				.put("files", new JSONArray().put("aaa"))
				.put("description", String.format(translator.ENGINE_TRANSLATE(
					"The following information will be sent: %s. This information allows us to help you faster. "
					+ "It may contain full names of users and their encrypted passwords.",
					"serverMessage"), FILES_LIST_STRING)))
			.put("isUploadServerAvailable", true);
	}

	@APICall(method = "TechnicalSupport.addSystemInfoToTicket", adminRole=AdminRole.AUDITOR)
	public void addTicketAttachments(JSONObject params) throws JSONException, MalformedURLException, IOException, WorkspaceServerException {
		// The configuration is sent before the logs, and its id is appended to the list returned
		// by sendLogsForSupport, so that list is changed in place.
		final String configId = kissSupportAPI.sendConfiguration();
		final List<String> fileIds = kissSupportAPI.sendLogsForSupport();
		if (configId != null) {
			fileIds.add(configId);
		}

		// ticketId and email are both required params, and all collected ids go to the ticket in a
		// single call.
		kissSupportAPI.addAttachemetsToTicket(params.getString("ticketId"), params.getString("email"), fileIds);
	}
}
