/*
 * Robolectric tests that drive the home screen through its public fields and intents: tab setup,
 * the search bar, drawer entries, deep links, place search, draw mode and the saved-area button.
 * setUp starts the stub server and the app, then builds a fresh activity and drains the main
 * looper, so each test begins from a settled screen. Started activities are read back in order
 * from the shadow activity's queue through next(). Each read consumes one launch, so the order of
 * actions must match the order of reads.
 */
package com.pelmelix.signaltracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.area.HistoryFragment;
import app.area.MapFragment;
import com.pelmelix.jallenex.maps.views.SwipeViewPager;
import com.pelmelix.gdpr.GdprDataControlActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.pelmelix.signaltracker.AppHost;
import com.pelmelix.signaltracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import events.EnterDrawEvent;
import events.ResetDrawEvent;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Activity under test, recreated before every test.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        AppHost.startApp();
        home = Robolectric.setupActivity(HomeActivity.class);
        // Runs work posted during creation so that views and fragments are in place before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheMapAndHistoryTabsAndOpensAndClosesSearch() {
        // Index 0 is Map and index 1 is History; the deep-link checks on
        // viewPager.getCurrentItem() rely on this order.
        assertEquals(2, home.tabLayout.getTabCount());
        assertEquals("Map", home.tabLayout.getTabAt(0).getText().toString());
        assertEquals("History", home.tabLayout.getTabAt(1).getText().toString());

        // Opening search swaps the toolbar title for the search bar; closing it hides the bar and
        // leaves the saved-area button visible.
        home.openSearchButton.performClick();
        assertEquals(View.VISIBLE, home.searchBarHolder.getVisibility());
        assertEquals(View.GONE, home.toolbarTitle.getVisibility());
        home.closeSearchButton.performClick();
        assertEquals(View.GONE, home.searchBarHolder.getVisibility());
        assertEquals(View.VISIBLE, home.savedAreaButton.getVisibility());
    }

    @Test
    public void feedbackOpensAMailChooser() {
        // The button wraps a mailto intent in a chooser, so the test unwraps EXTRA_INTENT to check
        // the mail fields.
        home.feedbackButton.performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Pops the next started activity from the shadow queue, or returns null when none is left;
     * every call consumes one launch.
     */
    private Intent next() {
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Delivers the link to the running activity, as a re-sent launch would be. It then advances
     * two seconds of virtual main-looper time so that delayed handling has run before the caller
     * asserts.
     */
    private void link(String path) {
        home.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://company.example/apps/best-signal-finder/deep-link/" + path)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // Each entry is triggered and its launch is read at once with next(), so the intents pair
        // up with the entries in order.
        Menu menu = home.navigationView.getMenu();
        menu.performIdentifierAction(R.id.nav_gdpr, 0);
        assertEquals(GdprDataControlActivity.class.getName(), next().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_data_plan, 0);
        Intent dataPlan = next();
        assertEquals(FragmentHolderNoActionBarHolder.class.getName(), dataPlan.getComponent().getClassName());
        // Data plan and saved areas share the same holder class and differ only in the
        // whichFragment string extra.
        assertEquals("data plan set", dataPlan.getStringExtra("whichFragment"));
        menu.performIdentifierAction(R.id.nav_saved_areas, 0);
        assertEquals("Custom Area List", next().getStringExtra("whichFragment"));
        menu.performIdentifierAction(R.id.nav_help, 0);
        // Help is recognised by the is_help_activity flag, not by its class.
        assertTrue(next().getBooleanExtra("is_help_activity", false));
        menu.performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_feedback, 0);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
    }

    @Test
    public void deepLinksLandWhereTheirBranchSays() {
        // A link without a path is ignored.
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@company.example")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // history-week selects page 1 (History), and map then returns to page 0.
        link("history-week");
        assertEquals(1, home.viewPager.getCurrentItem());
        link("map");
        assertEquals(0, home.viewPager.getCurrentItem());
        // Robolectric draws no frames, so the drawer's slide is seen starting, not ending.
        List<Integer> drawerStates = new ArrayList<>();
        // The listener is attached only after the tab links, so it records just the states caused
        // by the menu link.
        home.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerStates.add(newState);
            }
        });
        link("menu");
        assertTrue(drawerStates.contains(DrawerLayout.STATE_SETTLING));
        link("about");
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
        // savedloc produces the same Custom Area List extra as the drawer entry for saved areas.
        link("savedloc");
        assertEquals("Custom Area List", next().getStringExtra("whichFragment"));
        link("help");
        assertEquals(IntroActivity.class.getName(), next().getComponent().getClassName());
        link("batteryoptimization");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, next().getAction());
        // The flag is read before the csi link so the test only needs the link to flip it,
        // whatever its start value; for example, false becomes true.
        boolean crowdSource = ((MapFragment) home.pagerAdapter.getItem(0)).crowdSourceEnabled;
        link("csi");
        assertEquals(!crowdSource, ((MapFragment) home.pagerAdapter.getItem(0)).crowdSourceEnabled);
        link("tutorial");
        // The tutorial link ends with the search bar shown.
        assertEquals(View.VISIBLE, home.searchBarHolder.getVisibility());
    }

    @Test
    public void historyPeriodLinkPicksThePeriodOnAColdStart() {
        // Cold start: the link arrives as the launch intent rather than through onNewIntent, so
        // the activity must act on it while it is being created.
        HomeActivity cold = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://company.example/apps/best-signal-finder/deep-link/history-month"))).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, cold.viewPager.getCurrentItem());
        // The month link both switches to page 1 and sets the history graph's period type to 2,
        // read from the fragment held by the pager adapter.
        assertEquals(2, ((HistoryFragment) cold.pagerAdapter.getItem(1)).graphController.periodType);
    }

    @Test
    public void revokeLinkShowsThePopupWhoseContinueOpensTheSystemScreen() {
        link("revoke");
        // The popup is taken as the newest dialog Robolectric recorded, because the activity keeps
        // no field for it.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());

        popup.findViewById(R.id.btn_continue).performClick();

        // This launch is read from the application's shadow queue, not the activity's; the popup
        // must also be dismissed afterwards.
        assertEquals("android.intent.action.AUTO_REVOKE_PERMISSIONS", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertFalse(popup.isShowing());
    }

    @Test
    public void placeSearchMovesTheMapCameraAndShowsThePlace() {
        MapFragment map = (MapFragment) home.pagerAdapter.getItem(0);
        // One second of idling lets the map fragment finish setting up its map before the search
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A latitude,longitude query is shown exactly as typed, and the camera centres on those
        // values within 1e-6.
        home.autocompleteFragment.search("48.8566,2.3522");

        assertEquals("48.8566,2.3522", home.searchText.getText().toString());
        assertEquals(48.8566, map.mapUtility.googleMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(2.3522, map.mapUtility.googleMap.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void placeSearchByNameAsksTheServerAndAnUnknownNameMovesNothing() throws Exception {
        MapFragment map = (MapFragment) home.pagerAdapter.getItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> shown = new ArrayList<>();
        // Records every final text of the search field, so the list proves that only the resolved
        // name was written to it.
        home.searchText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        // Zoom is captured before searching because the expected zoom after the move depends on
        // it.
        float zoom = map.mapUtility.currentZoom;

        // Answers come in order from the server: the unknown name's error first, then the place.
        home.autocompleteFragment.search("Atlantis");
        home.autocompleteFragment.search("lisbon");
        // Answers come from the server off the main thread, so the test sleeps 100 ms and drains
        // the looper until the field changes. It gives up after 50 tries, about five seconds.
        for (int i = 0; i < 50 && shown.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The unknown name writes nothing to the field; only the resolved place name appears.
        assertEquals(List.of("Lisbon"), shown);
        assertEquals(38.7223, map.mapUtility.googleMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-9.1393, map.mapUtility.googleMap.getCameraPosition().target.longitude, 1e-6);
        // Zoom above 16 expects 17, below 12 expects 12, and 12 to 16 expects 15; for example, a
        // start of 10 expects 12 and a start of 14 expects 15.
        assertEquals(zoom > 16 ? 17 : zoom < 12 ? 12 : 15, map.mapUtility.googleMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void leavingDrawModeMidHideAndUnlockingNavigationBringBackTheBarAndSwiping() {
        // Draw mode is left before its hide animation has ended.
        home.startFreeDrawEvent(new EnterDrawEvent());
        // Stopping right after starting interrupts the app bar's hide animation; after one second
        // of idling the bar must end visible.
        home.stopFreeDrawEvent(new ResetDrawEvent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, home.appBar.getVisibility());

        // Locking then unlocking navigation must restore swiping; the pager is cast to
        // SwipeViewPager to read its flag.
        home.setNavigationLocked(true);
        home.setNavigationLocked(false);
        assertTrue(((SwipeViewPager) home.viewPager).swipeable);
    }

    @Test
    public void savedAreaButtonPutsTheMapInDrawMode() {
        // areaModeActive is static, so it is reset first; otherwise a value left by another test
        // could make this one pass.
        MapFragment.areaModeActive = false;
        home.savedAreaButton.performClick();

        assertTrue(MapFragment.areaModeActive);
    }
}
