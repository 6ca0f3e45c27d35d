/*
 * Hosts one MapFragment per instance in HostActivity after granting the location permissions if
 * asked, setting the "tutorial" preference, clearing cached values, simulating a GPS fix and
 * resetting the map screen's statics. Every host is added to the static open list, and closeAll,
 * run by MapEventsRecorder after each test, takes them all to destroyed. settle is the clock the
 * tests use: it advances the main looper by the given time, then drains the monitor's, the map's
 * background and the main loopers a few times, because work on one thread posts to another. click
 * and stroke feed input to the fragment's views, and click settles afterwards.
 */
package app.area;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.pelmelix.signaltracker.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Runs the map screen as the home pager does: a MapFragment with "theme_id" in an activity. */
final class MapHost {
    /**
     * Kept so that tests and closeAll can drive the activity's lifecycle steps directly.
     */
    final org.robolectric.android.controller.ActivityController<HostActivity> controller;
    final AppCompatActivity activity;
    final MapFragment fragment;

    /** An activity whose action bar is a toolbar holding the saved-area button. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The toolbar holds an ImageView with the saved_area_button id; the content frame
            // below it, with id CONTAINER, takes the fragment.
            Toolbar toolbar = new Toolbar(this);
            toolbar.setId(R.id.toolbar);
            ImageView savedAreaButton = new ImageView(this);
            savedAreaButton.setId(R.id.saved_area_button);
            toolbar.addView(savedAreaButton);
            android.widget.LinearLayout root = new android.widget.LinearLayout(this);
            root.setOrientation(android.widget.LinearLayout.VERTICAL);
            root.addView(toolbar);
            android.widget.FrameLayout content = new android.widget.FrameLayout(this);
            content.setId(CONTAINER);
            // -1 for both sizes is MATCH_PARENT, so the frame fills the space below the toolbar.
            root.addView(content, new android.widget.LinearLayout.LayoutParams(-1, -1));
            setContentView(root);
        }
    }

    /**
     * A fixed id for the content frame; the constructor adds the fragment to the view with this
     * id.
     */
    static final int CONTAINER = 0x0F000001;
    /**
     * Static, so it collects the hosts of every test until closeAll clears it.
     */
    static final java.util.List<MapHost> open = new java.util.ArrayList<>();

    /** Destroys the screens a test opened, so that nothing of them outlives it. */
    static void closeAll() {
        for (MapHost host : open) {
            // Each step is tried on its own: a step the test already ran raises an error, and
            // catching it per step lets the later steps and the other hosts still run.
            for (Runnable step : new Runnable[]{host.controller::pause, host.controller::stop, host.controller::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException alreadyPast) {
                    // The test has taken the screen through this step already.
                }
            }
        }
        open.clear();
        // Work posted while the screens were destroyed runs now instead of leaking into the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }
    static final double LAT = 52.52;
    static final double LNG = 13.405;

    /** Location granted (or not), a GPS fix at LAT/LNG, the tutorial as given. */
    MapHost(boolean locationPermission, boolean tutorial) {
        Application application = RuntimeEnvironment.getApplication();
        // Without permission nothing is granted, which is what the permission-request tests rely
        // on.
        if (locationPermission) {
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE);
        }
        // commit writes synchronously, so the fragment sees the value when it starts.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("tutorial", tutorial).commit();
        app.signalmap.SignalSiteMap.rangeFilterCache = -1;
        app.signalmap.SignalSiteMap.locationCountCache = -1;
        // The fix is reported before the activity exists, so the location is already known when
        // the map starts.
        simulateFix(LAT, LNG);

        // The map screen's statics outlive a test; each starts from the app's defaults.
        jallenex.SignalMonitorTest.resetSingletons();
        com.pelmelix.jallenex.maps.utils.SignalInfoCollector.instance = null;
        com.pelmelix.utility.PermissionChecker.instance = null;
        com.pelmelix.jallenex.maps.utils.MapViewUtility.selectedNetworkType = Integer.MAX_VALUE;
        MapFragment.drawModeActive = false;
        MapFragment.areaModeActive = false;
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        // The host is listed before the fragment is added, so closeAll still reaches the activity
        // if the fragment's set-up throws.
        open.add(this);
        fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putInt("theme_id", R.style.AppTheme);
        fragment.setArguments(args);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(CONTAINER, fragment).commitNow();
        // Map set-up runs 100 ms after the view, the map is ready a moment later.
        settle(Duration.ofMillis(300));
    }

    /** Lets the main looper and the map's background thread run for the given time. */
    void settle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // Three rounds of monitor, map background and main looper complete chains of work handed
        // between threads up to three steps deep; the null checks cover the time before the
        // monitor or the map utility exists.
        for (int i = 0; i < 3; i++) {
            if (jallenex.SignalMonitor.instance != null) {
                shadowOf(jallenex.SignalMonitor.instance.handler.getLooper()).idle();
            }
            if (fragment.mapUtility != null && fragment.mapUtility.backgroundHandler != null) {
                shadowOf(fragment.mapUtility.backgroundHandler.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stores signal samples as the app does: raw points and their zoom-level aggregates. */
    static void storePoints(java.util.ArrayList<app.signals.model.CellSignal> points) {
        Context context = RuntimeEnvironment.getApplication();
        // The raw points are saved first, then aggregated per zoom level, the two stores the app
        // keeps.
        app.signals.SignalDatabase.getInstance(context).saveSignalPoints(points);
        new com.pelmelix.jallenex.maps.utils.HistoryMigrator(context).aggregateSamples(points);
    }

    /** The device reports a GPS fix there. */
    static void simulateFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The fix carries both the current wall-clock time and the current elapsed realtime.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Reports a new fix and gives the screen 100 ms to react to it.
     */
    void moveTo(double latitude, double longitude) {
        simulateFix(latitude, longitude);
        settle(Duration.ofMillis(100));
    }

    void activityPause() {
        controller.pause();
        settle(Duration.ofMillis(100));
    }

    void click(int id) {
        fragment.rootView.findViewById(id).performClick();
        // 500 ms lets delayed work that the click posted run before the test asserts.
        settle(Duration.ofMillis(500));
    }

    /** A touch gesture through the given screen points, on the view. */
    static void stroke(View view, Point... points) {
        // All events share down time t and are 10 ms apart; the first is a DOWN, the last an UP
        // and any in between MOVEs. A single point sends only a DOWN, so a tap passes the same
        // point twice.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, points[i].x, points[i].y, 0));
        }
    }
}
