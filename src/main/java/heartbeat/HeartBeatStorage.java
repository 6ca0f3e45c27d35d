package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HeartBeatStorage {
    /**
     * Only the day, month, year and time zone are formatted, so two timestamps match exactly when
     * they fall on the same calendar day in the default zone.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy z");
    public static HeartBeatStorage instance;
    public final SharedPreferences prefs;

    public HeartBeatStorage(Context context) {
        this.prefs = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
        context.getSharedPreferences("FirebaseAppHeartBeatStorage", Context.MODE_PRIVATE);
    }

    /**
     * Returns true, and stores timestamp, when key was never recorded or was last recorded on
     * another day. Otherwise nothing changes, so the stored value stays the first timestamp of
     * that day. For example, 23:59 and 00:01 on the next day format differently and give true.
     */
    public synchronized boolean recordIfNewDay(String key, long timestamp) {
        if (this.prefs.contains(key)) {
            long lastTimestamp = this.prefs.getLong(key, -1);
            String lastDay = dateFormat.format(new Date(lastTimestamp));
            String day = dateFormat.format(new Date(timestamp));
            if (lastDay.equals(day)) {
                return false;
            } else {
                this.prefs.edit().putLong(key, timestamp).apply();
                return true;
            }
        } else {
            this.prefs.edit().putLong(key, timestamp).apply();
            return true;
        }
    }
}
