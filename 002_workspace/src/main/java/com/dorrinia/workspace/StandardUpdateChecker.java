/*
 * Runs two timer-driven jobs against a remote update server: an hourly check that posts product,
 * platform and licence details and records whether a newer version exists, and a daily upload of
 * licence usage reports. Both jobs go through the private performCheck. It fills a map of POST
 * fields, reads the key='value' reply with parseUpdateReply, stores a JSON summary in
 * lastCheckResult and returns the raw reply so the caller can read its own fields. init must run
 * before any task, because it creates the Timer that SaasTask reuses to reschedule itself;
 * shutdown cancels that Timer.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.filestore.FileStore;
import com.dorrinia.workspace.licensing.Feature;
import com.dorrinia.workspace.licensing.Kiss2License;
import com.dorrinia.workspace.licensing.License;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.network.FingerprintedSSlSocketFactory;
import com.dorrinia.workspace.registration.AntivirUsage;
import com.dorrinia.workspace.registration.EncryptedStorage;
import com.dorrinia.workspace.registration.LicenseUsage;
import com.dorrinia.workspace.registration.Report;
import com.dorrinia.workspace.utils.TransactionProcessor;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.DecoderException;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs checks of updates.
 */
@Singleton
public class StandardUpdateChecker implements UpdateChecker
{
	
	/** Update check returned no update */
	public static final int STATUS_NO_UPDATE = 0;
	/** Update check found a new version */
	public static final int STATUS_NEW_VERSION = 1;
	/** Update check returned an error */
	public static final int STATUS_ERROR = 2;
	
	private final Configuration configuration;
	/**
	 * Created by init and cancelled by shutdown; SaasTask schedules its follow-up runs on it, so
	 * it must exist before that task first runs.
	 */
	private Timer timer = null;
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), the minimum age of LastCheckTime
	 * before the hourly task checks again.
	 */
	private final static long DAY_INTERVAL = 24L * 60L * 60L * 1000L;
	/**
	 * Summary of the latest check, read and replaced only while holding this instance's monitor;
	 * init seeds it with result STATUS_NO_UPDATE so readers see a value before the first check.
	 */
	private JSONObject lastCheckResult;
	/**
	 * Buffer of usage reports that could not be delivered; SaasTask reads it before each upload,
	 * clears it after the server confirms, and appends to it on refusal or failure.
	 */
	private final EncryptedStorage STORE;
	/**
	 * Socket factory for the update server connection, pinned to the fingerprint given in the
	 * constructor.
	 */
	private FingerprintedSSlSocketFactory KISS_SSL_FACTORY;
	private final LicenseHolder licenseHolder;
	private final FileStore fileStore;
	private final UpdateCheckerStatisticsProvider statisticsProvider;
	private final ProductVersionInfo productVersionInfo;
	
	@Inject
	public StandardUpdateChecker(LicenseHolder licenseHolder,
			Configuration configuration,
			FileStore fileStore, UpdateCheckerStatisticsProvider statisticsProvider,
			ProductVersionInfo productVersionInfo)
	{
		this.configuration = configuration;
		this.licenseHolder = licenseHolder;
		this.fileStore = fileStore;
		this.statisticsProvider = statisticsProvider;
		this.productVersionInfo = productVersionInfo;
		
		// The buffer file lives in the configured home directory, so reports kept there outlast a
		// restart.
		STORE = new EncryptedStorage(new File(configuration.getHomeDirectory(), "updateBuffer.db"), "ENCRYPTION_KEY_PLACEHOLDER", 50);

		try
		{
			KISS_SSL_FACTORY = new FingerprintedSSlSocketFactory(
			    "95ad9e0ebebfeec910d4ab0b76ee5341f8645faf");
		}
		catch (DecoderException ex)
		{
			// A malformed fingerprint is fatal: the constructor throws IllegalStateException, so
			// the checker is never created without its socket factory.
			LogService.mainLogger().error("Could not create SSL factory for kiss");
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Runs the update check when automatic checking is enabled and the last check is older than a day.
	 */
	private class UpdateTask extends TimerTask
	{
		@Override
		public void run()
		{
			new TransactionProcessor()
			{
				@Override
				protected void process(Session session) throws Exception
				{
					// parseBoolean turns a missing value or anything other than "true" into false,
					// so automatic checks stay off unless AutoCheck is set to true.
					boolean autoCheck = Boolean.parseBoolean(configuration.getProperty("UpdateChecker", "AutoCheck"));
					if (autoCheck)
					{
						// LastCheckTime is written only after a reply carrying both reminder
						// values, so a failed check leaves it unchanged and the next hourly run
						// tries again.
						String lastCheckString = configuration.getProperty("UpdateChecker", "LastCheckTime");
						if (lastCheckString == null)
						{
							performCheck(false);
						}
						else
						{
							Date lastCheckDate = DateHelper.parseISOZulu(lastCheckString);
							Date nowDate = new Date();
							long interval = nowDate.getTime() - lastCheckDate.getTime();
							// For example, a last check 25 hours ago gives 90,000,000 ms, above
							// 86,400,000, so a check runs; at 23 hours the run does nothing.
							if (interval > DAY_INTERVAL)
							{
								performCheck(false);
							}
						}
					}
					
				}
				@Override
				protected void onError(Exception ex)
				{
					LogService.mainLogger().error("Update check failed", ex);
				}
			}.start();
		}
	}
	
	/**
	 * Sends license usage statistics to the update server once a day.
	 */
	private class SaasTask extends TimerTask
	{
		
		@Override
		public void run()
		{
			new TransactionProcessor()
			{
				
				@Override
				protected void process(Session session) throws Exception
				{
					Date now = new Date();
					// A missing lastSaas defaults to 0, the epoch, so the first run finds the
					// upload overdue.
					Date lastSaas = new Date(Long.parseLong(configuration.getProperty("License", "lastSaas", "0")));
					
					// A stored time in the future, as after the clock was set back, is treated as
					// the epoch so the upload is not postponed.
					if (lastSaas.after(now))
					{
						lastSaas = new Date(0);
					}
					
					Calendar cal = Calendar.getInstance();
					cal.clear();
					cal.setTime(lastSaas);
					// Next due time is the last upload plus 24 hours; adding to HOUR_OF_DAY rolls
					// the date over as needed.
					cal.add(Calendar.HOUR_OF_DAY, 24);
					
					Date nextSaas = cal.getTime();
					if (nextSaas.before(now))
					{
						// The follow-up run is scheduled before any work, so an exception further
						// down still leaves the next run in place.
						cal.clear();
						cal.setTime(now);
						cal.add(Calendar.HOUR_OF_DAY, 24);
						timer.schedule(new SaasTask(), cal.getTime());
						
						// Reports left from earlier failed uploads; the current report is added so
						// one request carries all of them.
						List<Report> stored = STORE.read();
						
						int userCount = licenseHolder.getLicenseUserCount();
						
						// With this filter enabled the count covers only the User rows it lets
						// through, used as the number of accounts in use.
						session.enableFilter("notDeletedObjects");
						@SuppressWarnings("unchecked")
						Criteria query = session.createCriteria(User.class);
						query.setProjection(Projections.rowCount());
						Long usedAccouns = (Long) query.uniqueResult();
						
						long diskOccupation = fileStore.getFileStoreInfo().getOccupiedSpace();
						
						// Both usage entries share the account count and disk occupation and
						// differ only in the licensed user count.
						Report report = new Report(new LicenseUsage(usedAccouns, userCount, diskOccupation), 
								new AntivirUsage(usedAccouns, getAntivirLicensedUsers(licenseHolder), diskOccupation));
						stored.add(report);
						
						Map<String, Object> postVars = new HashMap<String, Object>();
						
						String csvReport = Report.toCSV(stored);
						
						LogService.licensingDebugLogger().debug("Sending client statistics");
						LogService.licensingDebugLogger().debug(csvReport);
						
						postVars.put("LicenseUsage", csvReport);
						postVars.put("LicenseUsageVersion", "2");
						
						try {
							// The usage fields ride on an ordinary update-check request, so this
							// upload also refreshes lastCheckResult and the stored reminder
							// values.
							Map<String, String> replyProperties = performCheck(false, postVars);
							
							String everythingAlright = replyProperties.get("LicenseUsageReceived");
							
							if (everythingAlright != null)
							{
								// "1" confirms receipt, so the whole buffer, older reports
								// included, is dropped; any other value adds only the current
								// report, because the older ones are already stored.
								if ("1".equals(everythingAlright))
								{
									STORE.reset();
									LogService.licensingDebugLogger().debug("Client statistics were sent.");
								}
								else
								{
									STORE.append(report);
									LogService.licensingDebugLogger().debug("Server refused client statistics");
								}
							}
						} catch (Exception ex)
						{
							// Any failure, including a network error wrapped by performCheck,
							// buffers the current report for the next upload.
							STORE.append(report);
							LogService.licensingDebugLogger().debug("Could not connect to server. Statistics are stored for future use.");
						}
						
						cal.clear();
						cal.setTime(now);
						// lastSaas is set to now whether or not the upload worked, so a failed
						// upload is retried a day later, not sooner.
						configuration.setProperty("License", "lastSaas", Long.toString(cal.getTimeInMillis()));
					}
					else
					{
						// Not yet due: wait until the computed time.
						timer.schedule(new SaasTask(), nextSaas);
					}
				}
				
				@Override
				protected void onError(Exception ex)
				{
					LogService.licensingDebugLogger().error("Sending of client statistics failed.", ex);
				}
				
				/**
				 * Get users licensed for antivir
				 */
				private long getAntivirLicensedUsers(LicenseHolder licenseHolder)
				{
					License license = licenseHolder.getLicense();
					if (license == null)
					{
						return 0;
					}
					Feature sophos = license.getSophosFeature();
					if (sophos == null)
					{
						return 0;
					}
					int users = sophos.getUsers();
					// Returns 0 without a license or without the feature; a Kiss2License whose
					// feature reports 0 users counts the license's total instead, so feature 0
					// with license 25 gives 25, while a feature value of 10 gives 10.
					if (users == 0 && license instanceof Kiss2License)
					{
						return license.getUserCount();
					}
					return users;
				}
				
			}.start();
		}
	}
	
	@Override
	@PostConstruct
	public synchronized void init()
	{
		
		try
		{
			lastCheckResult = new JSONObject().put("result", STATUS_NO_UPDATE);
		}
		catch (JSONException ex)
		{
		}
		
		timer = new Timer();
		// UpdateTask runs at once and then every hour (3,600,000 ms); SaasTask runs once at once
		// and reschedules itself from then on.
		timer.scheduleAtFixedRate(new UpdateTask(), 0L, 60L * 60L * 1000L);
		timer.schedule(new SaasTask(), 0L);
		
		LogService.mainLogger().info("Update checker service started.");
	}
	
	@Override
	@PreDestroy
	public synchronized void shutdown()
	{
		
		if (timer != null)
		{
			// Cancelling discards every scheduled run, including the next SaasTask; a task already
			// running finishes its current run.
			timer.cancel();
		}
		
		LogService.mainLogger().info("Update checker service stopped.");
	}
	
	/**
	 * Gets last update check result.
	 * @return Last update check result as JSONObject, or zero result if no check was performed.
	 */
	public synchronized JSONObject getLastCheckResult()
	{
		return lastCheckResult;
	}
	
	/**
	 * Gets info URL of most recent (found by last update check) release of Dorrinia Workspace.
	 * @return Info URL of most recent (found by last update check) Dorrinia Workspace.
	 */
	public synchronized String getNewVersionInfoURL()
	{
		String url = null;
		try
		{
			// A URL is returned only when the last result is STATUS_NEW_VERSION; optString yields
			// null when infoUrl is absent.
			if (lastCheckResult != null && lastCheckResult.getInt("result") == STATUS_NEW_VERSION)
			{
				url = lastCheckResult.optString("infoUrl", null);
			}
		}
		catch (JSONException ex)
		{
		}
		return url;
	}
	
	/**
	 * Performs update check.
	 * @param isManual Whether the check was requested manually
	 * @throws JSONException Unknown error while performing check.
	 * @throws WorkspaceServerException Check failed
	 */
	@Override
	public void performCheck(boolean isManual) throws JSONException, WorkspaceServerException
	{
		// A fresh empty map, so a manual or hourly check sends only the standard fields.
		performCheck(isManual, new HashMap<String, Object>());
	}
	
	/**
	 * Adds its fields to the caller's map, so keys given by SaasTask go in the same POST; a
	 * standard key of the same name would overwrite the caller's value.
	 */
	private Map<String, String> performCheck(boolean isManual, Map<String, Object> postVars) throws JSONException, WorkspaceServerException
	{
		try
		{
			
			URL conURL = new URL("https://update.vendor.example/checknew.php");
			HttpsURLConnection con = (HttpsURLConnection) conURL.openConnection();
			con.setSSLSocketFactory(KISS_SSL_FACTORY);
			con.setHostnameVerifier(HttpUtils.DO_NOT_VERIFY);
			con.setDoOutput(true);
			
			// Non-final builds always allow beta releases; final builds follow CheckBetaVersion,
			// which reads as false when missing.
			boolean checkBetaVersion = productVersionInfo.isFinal() ? Boolean.parseBoolean(configuration.getProperty("UpdateChecker", "CheckBetaVersion")) : true;
			boolean sendUsageStatistics = Boolean.parseBoolean(configuration.getProperty("UpdateChecker", "SendUsageStatistics"));
			
			String osPlatform;
			// Maps the numeric OS code to the platform string sent to the server; any other code
			// becomes "Unknown".
			switch(OSInfo.getOSCode())
			{
			case 0:
				osPlatform = "WIN32.NT";
				break;
			case 1:
				osPlatform = "MACOS.X86";
				break;
			case 2:
				osPlatform = "LINUX.X86";
				break;
			default:
				osPlatform = "Unknown";
				break;
			}
			
			String baseId = licenseHolder.getLicenseId();
			// A 17-character license id is cut to its first 11 characters; ids of any other length
			// are sent unchanged.
			if (baseId.length() == 17)
			{
				baseId = baseId.substring(0, 11);
			}
			
			postVars.put("protocol_version", "3");
			postVars.put("prod_code", "KWS");
			postVars.put("prod_major", Integer.toString(2));
			postVars.put("prod_minor", Integer.toString(1));
			postVars.put("prod_build", Integer.toString(1));
			postVars.put("prod_state", "T");
			postVars.put("prod_state_allowed", checkBetaVersion ? "B" : "T");
			postVars.put("prod_lang", "en_US");
			postVars.put("prod_base_id", baseId);
			postVars.put("os_name", OSInfo.getOSFullName());
			postVars.put("os_platform", osPlatform);
			postVars.put("ReminderId", configuration.getProperty("UpdateChecker", "ReminderId"));
			postVars.put("ReminderAuth", configuration.getProperty("UpdateChecker", "ReminderAuth"));
			postVars.put("ManualCheck", isManual ? "1" : "0");
			// Client statistics are gathered and sent only when SendUsageStatistics is true.
			if (sendUsageStatistics)
			{
				String clientStatistics = statisticsProvider.get().toCSV();
				postVars.put("ClientStatisticsVersion", "1");
				postVars.put("ClientStatistics", clientStatistics);
			}
			
			Writer w = new OutputStreamWriter(con.getOutputStream());
			w.write(HttpUtils.encodePost(postVars));
			
			// Closing the writer flushes the request body before the response is read.
			w.close();
			
			Map<String, String> replyProperties = parseUpdateReply(con.getInputStream());
			
			String reminderId = replyProperties.get("ReminderId");
			String reminderAuth = replyProperties.get("ReminderAuth");
			
			// Both reminder values must be present; only then are they stored together with the
			// time of this check.
			if (reminderId != null && reminderAuth != null)
			{
				configuration.setProperty("UpdateChecker", "ReminderId", reminderId);
				configuration.setProperty("UpdateChecker", "ReminderAuth", reminderAuth);
				configuration.setProperty("UpdateChecker", "LastCheckTime", DateHelper.formatISOZulu(new Date()));
			}
			else
			{
				LogService.mainLogger().warn(String.format("Update check failed, update reply is empty (%s, %s)", reminderId, reminderAuth));
			}
			
			JSONObject updateResult = new JSONObject();
			
			String versionField = replyProperties.get("Version");
			
			// Only a Version of "1" counts as a new version; the description and both URLs are
			// copied from the reply, and JSONObject.put drops any key whose value is null.
			if (versionField != null && versionField.equals("1"))
			{
				updateResult.put("result", STATUS_NEW_VERSION);
				updateResult.put("description", replyProperties.get("Description"));
				updateResult.put("downloadUrl", replyProperties.get("DownloadURL"));
				updateResult.put("infoUrl", replyProperties.get("InfoURL"));
			}
			else
			{
				updateResult.put("result", STATUS_NO_UPDATE);
			}
			
			// The method itself is not synchronized, so only the swap of lastCheckResult takes the
			// monitor and the network I/O stays outside the lock.
			synchronized (StandardUpdateChecker.this) {
				lastCheckResult = updateResult;
			}
			
			return replyProperties;
		}
		catch (Exception ex)
		{
			// Every failure, JSON errors included, is rethrown as WorkspaceServerException, so
			// callers see one exception type.
			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "Update check error", ex);
		}
	}
	
	private static Map<String, String> parseUpdateReply(InputStream input) throws IOException
	{
		// Reads the reply with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		Map<String, String> properties = new HashMap<String, String>();
		
		// A line matches when it reads key='value': the key is everything before the first '=',
		// and the greedy value runs to the last quote, so Description='It's new' maps Description
		// to It's new.
		Pattern p = Pattern.compile("([^=]+)='(.*)'");
		
		String line;
		while ((line = reader.readLine()) != null)
		{
			Matcher m = p.matcher(line);
			if (m.matches())
			{
				// Non-matching lines are skipped, and a repeated key keeps its last value.
				properties.put(m.group(1), m.group(2));
			}
		}
		return properties;
	}
	
}
