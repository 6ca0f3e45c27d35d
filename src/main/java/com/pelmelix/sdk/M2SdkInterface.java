/*
 * A static facade over the SDK's stored measurements, export files and network diagnostic tests.
 * Most methods fetch the DatabaseHelper singleton and pass their arguments straight to one of its
 * queries. The run-date checks run their own aggregate SQL while holding the helper's monitor. The
 * export method has CsvExporter write one CSV per requested table and then packs the export
 * directory into a zip. The manual throughput test builds a fresh signal record through
 * NetworkMonitoringController, saves it, and hands it to NetworkDiagnosticRunner. Several methods
 * read SdkController.appContext, so that context has to be set before they are called.
 */
package com.pelmelix.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Network;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.pelmelix.sdk.events.TestBaseEvent;
import com.pelmelix.sdk.events.TestErrorEvent;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.NetworkDiagnosticRunner;
import com.pelmelix.sdk.utility.NetworkStateMonitor;
import com.pelmelix.sdk.vo.DeviceBatteryInfo;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestConfig;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import com.pelmelix.sdk.vo.WifiNetworkInfo;

import device.DeviceInfoRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;

import app.context.NetworkMonitoringController;
import app.context.SdkController;

import app.export.CsvExporter;
import app.export.DatabaseHelper;
import app.export.LocationDao;
import app.export.TableColumns;

import androidx.core.content.PermissionChecker;

/**
 * Static entry points to the SDK's stored data and network diagnostic tests.
 */
public class M2SdkInterface {

  /**
   * Log tag that this class itself passes to the logger; the database and export methods log under
   * their own tags.
   */
  private static final String TAG = "M2SdkInterface";
  /**
   * One logger shared by every static method here; it is fetched once, when the class loads.
   */
  private static M2SdkLogger logger = M2SdkLogger.getLogger();

  /**
   * Returns the mobile signal entries of a subscription between the given timestamps.
   */
  public static ArrayList<MobileNetworkSignalInfo> getMobileSignalEntries(int subID,
      long beginTimestamp,
      long endTimestamp) {

    // Each call fetches the shared helper instead of caching it in a field.
    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

    return databaseHelper.getMobileSignalEntries(subID, beginTimestamp, endTimestamp);
  }

  /**
   * Returns the mobile signal entries between the given timestamps.
   */
  public static ArrayList<MobileNetworkSignalInfo> getMobileSignalEntries(long beginTimestamp,
      long endTimestamp) {

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

    // Passes null where the other overload passes a subscription id; nothing else differs.
    return databaseHelper.getMobileSignalEntries(null, beginTimestamp, endTimestamp);
  }

  /**
   * Returns the mobile signal entries of a subscription matching the given filters.
   */
  public static ArrayList<MobileNetworkSignalInfo> getMobileSignalInfoEntries(int subscriptionId,
      float minLongitude,
      float minLatitude,
      float maxLongitude,
      float maxLatitude,
      String networkType,
      Integer limit,
      Long beginTimestamp,
      Long endTimestamp) {

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

    // limit and both timestamps are boxed, so callers may pass null for them; all filters reach
    // the helper unchanged.
    return databaseHelper.getMobileSignalInfoEntries(subscriptionId, minLongitude, minLatitude,
        maxLongitude, maxLatitude, networkType, limit, beginTimestamp, endTimestamp);
  }

  /**
   * Returns an ArrayList of MobileNetworkSignalInfo objects.
   */
  public static ArrayList<MobileNetworkSignalInfo> getMobileSignalInfoEntries(float minLongitude,
      float minLatitude,
      float maxLongitude,
      float maxLatitude,
      String networkType,
      Integer limit,
      Long beginTimestamp,
      Long endTimestamp) {

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

    // Identical to the overload above except that null takes the place of the subscription id.
    return databaseHelper.getMobileSignalInfoEntries(null, minLongitude, minLatitude,
        maxLongitude, maxLatitude, networkType, limit, beginTimestamp, endTimestamp);
  }

  /**
   * Returns an ArrayList of NoNetworkSignalInfo objects.
   */
  public static ArrayList<NoNetworkSignalInfo> getNoSignalEntries(int subID, long beginTimestamp,
      long endTimestamp) {

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

    // Passes the subscription id and the time bounds through unchanged.
    return databaseHelper.getNoSignalEntries(subID, beginTimestamp, endTimestamp);
  }

  /**
   * Returns an ArrayList of NoNetworkSignalInfo objects.
   */
  public static ArrayList<NoNetworkSignalInfo> getNoSignalEntries(long beginTimestamp,
      long endTimestamp) {

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

    // Same query as the overload above, with null in place of the subscription id.
    return databaseHelper.getNoSignalEntries(null, beginTimestamp, endTimestamp);
  }

  /**
   * Returns an ArrayList of LocationEx objects.
   */
  public static ArrayList<LocationEx> getLocationLogs(Calendar startTime, Calendar endTime) {

    // Builds a new LocationDao around the shared helper on every call.
    LocationDao locationDao = new LocationDao(DatabaseHelper.getInstance());

    // Both Calendars are turned into epoch milliseconds, so a null argument throws
    // NullPointerException before any query runs.
    return locationDao.getLocationsBetween(startTime.getTimeInMillis(), endTime.getTimeInMillis());
  }

  /**
   * Checks earliest run date.
   *
   * @param lessThanAMonth whether to use the short term thresholds
   * @return 0 to 4
   * short term:
   * 0 : less than 1 hour
   * 1 : at least 1 hour and less than 24 hours
   * 2 : at least 24 hours and less than 7 days
   * 4 : at least 7 days
   * otherwise:
   * 0 : less than 7 days
   * 1 : at least 7 days and less than about a month
   * 3 : about a month or more
   */
  public static int checkEarliestRunDate(boolean lessThanAMonth) {

    // Stays 0 when the query throws, so a database error reads like the youngest band.
    int status = 0;

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
    Cursor cursor = null;

    // Locking the helper singleton makes this query wait for any other code that synchronizes on
    // the same object.
    synchronized (databaseHelper) {
      synchronized (databaseHelper) {
        try {
          // MIN covers every row of applog_tbl, so the result is the first log entry ever kept.
          String query = "SELECT MIN(log_date) FROM applog_tbl";
          SQLiteDatabase db = databaseHelper.getReadableDatabase();
          cursor = db.rawQuery(query, null);

          // If no row can be read, the timestamp stays 0 and timeDiff becomes the whole current
          // epoch time, which always lands in the top band (4 or 3).
          long earliestTS = 0;
          if (cursor.moveToFirst()) {
            earliestTS = cursor.getLong(0);
          }
          long currentTS = System.currentTimeMillis();
          // Milliseconds elapsed since the oldest log entry; the constants below are 3600000 = 1
          // hour, 86400000 = 24 hours, 604800000 = 7 days and 2630000000 ≈ 30.4 days.
          long timeDiff = currentTS - earliestTS;

          // Short-term bands: for example, 2 days = 172800000 is at least 86400000 and below
          // 604800000, which gives 2. This branch never yields 3.
          if (lessThanAMonth) {
            if (timeDiff < 3600000L) {
              status = 0;
            } else if (timeDiff >= 86400000L) {
              status = timeDiff < 604800000L ? 2 : 4;
            } else {
              status = 1;
            }
          } else {
            // Long-term bands: for example, 10 days = 864000000 is at least 604800000 and below
            // 2630000000, which gives 1. This branch never yields 2 or 4.
            if (timeDiff < 604800000L) {
              status = 0;
            } else if (timeDiff >= 2630000000L) {
              status = 3;
            } else {
              status = 1;
            }
          }
        } catch (SQLiteException exception) {
          // The helper's own logger records the failure; status keeps whatever it held before the
          // throw.
          databaseHelper.logger.e("SDKDatabaseHandler", "SQLiteException", exception);
        } finally {
          // The cursor is null if getReadableDatabase or rawQuery threw, so it is only closed when
          // it was opened.
          if (cursor != null) {
            cursor.close();
          }
        }
      }
    }

    return status;
  }

  /**
   * Checks the latest run date.
   *
   * @param lessThanAMonth whether to use the short term thresholds
   * @return 0 to 3
   * short term:
   * 0 : 1 hour or less
   * 1 : more than 1 hour and at most 24 hours
   * 2 : more than 24 hours and at most 7 days
   * 3 : more than 7 days
   * otherwise:
   * 0 : 24 hours or less
   * 1 : more than 24 hours and at most 7 days
   * 2 : more than 7 days
   */
  public static int checkLatestRunDate(boolean lessThanAMonth) {

    // Stays 0 if the query throws, which reports the most recent band.
    int status = 0;

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
    Cursor cursor = null;

    synchronized (databaseHelper) {
      synchronized (databaseHelper) {
        try {
          // MAX gives the newest log entry, so timeDiff measures how long it is since the last
          // logged run.
          String query = "SELECT MAX(log_date) FROM applog_tbl";
          SQLiteDatabase db = databaseHelper.getReadableDatabase();
          cursor = db.rawQuery(query, null);

          long latestTS = 0;
          if (cursor.moveToFirst()) {
            latestTS = cursor.getLong(0);
          }
          long currentTS = System.currentTimeMillis();
          long timeDiff = currentTS - latestTS;

          // The comparisons are strict, so exactly 1 hour still gives 0. For example, 3 days =
          // 259200000 exceeds 86400000 but not 604800000, which gives 2 here and 1 in the other
          // branch.
          if (lessThanAMonth) {
            if (timeDiff > 604800000L) {
              status = 3;
            } else if (timeDiff > 86400000L) {
              status = 2;
            } else if (timeDiff > 3600000L)  // more than a hour
            {
              status = 1;
            }

          } else {
            // Long-term bands start at 24 hours: 0 up to a day, 1 up to 7 days, and 2 beyond that.
            if (timeDiff > 604800000L) {
              status = 2;
            } else if (timeDiff > 86400000L) {
              status = 1;
            }
          }
        } catch (SQLiteException exception) {
          // Logged under the same tag as the earliest-date check.
          databaseHelper.logger.e("SDKDatabaseHandler", "SQLiteException", exception);
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
    }

    return status;
  }

  /**
   * Returns the labels of the exportable tables.
   */
  public static List<String> getExportableTableNames() {

    // The list follows the declaration order of TableColumns.TableName, because values() returns
    // the constants in that order.
    ArrayList<String> result = new ArrayList<String>();

    TableColumns.TableName[] names = TableColumns.TableName.values();

    for (TableColumns.TableName name : names) {
      // These labels are the strings that exportRawDataToZipFile matches to find table names.
      result.add(name.label);
    }

    return result;
  }

  /**
   * Returns the timestamp of the oldest mobile signal entry, or -1 if there is none.
   */
  public static long getEarliestRunDate() {

    long timeStamp = -1;

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
    Cursor cursor = null;

    // Takes the same helper lock as the run-date checks.
    synchronized (databaseHelper) {
      synchronized (databaseHelper) {
        try {
          // Reads mobile_signal_info_tbl rather than applog_tbl, so the result can differ from
          // what checkEarliestRunDate sees.
          String query = "SELECT MIN(timeStamp) FROM mobile_signal_info_tbl";
          SQLiteDatabase db = databaseHelper.getReadableDatabase();
          cursor = db.rawQuery(query, null);

          // -1 survives when the query fails or the table is empty: an aggregate query on an
          // empty table still returns one row, holding NULL.
          if (cursor.moveToFirst() && !cursor.isNull(0)) {
            timeStamp = cursor.getLong(0);
          }
        } catch (SQLiteException exception) {
          databaseHelper.logger.e("SDKDatabaseHandler", "SQLiteException", exception);
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
    }
    return timeStamp;
  }

  /**
   * @param dateStartMillis     Start time of the time range
   * @param dateEndMillis       End time of the time range
   * @param exportableTableList labels of the tables to be exported to csv
   * @return zip File with {DataName}.csv files, or null if no table was given or the zip could
   * not be written
   */
  public static File exportRawDataToZipFile(long dateStartMillis, long dateEndMillis,
      List<String> exportableTableList) {

    CsvExporter csvExporter = new CsvExporter();
    File zipFile = null;
    // A null or empty list skips all file work and returns null.
    if (exportableTableList != null && exportableTableList.size() > 0) {
      // The bounds are stored both as plain fields and as an ExportRange; the file name below is
      // built from the ExportRange.
      csvExporter.start = dateStartMillis;
      csvExporter.end = dateEndMillis;
      csvExporter.range = csvExporter.new ExportRange(dateStartMillis, dateEndMillis);

      for (String label : exportableTableList) {
        // Map the exported label to its database table name
        String tableName = null;
        // Labels are matched exactly. A label that matches no constant leaves tableName null, and
        // it is still passed to exportTable.
        for (TableColumns.TableName name : TableColumns.TableName.values()) {
          if (name.label.equals(label)) {
            tableName = name.tableName;
            break;
          }
        }
        // Each table has its own try, so a failing table is logged and the loop goes on to the
        // next one.
        try {
          csvExporter.exportTable(tableName, label);
        } catch (IOException exception) {
          csvExporter.logger.e(CsvExporter.TAG,
              "IOException while exportDbToCsv w/ tableName: " + tableName, exception);
        } catch (Exception exception) {
          csvExporter.logger.e(CsvExporter.TAG,
              "Exception occurred while exportDbToCsv w/ tableName: " + tableName, exception);
        }
      }

      // The metadata file's location defines the export directory, and the zip is created one
      // level above it, in that directory's parent.
      File metadataFile = csvExporter.getExportFile("metadata");
      File exportDir = metadataFile.getParentFile();
      String parent = exportDir.getParent();

      CsvExporter.ExportRange dateRange = csvExporter.range;
      String startText = "";
      String endText;
      if (dateRange != null) {
        // Each bound is formatted as hour-minute with zone offset, an underscore, then
        // year-month-day, using the default locale and time zone, so the file name has no colons.
        startText = new SimpleDateFormat("HH-mmZ").format(new Date(dateRange.startMillis)) + "_"
            + new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateRange.startMillis));
        endText = new SimpleDateFormat("HH-mmZ").format(new Date(dateRange.endMillis)) + "_"
            + new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateRange.endMillis));
      } else {
        endText = "";
      }

      // If dateRange were null, both parts would be empty and the name would be M2RawData__.zip.
      zipFile = new File(parent, "M2RawData_" + startText + "_" + endText + ".zip");
      // try-with-resources closes both streams even when an entry fails partway through.
      try (FileOutputStream fileOutputStream = new FileOutputStream(zipFile.getAbsolutePath());
          ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
        // The metadata CSV is written before the directory is listed, so it goes into the zip
        // alongside the table CSVs.
        csvExporter.writeMetadataCsv(metadataFile);
        // Move every exported file into the zip
        for (File exportedFile : exportDir.listFiles()) {
          FileInputStream fileInputStream = new FileInputStream(exportedFile);
          zipOutputStream.putNextEntry(new ZipEntry(exportedFile.getName()));
          // The entry's bytes come from CsvExporter.readBytes and are written as one block.
          byte[] bytes = csvExporter.readBytes(exportedFile);
          zipOutputStream.write(bytes, 0, bytes.length);
          zipOutputStream.closeEntry();
          fileInputStream.close();
          // Each file is deleted once its entry is written, so the directory should be empty by
          // the end of the loop.
          exportedFile.delete();
        }
        zipOutputStream.close();
        // File.delete removes a directory only if it is empty.
        exportDir.delete();
      } catch (FileNotFoundException exception) {
        csvExporter.logger.e(CsvExporter.TAG, "createZipFile FileNotFoundException", exception);
        zipFile = null;
      } catch (IOException exception) {
        csvExporter.logger.e(CsvExporter.TAG, "createZipFile IOException", exception);
        zipFile = null;
      }
      return zipFile;
    }
    return zipFile;
  }

  public static DeviceInfoRow getDeviceInfo() {

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

    // Reads the device row through the helper; this class adds no logic of its own.
    return databaseHelper.getDeviceInfo();
  }


  public static DeviceBatteryInfo getDeviceBatteryInfo() {
    // Returns the field held by the in-memory model, with no database read.
    return M2SDKModel.getInstance().deviceBatteryInfo;
  }

  public static List<WifiNetworkInfo> getWifiNetworkInfo() {

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

    // Both filters are null, so the result depends only on how the helper treats missing filters.
    return databaseHelper.getWifiInfo(null, null);
  }

  /**
   * Writes diagnostics to the verbose log only and returns nothing; SdkController.appContext must
   * already be set.
   */
  public static void printDebug() {
    // Log the data collection cycles and the local file listings
    Context context = SdkController.appContext;

    SharedPreferences sharedPref = context.getSharedPreferences(
        "MonitoringStats", Context.MODE_PRIVATE);

    // The stored value is a space-separated list of key prefixes. The empty default skips the
    // cycle report.
    String keyString = sharedPref
        .getString("MONITORING_STATS_REPORT_KEYS", "");

    ArrayList<String> keys = new ArrayList<>();
    if (!keyString.equalsIgnoreCase("")) {
      String[] keyArray = keyString.split(" ");
      keys = new ArrayList<>(Arrays.asList(keyArray));

      for (int i = 0; i < keys.size(); i++) {
        String keyPrefix = keys.get(i);

        // The preference key is a prefix followed by the stat key name; a key that was never
        // written reads as 0 cycles.
        int cycles = sharedPref.getInt(keyPrefix + MonitoringStats.MonitoringStatKey
            .SERVICE_MONITORING_DATA_COLLECTION_CYCLES, 0);

        logger.v(TAG, "Data Collection Cycles", "Key: " + keys.get(i) + " - " + "Cycles: " + cycles);
      }
    }

    // A 12-hour clock with AM/PM markers, fixed to Locale.US so the log output does not change
    // with the device language.
    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);
    // Internal Storage
    File dir = context.getFilesDir();
    // listFiles returns null when the path is not a readable directory, which is why each listing
    // is checked before the loop.
    File[] lstFile = dir.listFiles();
    logger.v(TAG, "Local File", dir.getPath());
    if (lstFile != null) {
      for (File aLstFile : lstFile) {
        logger.v(TAG, "Local File",
            aLstFile.getName() + ", " + aLstFile.length() + ", " + df
                .format(aLstFile.lastModified()));
      }
    }

    // Database
    dir = new File(context.getDataDir(), "databases");
    // Lists the app's databases folder under its data directory.
    lstFile = dir.listFiles();
    logger.v(TAG, "Local File", dir.getPath());
    if (lstFile != null) {
      for (File aLstFile : lstFile) {
        logger.v(TAG, "Local File",
            aLstFile.getName() + ", " + aLstFile.length() + ", " + df
                .format(aLstFile.lastModified()));
      }
    }

    // Shared Preferences
    dir = new File(context.getDataDir(), "shared_prefs");
    // Lists the shared_prefs folder, where the preference files read above are stored.
    lstFile = dir.listFiles();
    logger.v(TAG, "Local File", dir.getPath());
    if (lstFile != null) {
      for (File aLstFile : lstFile) {
        logger.v(TAG, "Local File",
            aLstFile.getName() + ", " + aLstFile.length() + ", " + df
                .format(aLstFile.lastModified()));
      }
    }

    // Logs only how many locations the collector has accepted, not the locations themselves.
    logger.v(TAG, "Location points",
        Integer.toString(LocationCollector.getInstance().getAcceptedLocations().size()));
  }

  public static boolean isInitialSetupComplete() {
    try {
      // Throws NullPointerException when there is no controller instance; the catch below turns
      // that into false.
      Objects.requireNonNull(SdkController.getInstance());

      SharedPreferences sharedPref =
          SdkController.appContext.getSharedPreferences("InitialScoreing",
              Context.MODE_PRIVATE);

      // The preference file name and key are used exactly as written; a flag that was never stored
      // reads as false.
      return sharedPref.getBoolean("InitialSetupServiceComplete", false);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;

  }

  /**
   * Returns the value from NetworkDiagnosticRunner.runTest when the test starts, and -1 when it is
   * refused.
   */
  public static long runManualThroughputTest(Context context, NetworkDiagnosticTestConfig testConfig,
      Location location, Network network) {
    final NetworkStateMonitor networkStateMonitor = NetworkStateMonitor.getInstance();
    // A test starts only when a location is given and no test is already running; otherwise an
    // error event is posted.
    if (location != null && !networkStateMonitor.isTestRunning()) {
      logger.d("Throughput", "Run manual test");
      final NetworkMonitoringController controller = NetworkMonitoringController.getInstance(context);
      // Copy the test config for this run
      NetworkDiagnosticTestConfig currentTestConfig =
          new NetworkDiagnosticTestConfig(testConfig.testType, testConfig.maxDataSize);
      // Create the MobileSignalInfo object
      int subID = controller.getDefaultSubscriptionId();
      // The default subscription and SIM slot pick which subscriber's data is used and logged.
      int simSlot = controller.getDefaultSimSlot();

      String message = "AUTO Create No MNSIDataForSubscriber subscriber " + subID;
      controller.logMessage(simSlot, message);

      SparseArray<MNSIDataForSubscriber> mnsiDataForSubscriberArray =
          controller.getSubscriberData(SdkController.appContext);
      MNSIDataForSubscriber msd = null;
      // Uses the stored data for the subscription when it exists; otherwise a new object for that
      // id and slot is created so the code below always has a non-null msd.
      if (mnsiDataForSubscriberArray != null && mnsiDataForSubscriberArray.get(subID) != null) {
        msd = mnsiDataForSubscriberArray.get(subID);
      } else {
        // Default Non-null value
        msd = new MNSIDataForSubscriber(subID, simSlot);
      }

      List<MobileNetworkSignalInfo> mnsiList = null;

      // True when any one of the three newest readings is missing; it is handed to
      // createSignalInfos unchanged.
      boolean listenerDetected =
          msd.newestSignalStrength == null || msd.newestServiceState == null || msd.newestCellInfo == null;

      // Cell info is refreshed only when fine location permission is granted; otherwise msd keeps
      // whatever cell info it already held.
      if (PermissionChecker.checkSelfPermission(controller.contextRef.get(),
          Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        TelephonyManager telephonyManager = msd.getTelephonyManagerForSubscriber(controller.contextRef.get());

        msd.newestCellInfo = telephonyManager.getAllCellInfo();
      }
      // The freshly built signal infos come from the subscriber data as it stands after the
      // refresh above.
      mnsiList = controller.createSignalInfos(msd, listenerDetected);

      // The first entry is used as the test's signal info
      MobileNetworkSignalInfo methodMNSI = null;
      // A null or empty list leaves methodMNSI null, and that null is still saved and passed to
      // the test.
      if (mnsiList != null && mnsiList.size() != 0) {
        methodMNSI = mnsiList.get(0);
      }

      // Save the new method generated MNSI object
      controller
          .saveMNSIRecord(controller.getDefaultSubscriptionId(), methodMNSI, null, true);
      // Run the test
      return NetworkDiagnosticRunner
          .getInstance(context).runTest(currentTestConfig, methodMNSI, location, network);
    } else {
      // The error events differ only in the code (0 or 1) and the message.
      TestErrorEvent errorEvent;

      // Location is checked first, so when both conditions fail the event reports the missing
      // location.
      if (location == null) {
        logger.d("Throughput", "Test location is null, do not run manual test");

        errorEvent = new TestErrorEvent(-1L, System.currentTimeMillis(),
            -1, 0,
            "Location null",
            -1, -1, testConfig.getTrigger());

      } else {
        logger.d("Throughput", "Test already in progress, do not run manual test");

        errorEvent = new TestErrorEvent(-1L, System.currentTimeMillis(),
            -1, 1,
            "Test is already running",
            -1, -1, testConfig.getTrigger());
      }

      // Listeners on the default EventBus receive the error event; the caller only gets -1.
      EventBus.getDefault().post(errorEvent);
      return -1L;
    }
  }

  public static NetworkDiagnosticTestConfig getCurrentRunningTestConfiguration(Context context) {
    // Returns whatever config the runner holds at the time of the call.
    return NetworkDiagnosticRunner.getInstance(context).getCurrentTestConfig();
  }

  /**
   * Returns the test result row with the given id, or null when there is no such row or the query
   * fails.
   */
  public static NetworkDiagnosticTestResults getNetworkDiagnosticTestResults(long id) {

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
    NetworkDiagnosticTestResults results = null;
    Cursor cursor = null;

    try {
      // The id is a long, so the text spliced into the query is always a plain number.
      cursor = databaseHelper.getDatabase()
          .rawQuery("SELECT * FROM network_diagnostics_tbl WHERE id = " + id, null);
      ArrayList<NetworkDiagnosticTestResults> resultList =
          (ArrayList<NetworkDiagnosticTestResults>) databaseHelper.parseNetworkDiagnosticResults(cursor);
      // Only the first parsed row is returned; when no row matches, results stays null.
      if (resultList.size() > 0) {
        results = resultList.get(0);
      }
    } catch (Exception exception) {
      databaseHelper.logger.e("Throughput", "Get network test results failed",
          "Network test results get error: " + exception.getLocalizedMessage());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return results;
  }

  public static void updateNDTObjectLocation(long networkDiagnosticTestResultId,
      Location location) {
    // Uses the application context from SdkController instead of one passed in by the caller.
    NetworkDiagnosticRunner.getInstance(SdkController.appContext).updateTestLocation(
        networkDiagnosticTestResultId, location);
  }

  public static NetworkDiagnosticTestResults getCurrentNDTTestObject() {
    NetworkDiagnosticRunner networkDiagnosticRunner = NetworkDiagnosticRunner
        .getInstance(SdkController.appContext);
    // Returns the runner's current test object.
    return networkDiagnosticRunner.getCurrentTestObject();
  }

  /**
   * @return Returns network Diagnostic Test Results between Start Date and End Date
   */
  public static List<NetworkDiagnosticTestResults> getNetworkDiagnosticTestResults(long startDate,
      long endDate, Integer limit, Integer offset) {

    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

    // Passes null as the final argument, so only the date range, limit and offset narrow the
    // result.
    return databaseHelper.getNetworkDiagnosticTestResults(startDate, endDate, limit, offset, null);
  }

  public static TestBaseEvent getLastNDTEvent() {
    // Returns the last event kept by the runner.
    return NetworkDiagnosticRunner.getInstance(SdkController
        .appContext).getLastEvent();
  }
}
