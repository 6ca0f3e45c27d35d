/*
 * One lazily started handler thread is shared by all callers, and tasks posted to its handler run
 * one at a time on it.
 */
package monitor.service;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelmelix.sdk.utility.M2SdkLogger;

/**
 * The SDK's background worker: one handler thread that runs initialization and receiver tasks in
 * the order they are posted.
 */
public class IntentServiceHelper {
    public static M2SdkLogger logger = M2SdkLogger.getLogger();
    private static HandlerThread handlerThread;
    private static Handler handler;

    public static synchronized Handler getHandler() {
        // The lock makes concurrent first calls share one thread; a thread that has quit is
        // replaced by a new one with a new handler.
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("IntentServiceHelper");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }
}
