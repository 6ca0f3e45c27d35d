/*
 * Two mutable static fields, null until something assigns them; nothing here creates or starts the
 * thread.
 */
package monitor.service;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The "SdkStatusThread" that M2SdkReceiver starts lazily for database status output.
 */
public class DatabaseStatsExecutor {
    public static HandlerThread handlerThread;
    public static Handler handler;
}
