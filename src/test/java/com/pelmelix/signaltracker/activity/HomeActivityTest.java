package com.pelmelix.signaltracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelmelix.signaltracker.AppHost;
import com.pelmelix.signaltracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        AppHost.startApp();
        home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheMapAndHistoryTabsAndOpensAndClosesSearch() {
        assertEquals(2, home.tabLayout.getTabCount());
        assertEquals("Map", home.tabLayout.getTabAt(0).getText().toString());
        assertEquals("History", home.tabLayout.getTabAt(1).getText().toString());

        home.openSearchButton.performClick();
        assertEquals(View.VISIBLE, home.searchBarHolder.getVisibility());
        assertEquals(View.GONE, home.toolbarTitle.getVisibility());
        home.closeSearchButton.performClick();
        assertEquals(View.GONE, home.searchBarHolder.getVisibility());
        assertEquals(View.VISIBLE, home.savedAreaButton.getVisibility());
    }

    @Test
    public void feedbackOpensAMailChooser() {
        home.feedbackButton.performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
