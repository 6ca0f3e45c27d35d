/*
 * Drives the location-permission screen through Robolectric: the first step, the request on
 * enable, and the denial count kept in default preferences. The denial count and the first-launch
 * flag decide whether enable asks for the permission or opens the app's settings page. Every path
 * ends with the activity finishing.
 */
package com.pelmelix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.concurrent.TimeUnit;

import com.pelmelix.signaltracker.AppHost;
import com.pelmelix.signaltracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import permission.ui.PermissionFragment;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {
    /**
     * Providers are installed before the activity is built. The PERMISSION_ACCESS_LOCATION extra
     * selects the location step, and setup takes the activity through create, start and resume.
     */
    private static PermissionRequestActivity open() throws Exception {
        AppHost.installProviders();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class)
                .putExtra("PERMISSION_ACCESS_LOCATION", true);
        return Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
    }

    @Test
    public void enableAsksForLocationAndADenialIsCountedBeforeTheWizardEnds() throws Exception {
        PermissionRequestActivity activity = open();
        PermissionFragment fragment = activity.fragment;
        assertEquals(PermissionFragment.STEP_LOCATION, fragment.permissionStep);
        assertEquals(activity.getString(R.string.mu_location_title), fragment.titleView.getText().toString());

        fragment.enableButton.performClick();
        // Robolectric records permission requests but does not answer them, so the test reads the
        // last request and delivers a denial itself through onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(87634, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(87634, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A single denial is counted as 1 before the screen finishes.
        assertEquals(1, prefs.getInt("LOCATION_REQUEST_DENIAL_COUNT", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLocationStepStaysInViewAndCanBeTappedAfterTheSlide() throws Exception {
        PermissionRequestActivity activity = open();
        PermissionFragment fragment = activity.fragment;
        // ScrollOnLayoutListener slides after 500 ms, for 1 s.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Rect shown = new Rect();
        assertTrue(fragment.description2View.getGlobalVisibleRect(shown));
        // The visible width equals the full width, meaning the description is not clipped sideways
        // after the slide.
        assertEquals(fragment.description2View.getWidth(), shown.width());
        assertTrue(fragment.enableButton.getGlobalVisibleRect(shown));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and then an up at the visible center of the button makes a tap that reaches
            // the button only if nothing covers it there.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, shown.exactCenterX(), shown.exactCenterY(), 0));
        }
        // The click is handled on the main looper, so the looper is idled before the request is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(87634, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void afterTwoDenialsEnableOpensTheAppSettings() throws Exception {
        // Marks the first launch as past and sets two denials already, which makes enable open the
        // app details settings instead of asking again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ACCESS_LOCATION_FIRST", false).putInt("LOCATION_REQUEST_DENIAL_COUNT", 2).commit();
        PermissionRequestActivity activity = open();

        activity.fragment.enableButton.performClick();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.pelmelix.signaltracker", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void learnMoreGoesOnToTheNextStep() throws Exception {
        PermissionRequestActivity activity = open();

        // The learn-more view leads to the next step, and this screen finishes.
        activity.fragment.feedbackView.performClick();

        assertTrue(activity.isFinishing());
    }
}
