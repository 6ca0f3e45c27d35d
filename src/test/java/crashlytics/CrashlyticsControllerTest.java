/*
 * Tests how CrashlyticsController decides whether to send crash reports, and how the initial check
 * detects a crash in the last run. setUp wraps the controller around a single-thread executor and
 * points its init and crash markers at files in the app's files directory. It also collects every
 * event handler the controller registers. checkAndSend runs the check on that executor, then waits
 * on a no-op so that work the check queued has finished before any assertion.
 */
package crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.internal.common.CrashlyticsFileMarker;

import config.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.SettingsController;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsControllerTest {
    /**
     * A single worker thread runs tasks in submission order, which the no-op wait in checkAndSend
     * relies on.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Filled by the registration callback passed to the controller; the first test counts its
     * entries.
     */
    List<EventHandler> handlers = new ArrayList<>();
    CrashlyticsController controller;
    File dir;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        dir = context.getFilesDir();
        FirebaseApp.initializeApp(context);
        controller = new CrashlyticsController(FirebaseApp.getInstance(), new SettingsProvider(), null,
                new DataCollector(), handlers::add, null, executor);
        // Markers live in the files directory so tests can create them and check them on disk.
        controller.initMarker = new CrashlyticsFileMarker("initialization_marker", dir);
        controller.state = new CrashReportState(controller.backgroundWorker,
                new CrashlyticsFileMarker("crash_marker", dir), new SessionStore(dir));
    }

    /** Runs the check on the worker, then lets the worker finish what it queued. */
    Task<?> checkAndSend(boolean collectReports) throws Exception {
        // get() waits until the check has returned its Task, but the Task may still depend on work
        // the check queued.
        Task<?> task = executor.submit(() -> CrashlyticsController.checkAndSendReports(controller, new SettingsController(new Settings(collectReports)))).get();
        // With one thread, this no-op completes only after everything queued before it.
        executor.submit(() -> null).get();
        return task;
    }

    @Test
    public void reportsAreSentOnlyWhenSettingsAllowAndTheInitMarkerGoes() throws Exception {
        // With collection off, the Task fails with the settings message and the state stays
        // unprepared. With collection on, it succeeds, prepares the state, registers two handlers
        // and removes the init marker.
        Task<?> refused = checkAndSend(false);
        assertEquals("Collection of crash reports disabled in Crashlytics settings.", refused.getException().getMessage());
        assertFalse(controller.state.isPrepared());
        assertTrue(checkAndSend(true).isSuccessful());
        assertTrue(controller.state.isPrepared());
        assertEquals(2, handlers.size());
        assertFalse(controller.initMarker.isPresent());
    }

    @Test
    public void initialCheckTellsWhetherTheLastRunCrashed() throws Exception {
        InitialReportCheckCallable check = new InitialReportCheckCallable(controller);
        // No crash marker and no session file gives false; creating the crash marker gives true,
        // and the check deletes the marker.
        assertEquals(Boolean.FALSE, check.call());
        controller.state.markerFile.create();
        assertEquals(Boolean.TRUE, check.call());
        assertFalse(controller.state.markerFile.isPresent());
        // A send with collection on creates a session id; an empty file named after that id in the
        // files directory also makes the check return true.
        checkAndSend(true);
        assertNotNull(controller.state.getSessionId());
        new File(dir, controller.state.getSessionId()).createNewFile();
        assertEquals(Boolean.TRUE, check.call());
    }
}
