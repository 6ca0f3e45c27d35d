/*
 * Robolectric tests for the first-run flow. The splash reveals a terms block after a delay, the
 * check box enables accept, and accepting stores the choice, starts the SDK and opens the intro.
 * The intro's accept then stores its flag and opens home. The SDK start is observed through a
 * lifecycle listener registered before the splash exists, since the start happens during accept.
 * The other tests commit acceptedTosAndPP and intro first, so the splash goes straight to its
 * delayed navigation.
 */
package com.pelmelix.signaltracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelmelix.sdk.interfaces.listener.M2SDKLifeCycleListener;
import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.SdkTestSupport;
import com.pelmelix.sdk.utility.NetworkInfoMonitoringUtil;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;
import com.pelmelix.signaltracker.AppHost;
import com.pelmelix.signaltracker.R;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void tickingAndAcceptingStoresTheTermsStartsCollectionAndOpensTheIntro() throws Exception {
        AppHost.startApp();
        // Set from the SDK callback; AtomicBoolean makes the value visible to the test thread that
        // polls it.
        AtomicBoolean started = new AtomicBoolean();
        M2Sdk.registerListener(new M2SDKLifeCycleListener() {
            @Override public void onM2SdkInitialized() { }
            @Override public void onM2SdkStarted() { started.set(true); }
            @Override public void onM2SdkStopped() { }
            @Override public void onM2SdkStateChanged(M2SdkLifeCycleInfo info) { }
        });
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The terms block starts invisible; after three seconds of idling it must be fully shown
        // with alpha 1.
        assertEquals(View.INVISIBLE, splash.acceptanceContainer.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, splash.acceptanceContainer.getVisibility());
        assertEquals(1f, splash.acceptanceContainer.getAlpha(), 0.01f);
        // Accept stays disabled until the check box is ticked.
        assertFalse(splash.acceptButton.isEnabled());

        splash.acceptCheck.setChecked(true);
        assertTrue(splash.acceptButton.isEnabled());
        splash.acceptButton.performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("acceptedTosAndPP", false));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The SDK reports its start once it has queued its network monitor's start.
        assertTrue(SdkTestSupport.await(started::get));
        // Runs the queued network-monitor start so that nothing is left pending when the test
        // ends.
        SdkTestSupport.drain(NetworkInfoMonitoringUtil.getHandler());
    }

    @Test
    public void backDuringTheSplashDelayOpensNoScreen() throws Exception {
        AppHost.installProviders();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("acceptedTosAndPP", true).putBoolean("intro", true).commit();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void introAcceptStoresItAndOpensHome() throws Exception {
        AppHost.installProviders();
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        // The intro has four pages; moving to page 2 must be reflected in currentPage before
        // accept is tapped.
        assertEquals(4, intro.adapter.getCount());

        intro.pager.setCurrentItem(2);
        assertEquals(2, intro.currentPage);

        intro.findViewById(R.id.accept).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean("intro", false));
        assertEquals(HomeActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
