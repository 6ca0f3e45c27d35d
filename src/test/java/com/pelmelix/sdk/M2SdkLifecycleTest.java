/*
 * Exercises the SDK lifecycle through the public M2Sdk calls, each test starting from
 * SdkTestSupport.freshSdk. One test initializes, starts, stops and restarts while a listener
 * records each callback and state name. The others check three things: a start while collection
 * already runs still reports monitoring, an agent restart closes the database handle it drops, and
 * copyDatabase writes a backup named for the device. Results of background work are polled with
 * SdkTestSupport.await rather than read at once.
 */
package com.pelmelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import app.context.SdkController;
import app.export.DatabaseHelper;

import com.pelmelix.sdk.interfaces.listener.M2SDKLifeCycleListener;
import com.pelmelix.sdk.vo.DeviceInfo;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M2SdkLifecycleTest {

    @Test
    public void initializeWithAcceptedTermsReachesMonitoringThenStopsAndRestarts() throws Exception {
        Application app = SdkTestSupport.freshSdk(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        List<String> heard = new ArrayList<>();
        M2SDKLifeCycleListener listener = new M2SDKLifeCycleListener() {
            @Override public void onM2SdkInitialized() { heard.add("initialized"); }
            @Override public void onM2SdkStarted() { heard.add("started"); }
            @Override public void onM2SdkStopped() { heard.add("stopped"); }
            @Override public void onM2SdkStateChanged(M2SdkLifeCycleInfo info) { heard.add(info.currentState); }
        };
        M2Sdk.setControllerContext(app);
        M2Sdk.registerListener(listener);

        // As the app does once the terms are accepted: start right after initialize.
        M2Sdk.initialize(app, "test-key");
        M2Sdk.startDataCollection(app);

        // Monitoring is reached on background threads, so it is polled first, and the state and
        // flags below are read only after that.
        assertTrue(SdkTestSupport.await(() -> M2Sdk.isMonitoring()));
        assertEquals(M2SdkLifeCycleInfo.STATE_START_MONITORING, M2Sdk.getCurrentState());
        assertTrue(M2SdkInterface.isInitialSetupComplete());
        assertTrue(M2Sdk.getSubmitData());
        assertTrue(SdkTestSupport.await(() -> heard.contains("started")));
        assertTrue(heard.contains("initialized"));

        M2Sdk.stopDataCollection();
        // The stopped state is set synchronously, while the stopped callback and the end of
        // monitoring arrive later and are awaited.
        assertEquals(M2SdkLifeCycleInfo.STATE_STOPPED, M2Sdk.getCurrentState());
        assertTrue(SdkTestSupport.await(() -> heard.contains("stopped") && !M2Sdk.isMonitoring()));
        // A stop records an opt-out and turns data submission off.
        assertTrue(M2Sdk.getOptOutDataCollection());
        assertFalse(M2Sdk.getSubmitData());
        assertFalse(M2Sdk.isSubmittingData());

        // The restart brings monitoring back even after the opt-out the stop recorded.
        M2Sdk.restartSDK(app);
        assertTrue(SdkTestSupport.await(() -> M2Sdk.isMonitoring()));
        assertEquals(M2SdkLifeCycleInfo.STATE_START_MONITORING, M2Sdk.getCurrentState());
    }

    @Test
    public void startWhileCollectionAlreadyRunsReportsMonitoring() throws Exception {
        Application app = SdkTestSupport.freshSdk(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // Collection started by the controller, as the check-running alarm does; a stop before the agent exists leaves it on.
        SdkController.getInstance(app).startDataCollection(app);
        M2Sdk.stopDataCollection();
        M2Sdk.initialize(app, "test-key");
        // initialize creates the agent on a background thread, so the wait needs both the agent
        // and running collection before the public start is called.
        assertTrue(SdkTestSupport.await(() -> M2Sdk.appMonitorAgent != null && M2Sdk.isMonitoring()));

        M2Sdk.startDataCollection(app);
        // The start finds collection already running and reports the monitoring state right away,
        // with no wait.
        assertEquals(M2SdkLifeCycleInfo.STATE_START_MONITORING, M2Sdk.getCurrentState());
    }

    @Test
    public void restartClosesTheDatabaseItDrops() throws Exception {
        Application app = SdkTestSupport.freshSdk();
        M2Sdk.initialize(app, "test-key");
        assertTrue(SdkTestSupport.await(() -> M2Sdk.appMonitorAgent != null));
        // The handle is taken before the restart so that its open flag can be checked once the
        // agent has dropped it.
        SQLiteDatabase old = DatabaseHelper.getInstance().getWritableDatabase();
        M2Sdk.appMonitorAgent.restart();
        assertFalse(old.isOpen());
    }

    @Test
    public void copyDatabaseWritesABackupNamedForTheDevice() throws Exception {
        Application app = SdkTestSupport.freshSdk();
        M2Sdk.initialize(app, "test-key");
        assertTrue(SdkTestSupport.await(() -> M2SdkLifeCycleInfo.STATE_INITIALIZED.equals(M2Sdk.getCurrentState())));

        // Refreshing the device info first lets getUuid return a value for the backup name.
        new DeviceInfo().update(app);
        String uuid = M2Sdk.getUuid(app);
        assertNotNull(uuid);
        File dir = app.getExternalFilesDir(null);
        // The backup lands in the given directory and has the same size as the live appMonitor
        // database file.
        File backup = new File(M2Sdk.copyDatabase(dir.getPath()));
        assertEquals(dir, backup.getParentFile());
        assertTrue(backup.getName().startsWith("M2AppMonitorDB_"));
        // The name must end with _-3_, the UUID and a fixed suffix. The fields between the prefix
        // and that suffix are not checked.
        assertTrue(backup.getName().endsWith("_-3_" + uuid + "_8.2.0.34.sqlite"));
        assertEquals(app.getDatabasePath("appMonitor").length(), backup.length());
    }
}
