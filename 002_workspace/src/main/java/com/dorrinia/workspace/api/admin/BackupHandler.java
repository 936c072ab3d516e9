/*
 * Exposes backup administration as JSON API calls: reading and writing the backup settings kept in
 * the shared configuration under the Backup section, listing and replacing backup schedules,
 * reporting progress, and starting a manual backup. Read calls need the auditor role and changing
 * calls need the full-admin role. Each change is first written to the configuration and then
 * announced to the injected backup service. get and getStatus build their progress data through
 * one shared status builder.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.PasswordScrambler;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.backup.BackupSchedule;
import com.dorrinia.workspace.backup.BackupService;
import com.dorrinia.workspace.backup.BackupType;
import com.dorrinia.workspace.backup.LocalBackupService;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.ComparatorUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupHandler extends APIHandler {
	/**
	 * Runs the backups; it is notified after each settings or schedule change and is asked for
	 * progress, start time and whether a backup is running.
	 */
	private final BackupService backupService;
	
	@Inject
	public BackupHandler(BackupService backupService) {
		this.backupService = backupService;
	}
	
	@APICall(method = "Backup.get", adminRole = AdminRole.AUDITOR)
	public JSONObject get() throws WorkspaceServerException, JSONException {
		// Boolean.parseBoolean gives false for a missing value or anything other than "true",
		// while Integer.parseInt on the next line throws NumberFormatException if RotationLimit is
		// absent or not an integer.
		boolean isEnabled = Boolean.parseBoolean(configuration.getProperty("Backup", "Enabled"));
		int rotationLimit = Integer.parseInt(configuration.getProperty("Backup", "RotationLimit"));
		String networkDiskUserName = configuration.getProperty("Backup", "NetworkDiskUserName");
		String notificationEmailAddress = configuration.getProperty("Backup", "NotificationEmailAddress");
		String backupPath = configuration.getProperty("Backup", "BackupPath");
		
		JSONObject paths = new JSONObject();
		// storePath comes from the data directory and is only reported here; set writes backupPath
		// but never the store path.
		paths.put("storePath", configuration.getDataDirectory());
		paths.put("backupPath", backupPath);
		
		JSONObject options = new JSONObject();
		options.put("paths", paths);
		options.put("isEnabled", isEnabled);
		options.put("status", statusToJson());
		options.put("rotationLimit", rotationLimit);
		options.put("networkDiskUserName", networkDiskUserName);
		// Only the network disk user name is returned; the stored password is not part of the
		// response.
		options.put("notificationEmailAddress", notificationEmailAddress);
		
		JSONObject rv = new JSONObject();
		rv.put("options", options);
		
		return rv;
	}
	
	@APICall(method = "Backup.getScheduleList", adminRole = AdminRole.AUDITOR)
	public JSONObject getScheduleList(JSONObject params) throws WorkspaceServerException, JSONException {
		// Copies the map's values into a new list so sorting does not reorder the configuration's
		// collection; without orderBy the order is whatever the map's values() iteration yields.
		List<BackupSchedule> scheduleList = new ArrayList<BackupSchedule>(configuration.getBackupScheduleList().getBackupSchedules().values());
		if (params != null) {
			JSONObject searchQuery = params.optJSONObject("query");
			if (searchQuery != null) {
				JSONArray orderBy = searchQuery.optJSONArray("orderBy");
				if (orderBy != null) {
					// Exactly one sort criterion is accepted, so an empty array also fails,
					// reporting a count of 0.
					if (orderBy.length() != 1) {
						throw new InvalidParametersException(String.format("orderBy: only one criterion is supported, got %d", orderBy.length()));
					}
					
					JSONObject orderSpec = orderBy.getJSONObject(0);
					String columnName = orderSpec.getString("columnName");

					// direction is passed unchanged to the comparator factories, which decide what
					// each value means.
					int direction = orderSpec.getInt("direction");
					Comparator<BackupSchedule> comp;
					// Sorting by day or by time gives the same order: by day first, then by time
					// among equal days, both in the requested direction.
					if ("day".equals(columnName) || "time".equals(columnName)) {
						comp = ComparatorUtils.twoLevelComparator(
								ComparatorUtils.<BackupSchedule> createPropertyComparator("day", direction),
								ComparatorUtils.<BackupSchedule> createPropertyComparator("time", direction));
					} else if ("type".equals(columnName)) {
						comp = ComparatorUtils.createPropertyComparator(columnName, direction);
					} else {
						// Any other column is compared as a localized string in the current user's
						// admin language.
						comp = ComparatorUtils.createLocalizedStringComparator(columnName, direction, getCurrentUser().getAdminLanguage());
					}
					
					Collections.sort(scheduleList, comp);
				}
			}
		}
		
		JSONArray scheduleListJson = new JSONArray();
		for (BackupSchedule bsh : scheduleList) {
			scheduleListJson.put(bsh.toJson());
		}
		
		JSONObject result = new JSONObject();
		result.put("scheduleList", scheduleListJson);
		
		return result;
	}
	
	@APICall(method = "Backup.getStatus", adminRole = AdminRole.AUDITOR)
	public JSONObject getStatus() throws WorkspaceServerException, JSONException {
		JSONObject result = new JSONObject();
		result.put("status", statusToJson());
		return result;
	}
	
	@APICall(method = "Backup.set", adminRole = AdminRole.FULL_ADMIN)
	public void set(JSONObject params) throws WorkspaceServerException, JSONException {
		// options is required, since getJSONObject throws when it is absent; each setting below is
		// written only when its key is present, so a partial update leaves the other settings
		// unchanged.
		JSONObject options = params.getJSONObject("options");

		JSONObject paths = options.optJSONObject("paths");
		if (paths != null && paths.has("backupPath")) {
			configuration.setProperty("Backup", "BackupPath",
					paths.getString("backupPath"));
		}
		
		if (options.has("isEnabled")) {
			boolean isEnabled = options.getBoolean("isEnabled");
			configuration.setProperty("Backup", "Enabled",
					Boolean.toString(isEnabled));
		}
		
		if (options.has("rotationLimit")) {
			int rotationLimit = options.getInt("rotationLimit");
			configuration.setProperty("Backup", "RotationLimit", rotationLimit + "");
		}
		
		if (options.has("networkDiskUserName")) {
			configuration.setProperty("Backup", "NetworkDiskUserName", options.getString("networkDiskUserName"));
		}
		
		if (options.has("networkDiskPassword")) {
			// The network disk password is stored only in scrambled form.
			configuration.setProperty("Backup", "NetworkDiskPassword", PasswordScrambler.scramblePassword(options.getString("networkDiskPassword")));
		}
		
		if (options.has("notificationEmailAddress")) {
			configuration.setProperty("Backup", "NotificationEmailAddress", options.getString("notificationEmailAddress"));
		}
		
		// Called after all property writes, so the service is notified once, when every changed
		// setting already holds its new value.
		backupService.notifyConfigurationChange();
		
		// Dropping the password before logging keeps it out of the config log; this also changes
		// the options object inside the caller's params.
		options.remove("networkDiskPassword");
		LogService.configLog(String.format("Backup settings changed: %s", options));
	}
	
	@APICall(method = "Backup.setScheduleList", adminRole = AdminRole.FULL_ADMIN)
	public void setScheduleList(JSONObject params)
			throws WorkspaceServerException, JSONException {
		JSONArray scheduleList = params.getJSONArray("scheduleList");
		// The received array is handed to the configuration as the schedule list, then logged, and
		// only then is the service notified.
		configuration.setBackupScheduleList(scheduleList);
		LogService.configLog(String.format("Scheduled backup settings changed: %s", scheduleList));
		backupService.notifyConfigurationChange();
	}
	
	@APICall(method = "Backup.start", adminRole = AdminRole.FULL_ADMIN)
	public void start(JSONObject params) throws WorkspaceServerException, JSONException {
		// A manual backup defaults to MIRROR when backupType is not given; otherwise the string is
		// mapped through BackupType.getValue.
		BackupType backupType = BackupType.MIRROR;
		if (params.has("backupType")) {
			backupType = BackupType.getValue(params.getString("backupType"));
		}
		LogService.mainLogger().info("Backup type {} started manually", backupType);
		backupService.start(backupType);
	}
	
	/**
	 * Combines the service's live state with the stored duration of the last run and the stored
	 * last backup result.
	 */
	private JSONObject statusToJson() throws JSONException {
		JSONObject status = new JSONObject();
		
		JSONObject elapsedTimeJson = new JSONObject();
		// The elapsed milliseconds are read as a UTC date counted from the epoch, so day-of-year
		// minus one gives whole days; for example 90,061,000 ms is 25 h 1 min 1 s, i.e. January 2
		// at 01:01, giving days 1, hours 1, minutes 1.
		Calendar elapsedTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		elapsedTime.setTimeInMillis(System.currentTimeMillis() - backupService.getStartTime());
		
		elapsedTimeJson.put("days", elapsedTime.get(Calendar.DAY_OF_YEAR) - 1);
		elapsedTimeJson.put("hours", elapsedTime.get(Calendar.HOUR_OF_DAY));
		elapsedTimeJson.put("minutes", elapsedTime.get(Calendar.MINUTE));
		
		try {
			JSONObject remainingTimeJson = new JSONObject();
			// Long.parseLong throws NumberFormatException when ElapsedTime is missing or not a
			// number; the catch below then leaves remainingTime out of the status.
			long lastElapsedTimeMilis = Long.parseLong(configuration.getProperty("Backup", "ElapsedTime"));
			Calendar remainingTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Scales the last run's duration by the share still to do: an ElapsedTime of 3,600,000
			// ms at 25 percent gives 2,700,000 ms, shown as 0 days, 0 hours, 45 minutes.
			remainingTime.setTimeInMillis((long) (lastElapsedTimeMilis * ((100 - backupService.getPercents()) / 100.0)));
			remainingTimeJson.put("days", remainingTime.get(Calendar.DAY_OF_YEAR) - 1);
			remainingTimeJson.put("hours", remainingTime.get(Calendar.HOUR_OF_DAY));
			remainingTimeJson.put("minutes", remainingTime.get(Calendar.MINUTE));
			status.put("remainingTime", remainingTimeJson);
		} catch (RuntimeException e) {
			// Silent, last elapsed time is not present
		}
		
		status.put("backupInProgress", backupService.isBackupInProgress());
		status.put("percents", backupService.getPercents());
		String lastBackupStatusStr = configuration.getProperty("Backup", "LastBackupStatus");
		// NONE is passed as the fallback for a missing or unrecognized stored status.
		LocalBackupService.LastBackupStatus lastBackupStatus = LocalBackupService.LastBackupStatus.getValue(lastBackupStatusStr, LocalBackupService.LastBackupStatus.NONE);
		status.put("lastBackupStatus", lastBackupStatus.getStringRepresentation());
		status.put("elapsedTime", elapsedTimeJson);
		
		return status;
	}
}
