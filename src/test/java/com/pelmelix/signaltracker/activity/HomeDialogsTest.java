/*
 * Robolectric tests for the dialogs and overlays the home screen shows at start, chosen by
 * permissions, location mode and Play Services availability. They also cover the map spotlights
 * and the app bar's fling behavior. Each test sets grants and global state first, then calls
 * AppHost.startApp and open(), because the home screen checks these while it is created and
 * resumed. GoogleApiAvailability.connectionResult is static and shared, so the @After method
 * restores success after every test.
 */
package com.pelmelix.signaltracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.area.MapFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.material.appbar.AppBarLayout;
import com.pelmelix.signaltracker.behavior.FlingBehavior;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelmelix.activity.PermissionRequestActivity;
import com.pelmelix.signaltracker.AppHost;
import com.pelmelix.signaltracker.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest {
    /**
     * Foreground permissions granted as one set. Background location is granted separately where
     * needed, which lets one test run with foreground location only.
     */
    private static final String[] ALL = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * Builds the home screen and advances six seconds of main-looper time so that delayed checks
     * and start-up dialogs have fired.
     */
    private static HomeActivity open() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return home;
    }

    @After
    public void hostHasPlayServices() {
        GoogleApiAvailability.connectionResult = ConnectionResult.SUCCESS;
    }

    @Test
    public void locationOffShowsTheEnableLocationDialogWhoseAcceptOpensTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ALL);
        AppHost.startApp();
        // Location mode is switched off after granting permissions, so the location dialog is
        // shown rather than the permission wizard.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        HomeActivity home = open();

        assertTrue(home.locationDialog.isShowing());
        home.locationDialog.findViewById(R.id.accept_btn).performClick();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // Accepting also clears the dialog field after launching the settings screen.
        assertEquals(null, home.locationDialog);
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndClosingItClosesHome() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AppHost.startApp();
        // SERVICE_MISSING is set before open() so the check made during start fails; all
        // permissions are granted beforehand.
        GoogleApiAvailability.connectionResult = ConnectionResult.SERVICE_MISSING;
        HomeActivity home = open();

        assertTrue(home.googleApiErrorShown);
        // Idling runs the cancel handling, which must finish the home screen.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(home.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedFirstByTheWizardThenByTheDialog() throws Exception {
        AppHost.startApp();
        HomeActivity home = open();
        // With no permissions granted, the first launch goes to the permission wizard with the
        // location flag set.
        Intent wizard = shadowOf(home).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("PERMISSION_ACCESS_LOCATION", false));

        // A pause and resume pair triggers the second check; four seconds of idling lets the
        // permissions dialog appear, and its accept opens the wizard again.
        home.onPause();
        home.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(home.permissionsDialog.isShowing());
        home.permissionsDialog.findViewById(R.id.accept_btn).performClick();

        assertEquals(PermissionRequestActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withForegroundLocationOnlyTheAppSchedulesTheReminderAndHomeAsksForBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ALL);
        AppHost.startApp();

        // Starting the app with foreground location only enqueues the unique work
        // sendAndroid29UpdateNotification and stores BACKGROUND_LOCATION_FIRST_TIME as false; the
        // wait is bounded at five seconds.
        List<WorkInfo> reminder = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sendAndroid29UpdateNotification")
                .get(5, TimeUnit.SECONDS);
        assertEquals(WorkInfo.State.ENQUEUED, reminder.get(0).getState());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("BACKGROUND_LOCATION_FIRST_TIME", true));

        HomeActivity home = open();
        // The home screen then adds a fragment tagged reask.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("reask"));
    }

    @Test
    public void mapSpotlightShowsOnceAndItsTapGivesSearchBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AppHost.startApp();
        HomeActivity home = open();
        ((MapFragment) home.pagerAdapter.getItem(0)).crowdSourceEnabled = true;

        home.showMapSpotlight(true);
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        // Spotlights are added as the last child of the window's decor view, so the newest one is
        // read from there.
        View spotlight = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(home.getString(R.string.spotlight_carriers), ((TextView) spotlight).getText().toString());
        // Showing it records HOME_MAP_CROWDSOURCE_SPOTLIGHT in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("HOME_MAP_CROWDSOURCE_SPOTLIGHT", false));
        // While the spotlight is shown, the search button does not open search; tapping the
        // spotlight removes it from the decor, and search then opens.
        home.openSearchButton.performClick();
        assertFalse(home.searchOpen);

        spotlight.performClick();
        home.openSearchButton.performClick();
        assertTrue(home.searchOpen);
        assertEquals(null, spotlight.getParent());
    }

    @Test
    public void mapSpotlightShowsOnceOnTheMapThenCrowdSourceShowsTheCarriersSpotlight() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AppHost.startApp();
        HomeActivity home = open();
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        // On a first start, open() alone leaves the map spotlight on screen, without any call to
        // showMapSpotlight.
        View spotlight = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(home.getString(R.string.spotlight_map), ((TextView) spotlight).getText().toString());
        spotlight.performClick();

        // Turning crowd-source on through its button shows the carriers spotlight next.
        home.findViewById(R.id.crowdsource_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        spotlight = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(home.getString(R.string.spotlight_carriers), ((TextView) spotlight).getText().toString());

        // A second home screen ends with no spotlight as its last child, since both spotlights
        // have already been shown once.
        decor = (ViewGroup) open().getWindow().getDecorView();
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof TextView);
    }

    @Test
    public void homeAppBarFlingBehaviourSumsTheScrollAndClearsItOnStop() throws Exception {
        AppHost.startApp();
        HomeActivity home = open();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) home.appBar.getLayoutParams();
        FlingBehavior behavior = (FlingBehavior) params.getBehavior();
        CoordinatorLayout coordinator = (CoordinatorLayout) home.appBar.getParent();

        // One nested pre-scroll of 10 px is fed to the app bar's behavior, which must then hold
        // 200 in accumulatedFling; stopping the nested scroll must reset it to 0.
        behavior.onNestedPreScroll(coordinator, (AppBarLayout) home.appBar, home.viewPager, 0, 10, new int[]{0, 10}, 0);
        assertEquals(200, behavior.accumulatedFling);
        behavior.onStopNestedScroll(coordinator, (AppBarLayout) home.appBar, home.viewPager, 0);
        assertEquals(0, behavior.accumulatedFling);
    }
}
