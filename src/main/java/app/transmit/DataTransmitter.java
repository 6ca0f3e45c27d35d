/*
 * Sends pending records in one upload. scheduleTransmit reads up to BATCH location logs and every
 * untransmitted no-signal record, builds one request and posts it. Only after the server accepts
 * it are the records marked transmitted and the last transmit time saved. A rejected or missing
 * answer leaves everything unmarked, so the next call sends the same records again. One shared
 * instance holds the application context, and the synchronized method stops two calls from
 * overlapping.
 */
package app.transmit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.network.HttpUrlConnectionUtils;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.MonitoringStats.MonitoringStatKey;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.export.DatabaseHelper;
import app.export.LocationDao;

/**
 * Uploads the collected records not yet transmitted (location logs, up to BATCH of them, and
 * no-signal records) to the SDK API root's upload route as one ApiRequestMessage, and marks them
 * transmitted once the server has accepted them.
 */
public class DataTransmitter {
    private static final int BATCH = 500;
    private static DataTransmitter instance;

    private final Context context;

    private DataTransmitter(Context context) {
        // Keeping only the application context means the singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized DataTransmitter getInstance(Context context) {
        if (instance == null) {
            instance = new DataTransmitter(context);
        }
        return instance;
    }

    public synchronized void scheduleTransmit() throws IOException {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        LocationDao locationDao = new LocationDao(helper);
        List<LocationEx> locations = locationDao.getLocations(BATCH, false, null);
        List<NoNetworkSignalInfo> noSignals = new ArrayList<>();
        // All no-signal entries up to now are read and filtered here, so this list is not capped
        // by BATCH.
        for (NoNetworkSignalInfo info : helper.getNoSignalEntries(null, 0, System.currentTimeMillis())) {
            if (info.transmitted == 0) {
                noSignals.add(info);
            }
        }
        // A null location list stops the upload even when no-signal records are waiting.
        if (locations == null || (locations.isEmpty() && noSignals.isEmpty())) {
            return;
        }

        ApiRequestMessage.Builder request = HttpUrlConnectionUtils.newRequestBuilder(context)
                .device_id(M2SDKModel.getInstance().getDeviceId())
                .persistent_mode(M2Sdk.isPersistentMonitoringMode())
                .message_create_time(System.currentTimeMillis());
        for (LocationEx location : locations) {
            request.location_logs.add(location.toLogMessage());
        }
        for (NoNetworkSignalInfo info : noSignals) {
            request.no_signal_logs.add(info.toNoSignalInfoMessage());
        }
        MonitoringStats stats = MonitoringStats.getInstance(context);
        // The submitted counters rise before the post, so they also count uploads that are later
        // rejected.
        stats.incrementCounter(MonitoringStatKey.SERVICE_TRANSMIT_DATA_SUBMITTED_LOCATION_LOGS, locations.size());
        stats.incrementCounter(MonitoringStatKey.SERVICE_TRANSMIT_DATA_SUBMITTED_NO_SIGNAL_LOGS, noSignals.size());
        stats.incrementStat(MonitoringStatKey.SERVICE_TRANSMIT_DATA_SUBMITTED_LOCATION_PACKET_SENT);
        // If an IOException is thrown here, it reaches the caller before anything is marked, so
        // every record stays pending.
        ApiResponseMessage response = HttpUrlConnectionUtils.postMessage(new URL(M2SDKModel.SDK_API_ROOT + "upload"), request.build());
        if (response == null || !Boolean.TRUE.equals(response.success)) {
            M2SdkLogger.getLogger().w("DataTransmitter", "Upload not accepted", response == null ? null : response.details);
            return;
        }
        stats.incrementStat(MonitoringStatKey.SERVICE_TRANSMIT_DATA_SUBMITTED_LOCATION_PACKET_ACCEPTED);

        // getLocations orders by id, so the batch is one id range.
        if (!locations.isEmpty()) {
            locationDao.markTransmitted(locations.get(0).rowId, locations.get(locations.size() - 1).rowId);
        }
        SQLiteDatabase database = helper.getDatabase();
        for (NoNetworkSignalInfo info : noSignals) {
            // The id is passed as a bound argument rather than pasted into the SQL text. This runs
            // once per record.
            database.execSQL("UPDATE no_signal_tbl SET transmitted = 1 WHERE id = ?", new Object[]{info.id});
        }
        // LastTransmitTime is written only after an accepted upload. apply() saves it
        // asynchronously.
        context.getSharedPreferences("EulaSettings", Context.MODE_PRIVATE).edit()
                .putLong("LastTransmitTime", System.currentTimeMillis()).apply();
    }
}
