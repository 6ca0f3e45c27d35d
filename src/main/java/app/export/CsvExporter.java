/*
 * Writes database rows from the time window between start and end into CSV files under the app's
 * external files folder, in a tmpExportDir subfolder. exportTable picks a query and a writer by
 * table name. Each writer builds its header line from the table's database column names, adjusted
 * through joinColumns, and then writes one line per row using the row object's own CSV string.
 * writeMetadataCsv writes a two-line file describing the export, built from ExportRange. Callers
 * set start and end before exporting, and the writers are synchronized on the exporter instance.
 */
package app.export;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.context.SdkController;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import com.pelmelix.sdk.vo.WifiNetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CsvExporter {
    public static final String TAG = CursorHelper.class.toString();

    public M2SdkLogger logger = M2SdkLogger.getLogger();
    public Context context = SdkController.appContext;
    public DatabaseHelper database = DatabaseHelper.getInstance();

    public ExportRange range;
    public long start;
    public long end;

    /**
     * Creates the tmpExportDir folder if it does not exist and only returns a path; the file
     * itself is created, or truncated if it exists, when a FileWriter opens it, so exporting under
     * the same filename again replaces the earlier file.
     */
    public final File getExportFile(String filename) {
        File exportFileDir = new File(context.getExternalFilesDir(null)
                + File.separator + "tmpExportDir");
        if (!exportFileDir.exists()) {
            exportFileDir.mkdirs();
        }

        return new File(exportFileDir, filename + ".csv");
    }

    public final String joinColumns(String[] base, String[] toRemove, String[] toAdd, String prefix) {
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before names
        // are removed or added.
        List<String> columns = new ArrayList<>(Arrays.asList(base));
        if (toRemove != null && toRemove.length > 0) {
            for (String remove : toRemove) {
                // List.remove(Object) drops only the first matching name, and a name that is not
                // present is ignored.
                columns.remove(remove);
            }
        }
        if (toAdd != null && toAdd.length > 0) {
            Collections.addAll(columns, toAdd);
        }

        String[] columnArr = columns.toArray(new String[]{});
        // The prefix is applied after the additions, so added names are prefixed too: base {id,
        // mnsiID, time}, remove {mnsiID}, add {x}, prefix "MNSI_" gives
        // "MNSI_id,MNSI_time,MNSI_x".
        if (prefix != null && !prefix.isEmpty()) {
            for (int i = 0; i < columnArr.length; i++) {
                columnArr[i] = prefix + columnArr[i];
            }
        }
        // Entries are joined exactly as they are, with no quoting. The same method joins the
        // metadata values as well as the header names.
        return StringUtils.join(columnArr, ",");
    }

    public final void writeMetadataCsv(File file) throws IOException {
        // Create export range
        if (range == null) {
            range = new ExportRange(this.start, this.end);
        }

        // Write to file
        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.append(joinColumns(range.headers, null, null, null) + "\n");

            // values
            String[] metaStrings = range.toStringArray();
            // The values line has no trailing newline, so the file is exactly one header line
            // followed by one values line.
            fileWriter.append(joinColumns(metaStrings, null, null, null));

            fileWriter.flush();
        }
    }

    public synchronized void exportTable(String tableName, String filename) throws IOException {
        // Without an application context, nothing is written and no exception is thrown.
        if (context == null) {
            logger.e(TAG, "!!! CANNOT EXPORT...CONTEXT IS NULL!!!");
            return;
        }
        logger.d(TAG, "exporting db to CSV: " + filename);

        // A table name that matches none of these cases writes no file at all.
        switch (tableName) {
            case "location_tbl": {
                LocationDao locationDao = new LocationDao(database);
                List<LocationEx> locations = locationDao.getLocationsBetween(start, end);
                writeLocations(tableName, filename, locations);
                break;
            }
            case "mobile_signal_info_tbl": {
                List<MobileNetworkSignalInfo> rows = database.getMobileSignalEntries(null, start, end);
                writeMobileSignals(tableName, filename, rows);
                break;
            }
            case "wifi_info_tbl": {
                List<WifiNetworkInfo> rows = database.getWifiInfo(start, end);
                writeWifi(tableName, filename, rows);
                break;
            }
            case "network_diagnostics_tbl": {
                List<NetworkDiagnosticTestResults> rows = database.getNetworkDiagnosticTestResults(start, end, null, null, null);
                writeNetworkDiagnostics(tableName, filename, rows);
                break;
            }
            case "no_signal_tbl": {
                List<NoNetworkSignalInfo> rows = database.getNoSignalEntries(null, start, end);
                writeNoSignal(tableName, filename, rows);
                break;
            }
        }
    }

    /**
     * Expects a non-null list: there is no null check here, unlike writeNoSignal and writeWifi, so
     * a null list fails only after the header line has been appended.
     */
    public final synchronized void writeLocations(String tableName, String filename, List<LocationEx> locations) throws IOException {
        logger.v(TAG, "adding location entries to csv");
        File csvFile = getExportFile(filename);
        try (FileWriter csvWriter = new FileWriter(csvFile)) {

            // Write column headers
            String[] locColumns = database.getColumnNames(tableName);
            csvWriter.append(joinColumns(locColumns, null, null, null) + "\n");

            // Write column values
            for (LocationEx value: locations) {
                csvWriter.append(value.toCsvString());
                csvWriter.append("\n");
            }
            csvWriter.flush();
        }
    }

    public final synchronized void writeMobileSignals(String tableName, String filename, List<MobileNetworkSignalInfo> rows) throws IOException {
        logger.v(TAG, "adding mnsi entries to csv");
        File csvFile = getExportFile(filename);
        try (FileWriter csvWriter = new FileWriter(csvFile)) {

            // MOBILE SIGNAL INFO TABLE
            // Add specified columns
            String[] addNames = {"lteENodeB", "lteLCID"};

            // Write column headers
            // base DB columns
            String[] baseColumns = database.getColumnNames(tableName);
            // The header is the table's columns followed by lteENodeB and lteLCID, in that order.
            csvWriter.append(joinColumns(baseColumns, null, addNames, null) + "\n");

            // Write column values
            for (MobileNetworkSignalInfo mnsi : rows) {
                csvWriter.append(MobileNetworkSignalInfo.toCsvString(mnsi));
                csvWriter.append("\n");
            }
            csvWriter.flush();
        }
    }

    /**
     * Returns null instead of throwing when reading fails, after logging the error, so callers
     * must check the result.
     */
    public final byte[] readBytes(File file) {
        byte[] byteArray = null;
        // java.nio.file.Files is only available on Android from API 26 (O). Older devices size a
        // buffer from file.length() and fill it with RandomAccessFile.readFully.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                byteArray = new byte[(int) file.length()];
                raf.readFully(byteArray);
            } catch (FileNotFoundException e) {
                logger.e(TAG, "SDK < 26 readBytes FileNotFoundException", e);
            } catch (IOException e) {
                logger.e(TAG, "SDK < 26 readBytes IOException", e);
            }
        } else {
            try {
                byteArray = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                logger.e(TAG, "readBytes IOException", e);
            }
        }
        return byteArray;
    }

    /**
     * The header is a single line made of three segments: the diagnostics columns, then the
     * mobile-signal columns, then the wifi columns. Reordering the three appends reorders the
     * header columns.
     */
    public final synchronized void writeNetworkDiagnostics(String tableName, String filename, List<NetworkDiagnosticTestResults> ndtList) throws IOException {
        logger.v(TAG, "adding ndt entries to csv");
        File csvFile = getExportFile(filename);
        try (FileWriter csvWriter = new FileWriter(csvFile)) {

            // NETWORK DIAGNOSTIC TABLE
            // Remove and add specified columns
            String[] ndtColumnsToRemove = {"mnsiID", "wifiNetworkInfoID", "cellID"};
            String[] ndtColumnsToAdd = {"uploadAlgorithm", "downloadAlgorithm"};

            // Write column headers
            // base DB columns
            String[] ndtColumns = database.getColumnNames(tableName);
            // Drops the three ID columns and appends the two algorithm names. The trailing comma
            // joins this segment to the next one on the same line.
            csvWriter.append(joinColumns(ndtColumns, ndtColumnsToRemove, ndtColumnsToAdd, null) + ",");

            // MOBILE SIGNAL INFO TABLE
            // Add specified columns
            String[] addNames = {"lteENodeB", "lteLCID"};

            // Write column headers
            // base DB columns
            String[] mobileSignalColumns = database.getColumnNames("mobile_signal_info_tbl");
            // Each mobile-signal header, including the two added names, is prefixed with MNSI_ so
            // that it cannot clash with a diagnostics column of the same name.
            csvWriter.append(joinColumns(mobileSignalColumns, null, addNames, "MNSI_") + ",");

            // WIFI TABLE
            String[] wifiColumns = database.getColumnNames("wifi_info_tbl");
            // The wifi segment is the last one, so it ends the header line with a newline instead
            // of a comma.
            csvWriter.append(joinColumns(wifiColumns, null, null, "Wifi_") + "\n");

            // Write column values
            for (NetworkDiagnosticTestResults value : ndtList) {
                csvWriter.append(value.toCsvString());
                csvWriter.append("\n");
            }
            csvWriter.flush();
        }
    }

    public final synchronized void writeNoSignal(String tableName, String filename, List<NoNetworkSignalInfo> rows) throws IOException {
        logger.v(TAG, "adding no_signal entries to csv");
        File csvFile = getExportFile(filename);
        try (FileWriter csvWriter = new FileWriter(csvFile)) {

            // Write column headers
            String[] columns = database.getColumnNames(tableName);
            csvWriter.append(joinColumns(columns, null, null, null) + "\n");

            // Write column values
            if (rows != null) {
                for (NoNetworkSignalInfo row : rows) {
                    csvWriter.append(row.toCsvString());
                    csvWriter.append("\n");
                }
            }
            csvWriter.flush();
        }
    }

    public final synchronized void writeWifi(String tableName, String filename, List<WifiNetworkInfo> rows) throws IOException {
        logger.v(TAG, "adding wifi entries to csv");
        File csvFile = getExportFile(filename);
        try (FileWriter csvWriter = new FileWriter(csvFile)) {

            // Write column headers
            String[] columns = database.getColumnNames(tableName);
            csvWriter.append(joinColumns(columns, null, null, null) + "\n");

            // Write column values
            if (rows != null) {
                for (WifiNetworkInfo row: rows) {
                    csvWriter.append(WifiNetworkInfo.toCsvString(row));
                    csvWriter.append("\n");
                }
            }
            csvWriter.flush();
        }
    }

    /**
     * An inner (non-static) class, so it reads the outer exporter's context and logger. Each
     * toStringArray index matches the headers entry at the same position.
     */
    public class ExportRange {
        public final long startMillis;
        public final long endMillis;
        public final String[] headers = {"App Name", "Device Type", "UUID", "SDK Version Name", "Start Date", "Start Epoch Time", "End Date", "End Epoch Time"};

        public ExportRange(long startMillis, long endMillis) {
            this.startMillis = startMillis;
            this.endMillis = endMillis;
        }

        /**
         * Convert this to a string array
         *
         * @return the metadata values, in header order
         */
        public String[] toStringArray() {
            // kk gives hours 1 to 24, so midnight prints as 24. The quoted GMT is literal text
            // followed by the numeric zone offset from Z, such as +0100, in the device's default
            // time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS 'GMT'Z");
            String[] vals = new String[headers.length];
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo;
            try {
                // Looks up the app's own package; if that lookup fails, the App Name value falls
                // back to "Unknown".
                applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                logger.e(TAG, "PackageManager.NameNotFoundException: ", e);
                applicationInfo = null;
            }
            vals[0] = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
            // Spaces in the device type become underscores. The value is empty when the model or
            // its device is not available.
            vals[1] = M2SDKModel.getInstance() != null && M2SDKModel.getInstance().device != null
                    ? M2SDKModel.getInstance().device.deviceType.replace(" ", "_") : "";
            vals[2] = M2Sdk.getUuid(context);
            vals[3] = M2SDKModel.SDK_VERSION;
            vals[4] = dateFormat.format(new Date(this.startMillis));
            // Each time is written twice, once as a formatted date and once as raw epoch
            // milliseconds.
            vals[5] = Long.toString(this.startMillis);
            vals[6] = dateFormat.format(new Date(this.endMillis));
            vals[7] = Long.toString(this.endMillis);
            return vals;
        }
    }
}
