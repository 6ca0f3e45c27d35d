/*
 * Resets the SDK between Robolectric tests. It first waits out background work queued by the app's
 * own start, then ends an earlier agent thread and any monitoring still running. Only after that
 * does it null the static state, either directly or by reflection. It then points the SDK at the
 * local stub server and gives the device free storage and one SIM. await, drain and join are the
 * waiting primitives the tests use for the SDK's asynchronous work.
 */
package com.pelmelix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.context.NetworkMonitoringController;
import app.context.SdkController;
import app.export.DatabaseHelper;

import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.receiver.LocationReceiver;
import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.NetworkDataUtility;
import com.pelmelix.sdk.utility.NetworkInfoMonitoringUtil;
import com.pelmelix.sdk.utility.PermissionChecker;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import monitor.service.IntentServiceHelper;
import monitor.service.MonitorService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSubscriptionManager;

import stubserver.StubServer;

/** Test helper: clears the SDK's process-wide singletons, which outlive a Robolectric test. */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Clears the SDK's singletons and gives the device one SIM; grant the permissions a test needs first, as install does. */
    public static Application freshSdk(String... permissions) {
        // The app's own start initializes the SDK on its worker thread: let that finish first.
        CountDownLatch started = new CountDownLatch(1);
        // Posts a marker behind the worker's queue; once the marker runs, everything queued before
        // it has run.
        IntentServiceHelper.getHandler().post(started::countDown);
        try {
            // If the marker does not run within 5 s, the reset goes on anyway, because the await
            // result is ignored.
            started.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Delivers anything the worker's tasks posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Permissions go to the shared application that freshSdk also returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The app's start queues an InitializeTask: let it finish before the reset.
        drain(IntentServiceHelper.getHandler());
        // A start from an earlier test may still pass between the agent's thread and the service's:
        // the agent dropped below stops its thread, then the service finishes what it holds.
        Object agent = get(SdkAgent.class, null, "instance");
        if (agent != null) {
            // The agent's thread is read by reflection. quitSafely lets messages already due
            // finish before the thread ends, and join waits up to 5 s.
            HandlerThread agentThread = (HandlerThread) get(SdkAgent.class, agent, "thread");
            agentThread.quitSafely();
            join(agentThread);
        }
        // The service handler is drained next, so work passed on from the agent finishes before
        // monitoring is stopped.
        drain(MonitorService.getHandler());
        // Stopping needs a controller; without one, the monitoring flag is only cleared below.
        if (MonitorService.monitoringEnabled && SdkController.instance != null) {
            SdkController.instance.stopMonitoring();
        }
        // stopMonitoring writes what it holds on its own thread: let that finish before its statics go.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MonitorService.UpdateDatabaseThread) {
                join(thread);
            }
        }
        // Nulling these private static fields makes the next getInstance build a fresh object.
        clear(SdkAgent.class, "instance");
        clear(MonitoringStats.class, "instance");
        set(MonitoringStats.class, "enabled", true);
        clear(NetworkInfoMonitoringUtil.class, "instance");
        clear(NetworkDataUtility.class, "instance");
        clear(LocationCollector.class, "instance");
        clear(LocationReceiver.class, "locationReceiver");
        // Every Boolean-typed field of PermissionChecker is nulled, so none keeps a value from
        // before this reset.
        for (Field cached : PermissionChecker.class.getDeclaredFields()) {
            // Only the boxed type matches, so primitive boolean fields are left alone.
            if (cached.getType() == Boolean.class) {
                clear(PermissionChecker.class, cached.getName());
            }
        }
        NetworkMonitoringController.instance = null;
        SdkController.instance = null;
        DatabaseHelper.clearInstance();
        M2Sdk.appMonitorAgent = null;
        M2Sdk.monStats = null;
        MonitorService.monitoringEnabled = false;
        MonitorService.receiver = null;
        MonitorService.networkController = null;
        MonitorService.networkMonitor = null;
        MonitorService.stats = null;
        MonitorService.controller = null;
        M2SDKModel.getInstance().setMonitoring(false);
        Application app = RuntimeEnvironment.getApplication();
        SdkController.appContext = app;
        // Recomputes the submit flag once the singletons are gone.
        M2SDKModel.getInstance().updateSubmitData();
        // All API calls go to the in-process stub server under its sdk/ path.
        M2Sdk.setApiRoot(StubServer.start().url() + "sdk/");
        // The device has 2 GB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // The state is reset to off only after the monitoring and submit flags have been reset.
        M2SDKModel.getInstance().setCurrentState(M2SdkLifeCycleInfo.STATE_OFF);
        // A phone with one SIM: subscription 1 in slot 0, with its own telephony manager.
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The default manager also answers for subscription 1, so lookups for that subscription
        // get the same shadowed instance.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        return app;
    }

    /** Lets the handler's queued work finish; a handler whose thread has quit has none. */
    public static void drain(Handler handler) {
        AtomicBoolean done = new AtomicBoolean();
        // When post returns false the marker can never run, so waiting would only time out.
        if (!handler.post(() -> done.set(true))) {
            return;
        }
        try {
            // If the marker does not run within the await limit, drain returns without failing.
            await(done::get);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, as the SDK's background threads work. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 rounds with 10 ms sleeps, about 3 s plus looper time, then gives up
        // with false; callers assert on the result.
        for (int i = 0; i < 300; i++) {
            // Robolectric's main looper delivers queued work only when idled, so it is run on
            // every round while the SDK's own threads run freely.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits up to 5 s for the thread to end. */
    public static void join(Thread thread) {
        try {
            // A thread still alive after 5 s is left running, and join does not report it.
            thread.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a declared field of type, which is static when owner is null. Any reflection failure
     * becomes an AssertionError, so the test fails at once.
     */
    private static Object get(Class<?> type, Object owner, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Works only on static fields, because set passes a null owner.
     */
    public static void clear(Class<?> type, String field) {
        set(type, field, null);
    }

    /**
     * getDeclaredField finds only fields declared on the type itself, not inherited ones.
     */
    private static void set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
