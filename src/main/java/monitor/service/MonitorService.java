/*
 * All state is static and shared between callers and the service thread. The expected order is:
 * initialize stores the context, stats and controller; prepare starts the thread and the battery
 * receiver; startRunnable fetches the network controller; collectDataRunnable then repeats each
 * minute while monitoringEnabled is true. UpdateDatabaseThread flushes the same data on a separate
 * thread.
 */
package monitor.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.context.NetworkMonitoringController;
import app.context.SdkController;

import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.receiver.BatteryLevelReceiver;
import com.pelmelix.sdk.utility.CollectionUtility;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.NetworkInfoMonitoringUtil;
import com.pelmelix.sdk.vo.InitialSetupNotification;
import com.pelmelix.sdk.vo.IntHolder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's in-process collection service: its handler thread runs the initial setup (message
 * 103, answered with 105 on success and 106 on failure) and the collection cycle, and it holds
 * the collection state that SdkController starts and stops.
 */
public class MonitorService {
    /** Time between two collection cycles. */
    public static final long COLLECTION_INTERVAL = 60 * 1000;

    /**
     * Read at the start of every cycle; setting it false ends the loop, because the runnable then
     * returns without posting itself again.
     */
    public static boolean monitoringEnabled = false;
    public static SdkController controller;
    public static NetworkInfoMonitoringUtil networkMonitor;
    public static NetworkMonitoringController networkController;
    public static M2SDKModel model = M2SDKModel.getInstance();
    public static MonitoringStats stats;
    public static M2SdkLogger logger = M2SdkLogger.getLogger();
    public static CollectionUtility collectionUtility;
    public static NotificationManager notificationManager;
    public static BroadcastReceiver receiver;
    /**
     * Copy-on-write, so iterating the list never throws while a client is added or removed.
     */
    public static final List<Messenger> clients = new CopyOnWriteArrayList<>();
    /**
     * initialize must run first: startRunnable dereferences this without a null check.
     */
    public static WeakReference<Context> contextRef;
    public static HandlerThread handlerThread;
    public static Handler handler;

    public static synchronized Handler getHandler() {
        // Synchronized so concurrent first calls share one thread; a quit thread is replaced,
        // together with a new ServiceHandler on its looper.
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("M2SdkService");
            handlerThread.start();
            handler = new ServiceHandler(handlerThread.getLooper());
        }
        return handler;
    }

    public static void initialize(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        // stats and controller must be set before any collection cycle, which uses both without
        // null checks.
        stats = MonitoringStats.getInstance(context);
        controller = SdkController.getInstance(context);
        stats.incrementStat(MonitoringStats.MonitoringStatKey.SERVICE_ON_CREATE);
    }

    /** Starts the service thread and registers the battery receiver, which only runtime registration reaches. */
    public static void prepare(Context context) {
        getHandler();
        // The null check keeps a second prepare from registering a second receiver.
        if (receiver == null) {
            receiver = new BatteryLevelReceiver();
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public static Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            logger.i("M2SdkService", "Service started");
            // Until this runs, networkController stays null and every cycle saves nothing and
            // reports 0.
            networkController = NetworkMonitoringController.getInstance(contextRef.get());
        }
    };

    /** One collection cycle: stores the queued records with the latest location, then tells the listeners. */
    public static Runnable collectDataRunnable = new Runnable() {
        @Override
        public void run() {
            if (!monitoringEnabled) {
                return;
            }
            long start = System.currentTimeMillis();
            stats.incrementStat(MonitoringStats.MonitoringStatKey.SERVICE_MONITORING_DATA_COLLECTION_CYCLES);
            int saved = saveCollectedData();
            stats.addDuration(MonitoringStats.MonitoringStatKey.SERVICE_MONITORING_DATA_COLLECTION_TIME,
                    System.currentTimeMillis() - start);
            // Flag 2 reports the count collected, flag 4 that it was saved.
            controller.notifyDataCollected(2 | 4, new IntHolder(saved));
            // Posted after the work, so the next cycle starts one interval after this one ended; a
            // cycle taking 2 s gives starts about 62 s apart.
            getHandler().postDelayed(this, COLLECTION_INTERVAL);
        }
    };

    /** Saves what the network controller holds back; returns the records stored since the last call. */
    static int saveCollectedData() {
        if (networkController == null) {
            return 0;
        }
        // The count is the growth of recentSignalInfos over the two calls: 40 before and 43 after
        // returns 3.
        int before = networkController.recentSignalInfos.size();
        networkController.storeLocation();
        networkController.saveQueuedRecords();
        // Clamped at 0 in case the list shrank meanwhile: 40 before and 35 after returns 0 rather
        // than -5.
        return Math.max(0, networkController.recentSignalInfos.size() - before);
    }

    /** Writes what is still held in memory when collection stops. */
    public static class UpdateDatabaseThread extends Thread {
        public UpdateDatabaseThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            stats.incrementStat(MonitoringStats.MonitoringStatKey.SERVICE_MONITORING_UPDATE_DATABASE);
            // Runs on this thread, not the service handler; the saved count is dropped and
            // listeners get flag 4 with 0.
            saveCollectedData();
            if (controller != null) {
                controller.notifyDataCollected(4, new IntHolder(0));
            }
        }
    }

    /** Handles the initial setup request of SdkAgent.startInitialSetup. */
    public static class ServiceHandler extends Handler {
        public WeakReference<Context> contextRef;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Only message 103 is handled here; all others go to the default Handler handling.
            if (message.what != 103) {
                super.handleMessage(message);
                return;
            }
            // Without a live context or a controller, the requester gets 106 and nothing is
            // counted or notified.
            Context context = contextRef != null ? contextRef.get() : null;
            SdkController sdkController = context != null ? SdkController.getInstance(context) : null;
            if (sdkController == null) {
                reply(message, 106);
                return;
            }
            sdkController.tracker.incrementStat(MonitoringStats.MonitoringStatKey.INITIAL_SETUP_RUN);
            // Listeners hear flag 1 with progress 0 first, then either flag 8 with 0 for full
            // storage or flag 4 with 100 on completion.
            sdkController.notifyInitialSetup(1, new InitialSetupNotification(0, "Initial setup started"));
            // A full storage fails the setup without marking it complete, so a later 103 runs the
            // whole check again.
            if (sdkController.isStorageFull()) {
                sdkController.tracker.incrementStat(MonitoringStats.MonitoringStatKey.INITIAL_SETUP_STORAGE_FULL);
                sdkController.notifyInitialSetup(8, new InitialSetupNotification(0, "Storage is full"));
                reply(message, 106);
                return;
            }
            // Stored before the listeners hear of it, since they start collection at once.
            sdkController.setInitialSetupComplete(true);
            sdkController.tracker.incrementStat(MonitoringStats.MonitoringStatKey.INITIAL_SETUP_COMPLETE);
            sdkController.notifyInitialSetup(4, new InitialSetupNotification(100, "Initial setup complete"));
            reply(message, 105);
        }

        private void reply(Message message, int what) {
            // A request sent without replyTo gets no answer.
            if (message.replyTo != null) {
                try {
                    // The reply carries only the code. A RemoteException here means the
                    // requester's Messenger is unreachable; it is only logged.
                    message.replyTo.send(Message.obtain(null, what));
                } catch (RemoteException e) {
                    logger.e("M2SdkService", "Reply error", e);
                }
            }
        }
    }
}
