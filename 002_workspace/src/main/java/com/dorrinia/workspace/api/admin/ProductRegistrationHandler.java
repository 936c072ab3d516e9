/*
 * Runs product registration for admin API calls against a remote registration server. `start`
 * picks the V20 command set or falls back to V3, and it records that choice in the HTTP session;
 * every later call reads it back through `isNewKissApi`, so calls made before `start` use V3.
 * `start` also stores the decoded CAPTCHA image in a session map keyed by the server token, and
 * `RegistrationServlet` serves it from there. The token and the typed security code then travel
 * with `getTrial`/`finishTrial`, or with `get`, `verifyNumber` and `finish`. `finishTrial` saves a
 * trial id in configuration, which `get`, `finish` and `getFullStatus` read back, and `finish`
 * hands the returned license to the auto downloader.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.DateHelper;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.filestore.counter.FreeSpaceCounter;
import com.dorrinia.workspace.licensing.ExpirationInfo;
import com.dorrinia.workspace.licensing.Kiss3License;
import com.dorrinia.workspace.licensing.License;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.registration.AutoDownloader;
import com.dorrinia.workspace.registration.Commands;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler methods share per-session state: the API mode flag and the token-to-image map
 * written by `start`.
 */
public class ProductRegistrationHandler extends APIHandler {
	/**
	 *	Atribute for session objecs which contain captcha picture (which is stored as binary array)
	 */
	public static final String REGISTRATION_CAPTHA_ATTRIBUTE = "registration_catptcha";
	/**
	 * Attribute for current session informing whether new registration API should be used.
	 */
	private static final String NEW_KISSMODE_ATTRIBUTE = "new_kiss_mode";

	private final LicenseHolder licenseHolder;
	private final AutoDownloader autoDownloader;
	private final FreeSpaceCounter freeSpaceCounter;

	@Inject
	public ProductRegistrationHandler(LicenseHolder licenseHolder,  AutoDownloader autoDownloader, FreeSpaceCounter freeSpaceCounter) {
		this.licenseHolder = licenseHolder;
		this.autoDownloader = autoDownloader;
		this.freeSpaceCounter = freeSpaceCounter;
	}

	private void setNewKissApi(boolean enable) {
		apiChannel.getSession().setAttribute(NEW_KISSMODE_ATTRIBUTE, enable);
	}

	/**
	 * A missing attribute counts as false, so without a prior `start` in this session every
	 * command goes to V3.
	 */
	private boolean isNewKissApi() {
		Boolean is = (Boolean) apiChannel.getSession().getAttribute(NEW_KISSMODE_ATTRIBUTE);
		return Boolean.TRUE.equals(is);
	}

	@APICall(method = "ProductRegistration.start", adminRole = AdminRole.FULL_ADMIN)
	public JSONObject start(JSONObject params) throws WorkspaceServerException, JSONException {
		String langId = params.getString("langId");

		Commands.ServerResponse result;
		boolean newKissModeEnabled;

		// fall back to the Kiss 3.x server when the new API cannot be used
		try {
			// A `WorkspaceServerException` from either the V20 connect or its `check` switches to
			// V3; a failure of the V3 connect or check propagates to the caller.
			result = Commands.V20.connect(langId, true);
			result.check();
			newKissModeEnabled = true;
		} catch (WorkspaceServerException ex) {
			result = Commands.V3.connect(langId);
			result.check();
			newKissModeEnabled = false;
		}

		setNewKissApi(newKissModeEnabled);

		String encodedImage = result.properties.getString("security_image");

		// The decoded bytes are kept per token, so several `start` calls in one session leave
		// several images available.
		byte[] imageBytes = Base64.decodeBase64(encodedImage.getBytes());

		@SuppressWarnings("unchecked")
		Map<String, byte[]> map = (Map<String, byte[]>) apiChannel.getSession().getAttribute(REGISTRATION_CAPTHA_ATTRIBUTE);

		// The map is created and stored only once per session; later puts change that same map in
		// place.
		if (map == null) {
			map = new HashMap<String, byte[]>();
			apiChannel.getSession().setAttribute(REGISTRATION_CAPTHA_ATTRIBUTE, map);
		}

		map.put(result.token, imageBytes);

		// A missing `show_image` defaults to "1", so only an explicit "0" hides the image.
		boolean showImage = !result.properties.optString("show_image", "1").equals("0");

		// if trial is obtained (trial=true), server always shows image's textbox
		if (params.optBoolean("trial", false)) {
			showImage = true;
		}

		// The image URL ends in the token, which `RegistrationServlet` looks up in the session map
		// filled above.
		return new JSONObject()
			.put("showImage", showImage)
			.put("newKissMode", newKissModeEnabled)
			.put("image", "/admin/api/registrationImage/" + result.token)
			.put("token", result.token);
	}

	@APICall(method = "ProductRegistration.getTrial", adminRole = AdminRole.FULL_ADMIN)
	public JSONObject getTrial(JSONObject params) throws WorkspaceServerException, JSONException {
		Commands.ServerResponse result;

		if (isNewKissApi()) {
			// Lookup uses "TRIAL" as the base id; the V20 variant takes an extra trailing
			// argument, passed empty here.
			result = Commands.V20.lookup("TRIAL", "", "", params.getString("securityCode"), params.getString("token"), "");
		} else {
			result = Commands.V3.lookup("TRIAL", "", "", params.getString("securityCode"), params.getString("token"));
		}

		result.check();

		// The expiration shown comes from the local license holder, not from the server reply, and
		// the details form starts blank.
		Date expireDate = licenseHolder.getTrialExpirationInfo().getExpirationDate();

		return new JSONObject()
			.put("trialRegistrationInfo", new JSONObject()
				.put("details", createEmptyRegDetails())
				.put("expirationDate", DateHelper.dateToJSON(expireDate))
				.put("showQuestions", true)
			);
	}

	@APICall(method = "ProductRegistration.finishTrial", adminRole = AdminRole.FULL_ADMIN)
	public JSONObject finishTrial(JSONObject params) throws WorkspaceServerException, JSONException {
		String token = params.getString("token");
		JSONObject trialInfo = params.getJSONObject("trialRegistrationInfo");

		// The computed expiration date is written into the client's trial info before it is sent,
		// replacing any value the client supplied.
		Date expireDate = licenseHolder.getTrialExpirationInfo(true).getExpirationDate();
		trialInfo.put("expirationDate", DateHelper.dateToJSON(expireDate));

		Commands.ServerResponse result;

		if (isNewKissApi()) {
			result = Commands.V20.create("TRIAL", "", "", token, trialInfo);
		} else {
			result = Commands.V3.create("TRIAL", "", "", token, trialInfo);
		}

		result.check();

		String trialId = result.properties.getString("trial_id");
		// The saved trial id is what `get`, `finish` and `getFullStatus` later read from the
		// License section.
		configuration.setProperty("License", "TrialID", trialId);

		LogService.licensingDebugLogger().info("{} Trial was registered and obtained trial id: {}", productVersionInfo.getProductName(), trialId);
		return new JSONObject().put("trialId", trialId);
	}

	@APICall(method = "ProductRegistration.get", adminRole = AdminRole.FULL_ADMIN)
	public JSONObject get(JSONObject params) throws WorkspaceServerException, JSONException {

		// An empty string means no trial has been registered.
		String trialId = configuration.getProperty("License", "TrialID", "");

		String baseId = params.getString("baseId");
		if (!StringUtils.isEmpty(baseId)) {
			trialId = ""; // a given baseId takes precedence over the stored trial id
		}

		JSONObject regInfo = new JSONObject();
		boolean newRegistration = false;

		Commands.ServerResponse lookupResult;

		if (isNewKissApi()) {
			// When there is no license, or it is not a `Kiss3License`, version "0" is sent.
			License license = licenseHolder.getLicense();
			String version = "0";
			if (license != null && license instanceof Kiss3License) {
				version = ((Kiss3License) license).getVersion();
			}

			lookupResult = Commands.V20.lookup(baseId, trialId, "", params.getString("securityCode"), params.getString("token"), version);
		}  else {
			lookupResult = Commands.V3.lookup(baseId, trialId, "", params.getString("securityCode"), params.getString("token"));
		}

		// The only case that skips `readInfo` is a lookup reporting REGISTRATION_NEEDED while no
		// trial id is in use.
		boolean readInfoNeeded = true;

		// A new registration prefills the form from the lookup. When a trial id is in use,
		// `readInfo` still runs below and replaces details, expiration, subscribers and
		// regNumbers.
		if (lookupResult.replyStatus == Commands.Status.REGISTRATION_NEEDED) {
			newRegistration = true;

			regInfo.put("details", createEmptyRegDetails());
			regInfo.put("subscribers", lookupResult.properties.getInt("total_users"));
			regInfo.put("expirationDate", dateToJSON(lookupResult.properties.optString("expires")));

			// parse and add information about extensions
			regInfo.put("extensions", parseExtensions(lookupResult.properties.optString("extensions", null)));

			regInfo.put("edu_version", lookupResult.properties.optInt("edu_version"));

			regInfo.put("showQuestions", true);

			// The trial id is empty either because a `baseId` was given or because none was
			// stored; in that case the lookup's own key is the only registration number.
			if (StringUtils.isEmpty(trialId)) {
				JSONObject regKeyJSON = new JSONObject();
				regKeyJSON.put("key", lookupResult.properties.getString("base_id"));
				regKeyJSON.put("type", lookupResult.properties.getString("type"));
				regKeyJSON.put("description", lookupResult.properties.getString("users"));
				regInfo.put("regNumbers", new JSONArray().put(regKeyJSON));
				readInfoNeeded = false;
			}
		} else if (lookupResult.replyStatus != Commands.Status.OK) {
			throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE(
					"Unable to continue. The security code or the license number was not entered correctly.", "serverMessage"));
		}

		// get details about client
		if (readInfoNeeded) {
			// `readInfo` always goes through V3, whichever mode `start` chose.
			Commands.ServerResponse readInfoResult = Commands.V3.readInfo(baseId, trialId, "", params.getString("securityCode"), params.getString("token"));

			// REGISTRATION_NEEDED here only marks a new registration; fields the reply lacks
			// become empty strings through `optString`.
			if (readInfoResult.replyStatus == Commands.Status.REGISTRATION_NEEDED){
				newRegistration = true;
			} else if (readInfoResult.replyStatus != Commands.Status.OK) {
				throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, readInfoResult.replyMessage);
			}

			JSONObject regDetails = new JSONObject()
				.put("organization", 	readInfoResult.properties.optString("company"))
				.put("person", 			readInfoResult.properties.optString("person"))
				.put("email", 			readInfoResult.properties.optString("email"))
				.put("phone", 			readInfoResult.properties.optString("phone"))
				.put("web", 			readInfoResult.properties.optString("website"))
				.put("country", 		readInfoResult.properties.optString("country"))
				.put("state", 			readInfoResult.properties.optString("state"))
				.put("city", 			readInfoResult.properties.optString("city"))
				.put("street", 			readInfoResult.properties.optString("address"))
				.put("zip", 			readInfoResult.properties.optString("zipcode"))
				.put("comment", 		readInfoResult.properties.optString("comment"));

			regInfo.put("details", regDetails);

			// `readInfo`'s expiry wins over the lookup's. If `dateToJSON` yields null, org.json's
			// `put` leaves the key absent.
			if (readInfoResult.properties.has("expires")) {
				regInfo.put("expirationDate", dateToJSON(readInfoResult.properties.getString("expires")));
			} else {
				regInfo.put("expirationDate", dateToJSON(lookupResult.properties.optString("expires")));
			}

			// If neither reply carries a user count, `subscribers` is not set.
			if (readInfoResult.properties.has("users")) {
				regInfo.put("subscribers", readInfoResult.properties.getInt("users"));
			} else if (lookupResult.properties.has("total_users")) {
				regInfo.put("subscribers", lookupResult.properties.getInt("total_users"));
			}

			regInfo.put("eduInfo", readInfoResult.properties.optString("eduinfo"));
			regInfo.put("showQuestions", readInfoResult.properties.optInt("show_questions", 0) != 0);

			// The array is reset here so that each `accumulate` below appends to it instead of
			// mixing with the earlier value.
			regInfo.put("regNumbers", new JSONArray());

			if (isNewKissApi()) {
				JSONObject regKeyJSON = new JSONObject().put("key", lookupResult.properties.getString("base_id"))
													.put("type", lookupResult.properties.getString("type"))
													.put("description", lookupResult.properties.getString("users"));

				regInfo.accumulate("regNumbers", regKeyJSON);
				// parse and add information about extensions
				regInfo.put("extensions", parseExtensions(lookupResult.properties.optString("extensions", null)));
			} else {
				// In V3 mode each addon entry has the form "key;type;description". `split` drops
				// trailing empty fields, so an entry like "K1;pro;" gives two fields and is
				// skipped.
				JSONArray addOnFields = readInfoResult.properties.optJSONArray("addon_list[]");
				if (addOnFields != null) {
					for (int i = 0; i < addOnFields.length(); i++) {
						String addOnField = addOnFields.getString(i);

						String fields[] = addOnField.split(";");

						if (fields.length == 3) {
							JSONObject regKeyJSON = new JSONObject();
							regKeyJSON.put("key", fields[0]);
							regKeyJSON.put("type", fields[1]);
							regKeyJSON.put("description", fields[2]);
							regInfo.accumulate("regNumbers", regKeyJSON);
						}
					}
				}
			}
		}

		return new JSONObject()
			.put("registrationInfo", regInfo)
			.put("newRegistration", newRegistration);
	}

	/**
	 * Splits a comma list into name objects, e.g. "a,b" becomes [{"name":"a"},{"name":"b"}]. Null
	 * gives an empty array, while "" gives one entry with an empty name.
	 */
	private JSONArray parseExtensions(String value) {
		JSONArray arr = new JSONArray();

		if (value == null) {
			return arr;
		}

		String[] split = value.split(",");
		for (String token : split) {
			try {
				arr.put(new JSONObject().put("name", token));
			} catch (JSONException ex) {
			}
		}

		return arr;
	}

	/**
	 * Returns null for null input, for a string `DateHelper.parseYMD` cannot parse, or when JSON
	 * building fails.
	 */
	protected static JSONObject dateToJSON(String dateString) {
		if (dateString != null) {
			Date expireDate = DateHelper.parseYMD(dateString);
			if (expireDate != null) {
				try {
					return DateHelper.dateToJSON(expireDate);
				} catch (JSONException ex) {
					return null;
				}
			}
		}

		return null;
	}

	@APICall(method = "ProductRegistration.verifyNumber", adminRole = AdminRole.FULL_ADMIN)
	public JSONObject verifyNumber(JSONObject params) throws JSONException, WorkspaceServerException {
		// Each number is verified together with every number before it, including ones that failed
		// verification.
		JSONArray regNumbersToVerify = params.getJSONArray("regNumbersToVerify");
		JSONArray regNumberInfo = new JSONArray();
		JSONArray errorList = new JSONArray();

		int users 	= 0;
		String expirationDate 	= null;

		// allow finish (completing registration) by default
		// (this variable is set to false when a reg number fails verification or is INCOMPLETE_REG_DATA)
		boolean allowFinish = true;

		// numbers verified so far are sent together with the current one
		List<String> regNumberList = new ArrayList<>();

		for (int i = 0; i < regNumbersToVerify.length(); i++) {
			String regNumber = regNumbersToVerify.getString(i);
			regNumberList.add(regNumber);

			Commands.ServerResponse verifyResult;

			if (isNewKissApi()) {
				verifyResult = Commands.V20.verify(params.getString("baseId"), params.getString("token"), regNumber, regNumberList);
			} else {
				verifyResult = Commands.V3.verify(params.getString("baseId"), params.getString("token"), regNumber, regNumberList);
			}

			// INCOMPLETE_REG_DATA is accepted as a valid number, but finishing is not allowed
			if (verifyResult.replyStatus == Commands.Status.INCOMPLETE_REG_DATA) {
				allowFinish = false;
				verifyResult.replyStatus = Commands.Status.OK;
			}

			// Each error carries `inputIndex`, the position of the number in `regNumbersToVerify`.
			if (verifyResult.replyStatus != Commands.Status.OK) {
				errorList.put(new JSONObject()
					.put("inputIndex", i)
					.put("message", verifyResult.replyMessage));

				allowFinish = false;
			} else {
				regNumberInfo.put(new JSONObject()
					.put("key", verifyResult.properties.getString("addon_id"))
					.put("description", verifyResult.properties.getString("users"))
					.put("type",  verifyResult.properties.getString("type"))
				);

				// Each successful verification overwrites these totals, so the last OK reply wins.
				// If none succeed, the result has users 0 and an empty expiration object.
				users = verifyResult.properties.getInt("total_users");
				expirationDate = verifyResult.properties.getString("expires");
			}
		}

		return new JSONObject().put("regNumberInfo", regNumberInfo)
			.put("errors", errorList)
			.put("allowFinish", allowFinish)
			.put("users", users)
			.put("expirationDate", (expirationDate != null
				? dateToJSON(expirationDate)
				: new JSONObject()));
	}

	@APICall(method = "ProductRegistration.finish", adminRole = AdminRole.FULL_ADMIN)
	public void finish(JSONObject params) throws JSONException, WorkspaceServerException {
		Commands.ServerResponse result;

		if (isNewKissApi()) {
			// Both variants send the stored trial id along with the base id. `check` throws before
			// anything is stored if the server refuses.
			result = Commands.V20.create(
				params.getString("baseId"),
				configuration.getProperty("License", "TrialID", ""),
				"",
				params.getString("token"),
				params.getJSONObject("registrationInfo"));
		} else {
			result = Commands.V3.create(
				params.getString("baseId"),
				configuration.getProperty("License", "TrialID", ""),
				"",
				params.getString("token"),
				params.getJSONObject("registrationInfo"));
		}

		result.check();

		String licenseStr = result.properties.getString("license");

		// The license text from the reply is passed on as is to the auto downloader.
		autoDownloader.storeLicense(licenseStr);

		LogService.configLog("License file installed.");
	}

	@APICall(method = "ProductRegistration.getFullStatus", adminRole = AdminRole.AUDITOR)
	public JSONObject getFullStatus() throws JSONException, WorkspaceServerException {
		JSONObject status = new JSONObject();

		// `regType` is 3 when a license exists, 1 when only a non-blank trial id is stored, and 0
		// otherwise.
		int userCount = licenseHolder.getLicenseUserCount();
		String company = "N/A";

		int registrationType;

		ExpirationInfo licenseExpirationInfo;
		ExpirationInfo subscriptionExpirationInfo;
		License license = licenseHolder.getLicense();
		// `Id` appears only for a license or a trial. `company` keeps "N/A" unless a license
		// supplies it.
		if (license != null) { // Registered
			registrationType = 3;
			status.put("Id", license.getBaseID());

			company = license.getCompany();

			licenseExpirationInfo = license.getLicenseExpires();
			subscriptionExpirationInfo = license.getSubscriptionExpires();
		} else {
			String trialId = configuration.getProperty("License", "TrialID", "");
			if(!StringUtils.isBlank(trialId)){
				registrationType = 1;
				status.put("Id", trialId);
			}
			else{
				registrationType = 0; // Unregistered
			}

			// Without a license, the trial expiration is used, the subscription counts as
			// unlimited, and storage information is added.
			licenseExpirationInfo = licenseHolder.getTrialExpirationInfo();
			subscriptionExpirationInfo = ExpirationInfo.UNLIMITED;

			status.put("storageInfo", freeSpaceCounter.getStorageInfoJSON());
		}

		status.put("regType", registrationType);
		status.put("users", userCount);
		status.put("company", company);

		// Timestamps are divided by 1000, so `date` is sent in seconds.
		JSONArray expirations = new JSONArray();
		expirations.put(new JSONObject()
				.put("type", 0) // license
				.put("isUnlimited", licenseExpirationInfo.isUnlimited())
				.put("remainingDays", licenseExpirationInfo.getRemainingDays())
				.put("date", licenseExpirationInfo.getExpirationTimestamp() / 1000L));

		expirations.put(new JSONObject()
				.put("type", 1) // subscription
				.put("isUnlimited", subscriptionExpirationInfo.isUnlimited())
				.put("remainingDays", subscriptionExpirationInfo.getRemainingDays())
				.put("date", subscriptionExpirationInfo.getExpirationTimestamp() / 1000L));

		status.put("expirations", expirations);
		return new JSONObject().put("status", status);
	}

	/**
	 * Provides the same keys that `get` fills from `readInfo`, all blank, for forms with nothing
	 * to prefill.
	 */
	private static JSONObject createEmptyRegDetails() throws JSONException {
		return new JSONObject()
			.put("organization", "")
			.put("person", "")
			.put("email", "")
			.put("phone", "")
			.put("web", "")
			.put("country", "")
			.put("state", "")
			.put("city", "")
			.put("street", "")
			.put("zip", "")
			.put("comment", "");
	}
}
