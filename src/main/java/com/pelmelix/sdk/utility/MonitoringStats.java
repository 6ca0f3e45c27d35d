/*
 * Keeps per-day and per-hour counters and durations for SDK events in a private SharedPreferences
 * file and turns them into ApiRequestMessage reports that are saved to files and posted later.
 * Every increment first calls updateLastKnownKey, which notices a day change, saves the previous
 * day's report to a file and records the new day key in a space-separated key list. Two repeating
 * alarms broadcast to M2SdkReceiver: a stats alarm every 8 hours and an uptime tick every 15
 * minutes. submitStoredReports posts the saved files and then purges counters older than 10 days.
 * The day key and the building flag are shared state across these calls.
 */
package com.pelmelix.sdk.utility;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.messages.MonitoringStatsMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.network.HttpUrlConnectionUtils;
import com.pelmelix.sdk.receiver.M2SdkReceiver;
import app.context.SdkController;
import app.export.DatabaseHelper;
import monitor.service.MonitorService;
import timing.Clock;
import app.transmit.MonitoringStatsSubmitter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MonitoringStats {
	/**
	 * Each label is used twice: as the suffix of a preference key after the day prefix, and, with
	 * ':' replaced by '_', as the name of a MonitoringStatsMessage.Builder field filled by
	 * reflection. Renaming a label therefore orphans the values already stored under it and breaks
	 * its field mapping.
	 */
	public enum MonitoringStatKey {
		// App Information
		INITIALIZE("initialize"),
		SETUP_CONTROLLER("initialize:setupController"),
		CONTROLLER_SETUP("initialize:controllerSetup"),
		RESET_CONTROLLER("initialize:resetController"),
		RESET_CONTROLLER_FAILED("initialize:resetControllerFailed"),
		START("start"),
		STOP("stop"),

		// Initial Setup
		INITIAL_SETUP_START("initialSetup:start"),
		INITIAL_SETUP_RUN("initialSetup:run"),
		INITIAL_SETUP_STORAGE_FULL("initialSetup:storageFull"),
		INITIAL_SETUP_COMPLETE("initialSetup:complete"),

		// Start/Stop Monitoring
		START_MONITORING("startMonitoring"),
		START_MONITORING_STORAGE_FULL("startMonitoring:storageFull"),
		START_MONITORING_START_SERVICE("startMonitoring:startService"),
		STOP_MONITORING("stopMonitoring"),

		SERVICE_MONITOR("service:monitor"),
		SERVICE_TRANSMIT_DATA("service:transmitData"),
		SERVICE_ON_CREATE("service:onCreate"),
		SERVICE_LOW_MEMORY("service:onLowMemory"),
		SERVICE_ON_DESTROY("service:onDestroy"),

		SERVICE_MONITORING_INITIALIZE("service:monitoring:initialize"),
		SERVICE_MONITORING_VALIDITY_CHECK_FAILURE("service:monitoring:validityCheckFailure"),

		SERVICE_MONITORING_DATA_COLLECTION_CYCLES("service:monitoring:dataCollectionCycles"),
		SERVICE_MONITORING_DATA_COLLECTION_TIME("service:monitoring:dataCollectionTime"),
		SERVICE_MONITORING_UP_TIME("service:monitoring:upTime"),

		// Purge Database
		SERVICE_MONITORING_PURGE_DATABASE("service:monitoring:purgeDatabase"),
		SERVICE_MONITORING_PURGE_DATABASE_LOGDATARECORDS("service:monitoring:purgeDatabase:logDataRecords"),
		SERVICE_MONITORING_PURGE_DATABASE_APPUSAGEEVENTSRECORDS("service:monitoring:purgeDatabase:appUsageEventsRecords"),
		SERVICE_MONITORING_PURGE_DATABASE_SYSTEMCPULOGRECORDS("service:monitoring:purgeDatabase:systemCpuLogRecords"),
		SERVICE_MONITORING_PURGE_DATABASE_BATTERYLOGRECORDS("service:monitoring:purgeDatabase:batteryLogRecords"),
		SERVICE_MONITORING_PURGE_DATABASE_WIFIINFOLOGRECORDS("service:monitoring:purgeDatabase:wifiInfoLogRecords"),
		SERVICE_MONITORING_PURGE_DATABASE_MOBILESIGNALINFOLOGRECORDS("service:monitoring:purgeDatabase:mobileSignalInfoLogRecords"),
		SERVICE_MONITORING_PURGE_DATABASE_MOBILEINFOLOGRECORDS("service:monitoring:purgeDatabase:mobileInfoLogRecords"),
		SERVICE_MONITORING_PURGE_DATABASE_LOCATIONLOGRECORDS("service:monitoring:purgeDatabase:locationLogRecords"),
		SERVICE_MONITORING_PURGE_DATABASE_APP_SESSIONS("service:monitoring:purgeDatabase:appSessions"),
		SERVICE_MONITORING_PURGE_DATABASE_APP_DATA_USAGE_EVENTS("service:monitoring:purgeDatabase:appDataUsageEvents"),
		SERVICE_MONITORING_PURGE_DATABASE_NO_SIGNAL_RECORDS("service:monitoring:purgeDatabase:noSignalRecords"),

		// Update Database
		SERVICE_MONITORING_UPDATE_DATABASE("service:monitoring:updateDatabase"),
		SERVICE_MONITORING_UPDATE_DATABASE_LOGDATA_RECORD_INSERT_ATTEMPTS("service:monitoring:updateDatabase:logData:recordInsertAttempts"),
		SERVICE_MONITORING_UPDATE_DATABASE_LOGDATA_RECORD_INSERTS_FAILED("service:monitoring:updateDatabase:logData:recordInsertsFailed"),

		SERVICE_TRANSMIT_DATA_SUBMITTED_APP_DATA_LOGS_ACCEPTED("service:transmitData:submittedLogsAccepted"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_BATTERY_LOGS_ACCEPTED("service:transmitData:submittedBatteryLogsAccepted"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_CPU_LOGS("service:transmitData:submittedCPULogs"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_CPU_LOGS_ACCEPTED("service:transmitData:submittedCPULogsAccepted"),

		RECEIVER_ON_RECEIVE("receiver:onReceive"),
		RECEIVER_ON_RECEIVE_PACKAGE_CHANGED("receiver:packageChanged"),
		RECEIVER_ON_RECEIVE_BOOT_COMPLETE("receiver:bootComplete"),
		RECEIVER_ON_RECEIVE_CONNECTION_CHANGED("receiver:connectionChanged"),

		// Logging
		LOGGER_TOTEL_ERROR_COUNT("logger:totalErrorCount"),

		SYSTEM_UP_TIME("system:uptime"),

		TIME_CHANGE_BACK("timeChangeBack"),
		TIME_CHANGE_FORWARD("timeChangeForward"),

		SERVICE_TRANSMIT_DATA_SUBMITTED_MOBILE_LOGS("service:transmitData:submittedMobileLogs"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_WIFI_LOGS("service:transmitData:submittedWifiLogs"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_NO_SIGNAL_LOGS("service:transmitData:submittedNoSignalLogs"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_NETWORK_DIAGNOSTIC_LOGS("service:transmitData:submittedNetworkDiagnosticLogs"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_NETWORK_PACKET_SENT("service:transmitData:submittedNetworkPacket"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_NETWORK_PACKET_ACCEPTED("service:transmitData:submittedNetworkPacketAccepted"),

		SERVICE_TRANSMIT_DATA_SUBMITTED_LOCATION_LOGS("service:transmitData:submittedLocationLogs"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_LOCATION_PACKET_SENT("service:transmitData:submittedLocationPacketSent"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_LOCATION_PACKET_ACCEPTED("service:transmitData:submittedLocationPacketAccepted"),

		SERVICE_TRANSMIT_DATA_SUBMITTED_APP_SESSIONS("service:transmitData:submittedAppSessions"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_DATA_USAGE_EVENTS("service:transmitData:submittedDataUsageEvents"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_APPLICATION_EVENTS_PACKET_SENT("service:transmitData:submittedApplicationEventsPacket"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_APPLICATION_EVENTS_PACKET_ACCEPTED("service:transmitData:submittedApplicationEventsPacketAccepted"),

		MNSI_COLLECTED("mnsi:collected"),
		LOCATION_COLLECTED("location:collected"),
		SYSTEM_BATTERY_INFO_COLLECTED("systemBatteryInfo:collected"),
		APP_SESSIONS_COLLECTED("appSessions:collected"),
		APP_DATA_USAGE_EVENTS_COLLECTED("appDataUsageEvents:collected"),

		// Separate System CPU Packets
		SERVICE_TRANSMIT_DATA_SUBMITTED_SYSTEM_CPU_LOGS("service:transmitData:submittedSystemCPULogs"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_SYSTEM_CPU_LOGS_PACKET_SENT("service:transmitData:submittedSystemCPULogPacket"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_SYSTEM_CPU_LOGS_PACKET_ACCEPTED("service:transmitData:submittedSystemCPULogPacketAccepted"),

		// Separate Battery Log Packets
		SERVICE_TRANSMIT_DATA_SUBMITTED_BATTERY_LOGS("service:transmitData:submittedBatteryLogs"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_BATTERY_LOGS_PACKET_SENT("service:transmitData:submittedBatteryLogsPacket"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_BATTERY_LOGS_PACKET_ACCEPTED("service:transmitData:submittedBatteryLogsPacketAccepted"),

		// Separate App Data Log Packets
		SERVICE_TRANSMIT_DATA_SUBMITTED_APP_DATA_LOGS("service:transmitData:submittedAppDataLogs"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_APP_DATA_LOGS_PACKET_SENT("service:transmitData:submittedAppDataLogsPacket"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_APP_DATA_LOGS_PACKET_ACCEPTED("service:transmitData:submittedAppDataLogsPacketAccepted"),

		// Separate App Usage Events Packets
		SERVICE_TRANSMIT_DATA_SUBMITTED_APP_USAGE_EVENTS_PACKET_SENT("service:transmitData:submittedAppUsageEventsPacket"),
		SERVICE_TRANSMIT_DATA_SUBMITTED_APP_USAGE_EVENTS_PACKET_ACCEPTED("service:transmitData:submittedAppUsageEventsPacketAccepted"),

		// Speed Tests
		NDT_CHECK_FOR_TEST_FULL("ndt:checkForTestFull"),
		NDT_CHECK_FOR_TEST_LATENCY("ndt:checkForTestLatency"),
		NDT_CHECK_FOR_TEST_DOWNLOAD("ndt:checkForTestDownload"),
		NDT_CHECK_FOR_TEST_UPLOAD("ndt:checkForTestUpload"),

		NDT_START_TEST_FULL("ndt:startTestFull"),
		NDT_START_TEST_LATENCY("ndt:startTestLatency"),
		NDT_START_TEST_DOWNLOAD("ndt:startTestDownload"),
		NDT_START_TEST_UPLOAD("ndt:startTestUpload"),

		NDT_TEST_COMPLETED_FULL("ndt:testCompletedFull"),
		NDT_TEST_COMPLETED_LATENCY("ndt:testCompletedLatency"),
		NDT_TEST_COMPLETED_DOWNLOAD("ndt:testCompletedDownload"),
		NDT_TEST_COMPLETED_UPLOAD("ndt:testCompletedUpload"),
		;

		/**
		 * Returned by toString, so string concatenation such as lastKnownKey + statKey produces
		 * the stored key, for example "yyyy-MM-dd:start".
		 */
		private String label;

		MonitoringStatKey(String pLabel){
			label = pLabel;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	// Stats stored as long durations rather than int counters
	public static MonitoringStatKey[] longStatKeys =
			{MonitoringStatKey.SERVICE_MONITORING_DATA_COLLECTION_TIME, MonitoringStatKey.SERVICE_MONITORING_UP_TIME,
					MonitoringStatKey.SYSTEM_UP_TIME};

	/**
	 * Only these keys also get an hourly counter in incrementCounter, an hourly cleanup in
	 * removeStatsFor and a field in buildHourlyMessage.
	 */
	public static final MonitoringStatKey[] collectedKeys =
			{MonitoringStatKey.MNSI_COLLECTED, MonitoringStatKey.LOCATION_COLLECTED,
					MonitoringStatKey.SYSTEM_BATTERY_INFO_COLLECTED, MonitoringStatKey.APP_SESSIONS_COLLECTED,
					MonitoringStatKey.APP_DATA_USAGE_EVENTS_COLLECTED};

	public static final List<MonitoringStatKey> collectedKeyList = Arrays.asList(collectedKeys);

	/**
	 * Static, so setEnabled on any reference turns recording, alarms and submission on or off for
	 * the whole process.
	 */
	private static boolean enabled = true;
	private static MonitoringStats instance = null;

	/**
	 * Any exception from the constructor is printed and swallowed, so callers can receive null.
	 */
	public static synchronized MonitoringStats getInstance(Context pContext) {
		if (null == instance) {
			try {
				instance = new MonitoringStats(pContext);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	// Clock used for recorded and hourly times
	public Clock clock = WallClock.INSTANCE;

	private Context context;
	private SharedPreferences preferences;

	/**
	 * Day prefix in the form "yyyy-MM-dd:" under which counters are stored. An empty value means
	 * it has not yet been loaded from LAST_KNOWN_KEY in this process.
	 */
	private String lastKnownKey = "";

	// Used to calculate UP time
	private long lastElapsedTime = 0;

	// Milliseconds after midnight at which the stats submission alarm starts
	private int alarmTimeInDay;

	private M2SdkLogger logger = M2SdkLogger.getLogger();

	private MonitoringStats(Context pContext) throws Exception {
		logger.d("MonitoringStats", "MonitoringStats constructor: " + pContext);

		// The constructor assigns instance itself, so a second construction through reflection or
		// a subclass fails here.
		if(null != instance) throw new Exception("This is a singleton.  Only one instance should be created.");

		instance = this;

		// The application context is kept because this object lives for the whole process and must
		// not hold an activity.
		context = pContext.getApplicationContext();

		// Persistent values, keys include
		// * LAST_KNOWN_KEY
		// * STATUS_INDEX
		// * MONITORING_STATS_REPORT_KEYS
		// * RECORDED_TIME
		// * ALARM_TIME_IN_DAY
		preferences = pContext.getSharedPreferences("MonitoringStats", Context.MODE_PRIVATE);

		// Load the stored alarm time of day
		if ((alarmTimeInDay = preferences.getInt("ALARM_TIME_IN_DAY", 0)) == 0) {
			// Pick a random hour and minute of the day

			Random random = new Random();
			alarmTimeInDay = (random.nextInt(24) * 60 + random.nextInt(60)) * 60 * 1000;

			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("ALARM_TIME_IN_DAY", alarmTimeInDay);
			editor.apply();
		}

		// Need to check that the user has opted in, not out
		if (!SdkController.isOptedOut()) {
			logger.v("MonitoringStats", "User has opted in, ok to reset alarms");
			resetAlarms();
		}

	}

	/**
	 * Returns the trigger time of the stats alarm, or 0 when disabled. Each alarm is cancelled
	 * before being set, so calling this again replaces the alarms instead of adding more.
	 */
	public long resetAlarms() {
		if (enabled) {
			logger.v("MonitoringStats", "Reset monitoring stats alarms");
			long currentTime = System.currentTimeMillis();

			// Today's trigger time can already be past. AlarmManager fires a past trigger time at
			// once, then repeats every interval.
			long stats_time = getAlarmTime();

			// 8 hours is 28,800,000 ms, so from the random start time the stats broadcast fires
			// three times a day.
			long delta = 8 * 60 * 60 * 1000;

			// Broadcast a request to submit the reports; this will run several times a day
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Submit Stats alarm
			PendingIntent stats_pintent = createAlarmIntent(context, M2SdkReceiver.ALARM_MONITORING_ID, "com.pelmelix.m2appinsight.sdk.action.ACTION_SUBMIT_MONITORING_STATS");
			am.cancel(stats_pintent);
			am.setRepeating(AlarmManager.RTC_WAKEUP, stats_time, delta, stats_pintent);
			// Tick alarm
			PendingIntent alarm_intent = createAlarmIntent(context, M2SdkReceiver.ALARM_UPTIME_ID, "com.pelmelix.m2appinsight.sdk.action.ACTION_RECORD_DEVICE_UPTIME");
			am.cancel(alarm_intent);
			// The first uptime tick comes 15 minutes (900,000 ms) from now and then every 15
			// minutes. recordUptime relies on this spacing when it checks for clock jumps and for
			// gaps of 20 minutes.
			am.setRepeating(AlarmManager.RTC_WAKEUP, currentTime + 15 * 60 * 1000, 15 * 60 * 1000, alarm_intent); // Record_Device_Uptime
			return stats_time;
		}
		return 0;
	}

	// Submit stored reports, then purge old stats, on a background thread
	public void submitStoredReports() {
		if (enabled) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					runSubmitStoredStats(MonitoringStats.this);
					runPurgeOldReports(MonitoringStats.this);
				}
			}).start();
		}
	}

	// Static entry points for the stored-stats tasks
	public static void runSubmitStoredStats(MonitoringStats ms) {
		ms.submitStoredStats();
	}
	public static void runPurgeOldReports(MonitoringStats ms) {
		ms.purgeOldReports();
	}

	// Get stored messages and submit them
	private void submitStoredStats() {
		// Look for past reports and submit them
		File[] files = context.getFilesDir().listFiles();
		if (null != files) {
			for (File file : files) {
				if (file.getName().contains("MonitoringStats")) {
					// We found a file
					byte[] bytes = new byte[(int) file.length()];
					try {
						BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
						buf.read(bytes, 0, (int) file.length());
						buf.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					MonitoringStatsSubmitter submitter = new MonitoringStatsSubmitter();
					ApiResponseMessage responseMessage;
					// The labelled block lets a malformed URL skip the post. responseMessage is
					// still assigned on every path before the check below.
					submit: {
						if (!submitter.config.submitData) {
							ErrorReporter.getInstance().report(ErrorType.DATA_SUBMISSION_DISABLED, null, null);
							responseMessage = new ApiResponseMessage.Builder().success(Boolean.FALSE)
									.details("Data Submission Disabled").build();
						} else {
							URL url;
							try {
								url = new URL(submitter.url);
							} catch (MalformedURLException e) {
								e.printStackTrace();
								ErrorReporter.getInstance().report(ErrorType.INVALID_URL, null, e);
								responseMessage = new ApiResponseMessage.Builder().success(Boolean.FALSE)
										.details("Invalid URL - " + submitter.url).build();
								break submit;
							}
							submitter.logger.v("SubmitMonitoringStats", "Submit Monitoring Stats");
							try {
								responseMessage = submitter.parseResponse(HttpUrlConnectionUtils.postBytes(url, bytes));
								// A response that parses but reports failure is replaced by a
								// generic "Bad response" message, so the server's own details are
								// not logged.
								if (!responseMessage.success) {
									responseMessage = new ApiResponseMessage.Builder().success(Boolean.FALSE)
											.details("Bad response").build();
									ErrorReporter.getInstance().report(ErrorType.BAD_RESPONSE, null, null);
								}
							} catch (IOException e) {
								submitter.logger.e("SubmitMonitoringStats", "Error Submitting Monitoring Stats",
										submitter.url + " - " + e.getMessage());
								e.printStackTrace();
								responseMessage = new ApiResponseMessage.Builder().success(Boolean.FALSE)
										.details(e.getMessage()).build();
								ErrorReporter.getInstance().report(ErrorType.SUBMISSION_FAILED, null, e);
							}
						}
					}

					// The file is deleted only after a successful response, so failed or disabled
					// submissions are retried on the next run.
					if(!responseMessage.success) {
						logger.w("MonitoringStats", "Error submitting Monitoring Stats", responseMessage.details);
					} else {
						file.delete();
					}
				}
			}
		}

	}

	/**
	 * Produces the same key incrementCounter writes for a collected stat, for example
	 * "yyyy-MM-dd:mnsi:collected:07" for 07:00–07:59.
	 */
	public String buildHourlyKey(MonitoringStatKey key, Date date) {
		return buildDatedKey(key, date) + ":" + formatHour(date);
	}

	public int getHourlyCount(MonitoringStatKey key, Date date) {
		return preferences.getInt(buildHourlyKey(key, date), 0);
	}

	// Internal
	private void updateLastKnownKey() {
		// Called before every increment, so the first increment on a new day triggers the save of
		// the previous day's report.
		String newKey = currentDateKey();

		if (lastKnownKey.equalsIgnoreCase("")) {
			// Loads the persisted day once per process. Without this, a restart would lose track
			// of which day's counters are still unsaved.
			lastKnownKey = preferences.getString("LAST_KNOWN_KEY", "");
		}

		boolean save = false;

		if (lastKnownKey.equalsIgnoreCase("")) {
			lastKnownKey = newKey;
			save = true;
		} else if (!lastKnownKey.equalsIgnoreCase(newKey)) {
			// Save the report
			saveReport(lastKnownKey, false);

			lastKnownKey = newKey;
			save = true;
		}

		if (save) {
			// Save the Key
			addReportKey(lastKnownKey);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("LAST_KNOWN_KEY", lastKnownKey);
			editor.apply();
		}
	}


	public void broadcastDailyStats(Date date) {
		ApiRequestMessage message = buildReport(formatDate(date));
		if (null != message) {
			M2SdkLogger.getLogger().i("MonitoringStats", "Broadcast Stats", formatDate(date));
			M2SdkLogger.getLogger().d("MonitoringStats", "Stats", Base64.encodeToString(
					ApiRequestMessage.ADAPTER.encode(message), Base64.DEFAULT));
		}
	}

	// Helpers
	public String formatDate(Date date) {
		// The trailing colon is part of every day key and separates the date from the stat label.
		// buildReport strips it again for report_date.
		return new SimpleDateFormat("yyyy-MM-dd:", Locale.US).format(date);
	}

	public String formatHour(Date date) {
		return new SimpleDateFormat("HH", Locale.US).format(date);
	}

	public String buildDatedKey(MonitoringStatKey statKey, Date date) {
		return formatDate(date) + statKey.toString();
	}

	/**
	 * Removes the daily entry for every stat and, for collected stats, the 24 hourly entries "00"
	 * to "23" under the given day key.
	 */
	private void removeStatsFor(String key) {
		SharedPreferences.Editor editor = preferences.edit();

		for (MonitoringStatKey statKey : MonitoringStatKey.values()) {
			editor.remove(key + statKey.toString());
			if (collectedKeyList.contains(statKey)) {
				for (int h = 0; h < 24; h++) {
					String formated = String.format(Locale.US, "%02d", h);

					editor.remove(key + statKey + ":" + formated);
				}
			}
		}
		editor.apply();
	}

	// Internal
	private void addReportKey(String key) {
		String keys = preferences.getString("MONITORING_STATS_REPORT_KEYS", "");
		if (!keys.equalsIgnoreCase("")) {
			if (!keys.contains(lastKnownKey)) {
				key = keys + " " + key;
			} else {
				key = keys;
			}
		}

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("MONITORING_STATS_REPORT_KEYS", key);
		editor.apply();
	}

	/**
	 * The contains check is only a quick exit. The actual removal matches whole entries after
	 * splitting on spaces.
	 */
	private void removeReportKey(String key) {
		String keys = preferences.getString("MONITORING_STATS_REPORT_KEYS", "");
		if (keys.equalsIgnoreCase("")) return;
		if (!keys.contains(key)) return;

		List<String> keyList = new ArrayList<>(Arrays.asList(keys.split(" ")));
		keyList.remove(key);
		keys = TextUtils.join(" ", keyList);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("MONITORING_STATS_REPORT_KEYS", keys);
		editor.apply();
	}

	/**
	 * Iterates over a copy of the list, so removing keys from the preferences inside the loop does
	 * not disturb the iteration.
	 */
	private void purgeOldReports() {
		String keys = preferences.getString("MONITORING_STATS_REPORT_KEYS", "");
		if (keys.equalsIgnoreCase("")) return;

		List<String> keyList = new ArrayList<>(Arrays.asList(keys.split(" ")));

		for (int i = 0; i < keyList.size(); i++) {
			String key = keyList.get(i);
			// Relies on the "yyyy-MM-dd:" layout: characters 0–3 are the year, 5–6 the month and
			// 8–9 the day. The month is made zero-based for Calendar.
			String y = key.substring(0, 4);
			String m = key.substring(5, 7);
			String d = key.substring(8, 10);

			long now = System.currentTimeMillis();
			Calendar dateCal = Calendar.getInstance();
			dateCal.set(Integer.parseInt(y), Integer.parseInt(m) - 1, Integer.parseInt(d), 0, 0, 0);

			// 10 days is 864,000,000 ms, which still fits in an int. A key is purged once midnight
			// of its day is more than 10 days before now.
			if (now - (1000 * 60 * 60 * 24 * 10) > dateCal.getTimeInMillis()) { // Keep 10 days of stats
				// Then we can purge the report
				removeStatsFor(key);

				removeReportKey(key);
			}
		}

	}

	/**
	 * Adds a value to a counter stat for the current day,
	 * and for the current hour when the stat is a collected key
	 */
	public boolean incrementCounter(MonitoringStatKey statKey, int value) {
		if (enabled) {
			updateLastKnownKey();
			String key = statKey.toString();
			try {
				SharedPreferences.Editor pref = preferences.edit();
				// Stored under the day prefix plus the label, and read back with 0 as the default.
				// Each call adds value to the current total.
				pref.putInt(lastKnownKey + key, preferences.getInt(lastKnownKey + key, 0) + value);

				// Only certain keys are counted hourly
				if (collectedKeyList.contains(statKey)) {
					// The hour comes from clock while the day prefix comes from Calendar, so the
					// two can disagree if clock is replaced.
					String hourlyKey = lastKnownKey + key + ":" + currentHourKey();
					pref.putInt(hourlyKey, preferences.getInt(hourlyKey, 0) + value);
				}
				pref.apply();

				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	public boolean addDuration(MonitoringStats.MonitoringStatKey key, long duration) {
		if (enabled) {
			updateLastKnownKey();
			String sKey = key.toString();
			try {
				SharedPreferences.Editor pref = preferences.edit();
				// Same scheme as incrementCounter but with putLong. Only keys in longStatKeys
				// should come here, or buildReport will read them with the wrong type.
				pref.putLong(lastKnownKey + sKey, preferences.getLong(lastKnownKey + sKey, 0) + duration);
				pref.apply();

				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	public boolean incrementStatusIndex() {
		if (enabled) {
			try {
				// STATUS_INDEX is not tied to a day, so it keeps counting across all reports.
				int statusIndex = preferences.getInt("STATUS_INDEX", 0);
				statusIndex += 1;

				SharedPreferences.Editor pref = preferences.edit();
				pref.putInt("STATUS_INDEX", statusIndex);
				pref.apply();
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	public boolean incrementStat(MonitoringStatKey key) {
		// This check mirrors longStatKeys, so these keys are stored as longs. For them,
		// "increment" adds 1 ms of duration.
		if (MonitoringStatKey.SERVICE_MONITORING_DATA_COLLECTION_TIME == key ||
				MonitoringStatKey.SYSTEM_UP_TIME == key ||
				MonitoringStatKey.SERVICE_MONITORING_UP_TIME == key) {
			return addDuration(key, 1);
		} else {
			return incrementCounter(key, 1);
		}
	}

	public long getRecordedTime() {
		return preferences.getLong("RECORDED_TIME", 0);
	}

	// Set Recorded Time
	public void recordUptime() {
		if (enabled) {
			// Calculate any lag time of the device
			long lastToken = getRecordedTime();
			long clockTimeNow = clock.now();
			if (clockTimeNow < lastToken) { // We probably went back in time
				incrementStat(MonitoringStatKey.TIME_CHANGE_BACK);
			}

			// Calculate the total upTime
			long elapsedTimeNow = SystemClock.elapsedRealtime();
			if (lastElapsedTime != 0) {
				long diffOfElapsedTime = elapsedTimeNow - lastElapsedTime;

				// Get the clock time change minus 10 minutes;
				long clockTimeElapsed = clockTimeNow - lastToken - (600000);

				if (clockTimeElapsed - diffOfElapsedTime > 0) {
					incrementStat(MonitoringStatKey.TIME_CHANGE_FORWARD);
				}

				// Add the elapsed time if it is less than 20 minutes
				if (elapsedTimeNow > lastElapsedTime) {
					long timeInMilliseconds = elapsedTimeNow - lastElapsedTime;
					// 1,200,000 ms is 20 minutes. A gap longer than that, such as missed ticks,
					// adds no uptime at all instead of a partial amount.
					if (timeInMilliseconds < 1200000) {
						addDuration(MonitoringStatKey.SERVICE_MONITORING_UP_TIME, timeInMilliseconds);
					}
				}
			}
			lastElapsedTime = elapsedTimeNow;

			SharedPreferences.Editor pref = preferences.edit();

			pref.putLong("RECORDED_TIME", clockTimeNow);

			pref.apply();
		}
	}

	/**
	 * Today's midnight plus the stored offset, so an offset of 48,600,000 ms gives 13:30 today.
	 */
	public long getAlarmTime() {
		// Create a clock set at midnight
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);

		// Add the alarm time in day to the midnight time
		midnight.add(Calendar.MILLISECOND, alarmTimeInDay);

		return midnight.getTimeInMillis();
	}

	public String currentDateKey() {
		return formatDate(Calendar.getInstance().getTime());
	}

	// Returns key for the current hour
	public String currentHourKey() {
		long now = clock.now();

		return formatHour(new Date(now));
	}

	/**
	 * getTotalPss reports kilobytes, so 50,000 KB gives 51,200,000 bytes. Returns -1 when the
	 * activity manager or the memory info is unavailable.
	 */
	public int getAppMemoryUsage() {
		ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (null != actManager) {
			int[] pids = new int[1];
			pids[0] = android.os.Process.myPid();
			Debug.MemoryInfo[] memoryInfo = actManager.getProcessMemoryInfo(pids);
			if (memoryInfo != null && memoryInfo.length == 1) {
				// Total PSS in bytes
				return memoryInfo[0].getTotalPss() * 1024;
			}
		}
		return -1;
	}

	private ApiRequestMessage buildHourlyMessage(Date date) {
		Calendar cal = Calendar.getInstance();

		M2SDKModel sdkModel = M2SDKModel.getInstance();

		ApiRequestMessage.Builder apiRequestMessage = HttpUrlConnectionUtils.newRequestBuilder(context);

		apiRequestMessage.device_id(sdkModel.getDeviceId()).persistent_mode(
				M2Sdk.isPersistentMonitoringMode())
				.android_version(Build.VERSION.SDK_INT)
				.message_create_time(cal.getTimeInMillis());

		MonitoringStatsMessage.Builder stats = new MonitoringStatsMessage.Builder();
		// Set to today's midnight
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// Each collected label maps to a builder field by replacing ':' with '_', for example
		// "mnsi:collected" becomes "mnsi_collected". Labels without a matching field are skipped
		// by the catch.
		for (MonitoringStatKey statKey : collectedKeyList) {
			Field statField = null;
			try {
				String fieldName = statKey.toString();
				statField = MonitoringStatsMessage.Builder.class.getDeclaredField(fieldName.replace(":", "_"));
				statField.set(stats, getHourlyCount(statKey, date));
			}
			catch (Exception e) {
				// This is an unmapped stat Key
			}
		}

		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
		// report_date carries the full date and time of the requested hour, unlike the daily
		// report, which carries only the date.
		String hourKey = dateTimeFormat.format(date);

		stats.report_date = hourKey;

		apiRequestMessage.monitoring_stats(stats.build());
		return apiRequestMessage.build();
	}

	// Broadcast
	public void broadcastHourlyStats(Date date) {
		ApiRequestMessage message = buildHourlyMessage(date);
		if (null != message) {
			M2SdkLogger.getLogger().i("MonitoringStats", "Broadcast Stats", formatDate(date));
			M2SdkLogger.getLogger().d("MonitoringStats", "Hourly Stats", Base64.encodeToString(
					ApiRequestMessage.ADAPTER.encode(message), Base64.DEFAULT));
		}
	}

	private boolean building = false;

	/**
	 * An empty key means the current day. While a build is in progress, further calls return null,
	 * so callers such as saveReport and broadcastDailyStats must handle null.
	 */
	public ApiRequestMessage buildReport(String key) {
		if (building)
			return null; // Make sure we don't run twice in the same instance

		SystemClock.elapsedRealtime();

		building = true;
		String reportKey = key;
		if (key.equalsIgnoreCase("")) {
			reportKey = lastKnownKey;
		}

		// Uses cal for the latest run
		Calendar cal = Calendar.getInstance();
		long t = cal.getTimeInMillis();

		SdkController controller = null;
		try {
			controller = SdkController.getInstance(context);
		} catch (Exception e) {
			logger.e("MonitoringStats", "Error creating controller", e);
		}

		M2SDKModel sdkModel = M2SDKModel.getInstance();

		ApiRequestMessage.Builder apiRequestMessage = HttpUrlConnectionUtils.newRequestBuilder(context);

		apiRequestMessage.device_id(sdkModel.getDeviceId()).persistent_mode(
				M2Sdk.isPersistentMonitoringMode())
				.android_version(Build.VERSION.SDK_INT)
				.message_create_time(cal.getTimeInMillis());

		MonitoringStatsMessage.Builder stats = new MonitoringStatsMessage.Builder();
		// Also gather the current status index
		stats.status_index = preferences.getInt("STATUS_INDEX", 0);
		incrementStatusIndex();


		// Find if we have granted permissions
		boolean permissionAccepted = true;
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP ||
				android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			// Permissions are treated as accepted on Android 5.0 and 5.1
			permissionAccepted = true;
		} else {
			permissionAccepted = PermissionChecker.refreshFineLocation(context);
			// Both refresh calls always run because the refresh is the left operand. On API 21 and
			// 22, the result is 1 without checking.
			permissionAccepted = PermissionChecker.refreshPhoneState(context) && permissionAccepted;
		}

		stats.permissions_accepted = permissionAccepted ? 1 : 0;
		stats.individual_permissions_accepted = PermissionChecker.getPermissionFlags(context);


		// Determine today's midnight
		Calendar midnight = cal;
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);

		long midnightTime = midnight.getTimeInMillis();

		long uptime = SystemClock.uptimeMillis();
		long elpasedRealTime = SystemClock.elapsedRealtime();

		stats.system_clock_up_time = uptime;
		// Correct the elapsed time by the time since midnight
		long timeCorrection = (midnightTime - t);
		// timeCorrection is minus the milliseconds since midnight, so the result is elapsed
		// realtime plus the time since midnight. Example: 1 h since boot at 02:00 gives 3,600,000
		// + 7,200,000 = 10,800,000 ms.
		long timeElapse = elpasedRealTime - timeCorrection;

		if (timeElapse > 0) { // Only write the elapsed time if it is a positive amount
			stats.system_clock_elapsed_time = timeElapse;
		}

			if (MonitorService.monitoringEnabled) {
				stats.is_running = 1;
			} else {
				stats.is_running = 0;
			}
			if (null != controller) {
				if (controller.isStorageFull()) {
					stats.is_storage_full = 1;
				} else {
					stats.is_storage_full = 0;
				}
			} else {
				stats.is_storage_full = 0;
			}
			stats.database_size = DatabaseHelper.getInstance().getDatabaseSize();
			stats.app_memory = (long) getAppMemoryUsage();

			// Load device specific stats here
		 	try {
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				if (null != activityManager) {
					ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
					activityManager.getMemoryInfo(memoryInfo);
					long systemCurrentUsed = memoryInfo.totalMem - memoryInfo.availMem;
					stats.system_current_memory = systemCurrentUsed;
					stats.system_available_memory = memoryInfo.availMem;
				}
			} catch(Exception e) {
			}

			// Check the available space
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			long totalBlocks = stat.getBlockCountLong();

		stats.system_available_internal_storage = availableBlocks * blockSize;
		stats.system_total_internal_storage = totalBlocks * blockSize;

		// Count the number of installed apps
		int numberOfApps = 0;
		List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo info : installedApps) {
			// Android assigns application UIDs from 10000 upward, so packages running under system
			// UIDs are not counted.
			if (info.uid >= 10000) {
				numberOfApps += 1;
			}
		}
		stats.count_installed_apps = numberOfApps;


		// Load up all the recorded stats here
		List longStatList = Arrays.asList(longStatKeys);
		Field statField = null;
		// Every label that has a builder field is copied from the day's preferences, with getLong
		// used for long stats and getInt for the rest. Keys with a missing field or a type
		// mismatch are skipped by the catches.
		for (MonitoringStatKey statKey : MonitoringStatKey.values()) {
			try {
				statField = MonitoringStatsMessage.Builder.class.getDeclaredField(statKey.toString().replace(":", "_"));

				boolean isLongNumber = longStatList.contains(statKey);

				if (isLongNumber) {
					statField.set(stats, preferences.getLong(reportKey + statKey, 0));
				} else {
					statField.set(stats, preferences.getInt(reportKey + statKey, 0));
				}

			} catch (NoSuchFieldException nsf) {
				// Stat key without a message field
			} catch (IllegalAccessException iae) {

			} catch (ClassCastException cce) {

			}
		}

			// Drops the trailing colon of the day key, so "yyyy-MM-dd:" becomes "yyyy-MM-dd".
			stats.report_date = reportKey.substring(0, reportKey.length() - 1);

			apiRequestMessage.monitoring_stats(stats.build());


		ApiRequestMessage message = apiRequestMessage.build();

		// Reset only after the message is built. This is the point that lets the next buildReport
		// proceed.
		building = false; // Allow us to build again.  We can't have two running in parallel

		return message;
	}

	/**
	 * The file name is the day key plus "MonitoringStats", which is what submitStoredStats looks
	 * for. Returns null if the build was skipped or the write failed, and nothing is written in
	 * those cases.
	 */
	private ApiRequestMessage saveReport(String key, boolean recordTestStats) {
		ApiRequestMessage message = buildReport(key);

		if (null != message) {
			// Write to a file
			byte[] data = ApiRequestMessage.ADAPTER.encode(message);
			FileOutputStream outStream = null;
			try {
				String filePostFix = "";
				if (recordTestStats) {
					filePostFix = "-TEST";
				}

				outStream = context.openFileOutput(key + "MonitoringStats" + filePostFix, Context.MODE_PRIVATE);

				BufferedOutputStream bufStream = new BufferedOutputStream(outStream);
				bufStream.write(data);
				bufStream.flush();
				bufStream.close();

			} catch (Exception e) {
				logger.w("MonitoringStats", "Error writing Monitoring Stats report to file", e.getLocalizedMessage());

				message = null;
			}
		}

		return message;
	}



	public void setEnabled(boolean pEnabled) {
		logger.v("MonitoringStats", "Set enable monitoring stats: " + pEnabled);
		enabled = pEnabled;
	}

	/**
	 * Recreates the same PendingIntents as resetAlarms, with the same request code and action, so
	 * the cancel matches the alarms that were set there.
	 */
	public void cancelAlarms() {
		logger.v("MonitoringStats", "Cancel monitoring stats alarms");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancel Submit Stats alarm
		PendingIntent stats_pintent = createAlarmIntent(context, M2SdkReceiver.ALARM_MONITORING_ID, "com.pelmelix.m2appinsight.sdk.action.ACTION_SUBMIT_MONITORING_STATS");
		am.cancel(stats_pintent);
		// Cancel ticking alarm
		PendingIntent alarm_intent = createAlarmIntent(context, M2SdkReceiver.ALARM_UPTIME_ID, "com.pelmelix.m2appinsight.sdk.action.ACTION_RECORD_DEVICE_UPTIME");
		am.cancel(alarm_intent);
	}


	// Pending broadcast to the SDK receiver with the given action and alarm flag
	private PendingIntent createAlarmIntent(Context pContext, int pAlarmFlag, String pAction) {
		// The alarm flag is used both as an extra and as the request code. Distinct codes keep the
		// two alarms from sharing one PendingIntent.
		Intent intent = new Intent(pContext, M2SdkReceiver.class);
		intent.putExtra(M2SdkReceiver.ALARM_FLAG, pAlarmFlag);
		intent.setAction(pAction);

		return PendingIntent.getBroadcast(pContext, pAlarmFlag, intent, 0);
	}
}
