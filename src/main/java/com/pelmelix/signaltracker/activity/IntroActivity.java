/*
 * Shows the first-run introduction as a pager with a tab indicator. The accept button logs an
 * analytics event and stores "intro" as true in the default shared preferences, which
 * SplashActivity reads to skip this screen later. It then opens HomeActivity with a fade and
 * finishes, so back does not return here.
 */
package com.pelmelix.signaltracker.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.pelmelix.signaltracker.R;
import com.viewpagerindicator.TabPageIndicator;

import adapters.IntroPagerAdapter;
import analytics.AnalyticsTracker;
import ui.BaseActivity;
import ui.TabPageChangeListener;
import views.ViewHelper;

public class IntroActivity extends BaseActivity {
    public AnalyticsTracker analytics;
    public IntroPagerAdapter adapter;
    public ViewPager pager;
    public TabPageIndicator indicator;
    public String[] pageTitles;
    public ImageView dotsImage;
    public RelativeLayout acceptButton;
    public boolean helpMode = false;
    public int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = AnalyticsTracker.getInstance(getApplicationContext());
        setContentView(R.layout.intro_activity);

        ViewHelper.setUp(this, findViewById(R.id.intro_container));

        // Check the extras from the intent to see whether this is shown as help
        if (getIntent().getExtras() != null) {
            // Defaults to false when the extra is absent.
            helpMode = getIntent().getBooleanExtra("is_help_activity", false);
        }

        // Four blank titles, handed to the adapter below.
        pageTitles = new String[]{"", "", "", ""};

        dotsImage = findViewById(R.id.ab_intro_dots_image);

        acceptButton = findViewById(R.id.accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent("intro_screen_begin", null);
                // Put bool in preferences to skip the intro next time.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IntroActivity.this);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("intro", true);
                // apply writes to disk in the background, but the new value is visible at once to
                // later reads in this process.
                edit.apply();

                startActivity(new Intent(IntroActivity.this, HomeActivity.class));
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                finish();
            }
        });

        if (adapter == null) {
            adapter = new IntroPagerAdapter(getSupportFragmentManager(), pageTitles);
        }

        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        // Keeps up to four pages on each side of the current one alive, so swiping among them does
        // not rebuild them.
        pager.setOffscreenPageLimit(4);

        indicator = findViewById(R.id.indicator);
        // The indicator takes over the pager's page change listener, so the extra listener is
        // attached through the indicator after it is bound.
        indicator.setViewPager(pager);
        pager.setCurrentItem(0);

        indicator.setOnPageChangeListener(new TabPageChangeListener(this));

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
