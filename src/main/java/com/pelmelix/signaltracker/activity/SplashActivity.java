/*
 * Logs a splash event, shows the title and disclaimer, and two seconds later routes by two
 * default-preference flags. Without "acceptedTosAndPP" it stays here and fades in the acceptance
 * controls. With it but without "intro" it opens IntroActivity, and with both it opens
 * HomeActivity. The terms check comes first, so neither next screen opens from here until the
 * terms were accepted.
 */
package com.pelmelix.signaltracker.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.pelmelix.signaltracker.R;

import analytics.AnalyticsTracker;
import links.LinkTouchMovement;
import ui.AcceptCheckListener;
import ui.AcceptClickListener;
import ui.AnimationUpdateListener;
import ui.BaseActivity;
import views.ViewHelper;

public class SplashActivity extends BaseActivity {
    public static final int defaultResult = 0;

    public TextView title;
    public TextView tosView;
    public TextView acceptanceMessage;
    public RelativeLayout acceptButton;
    public AppCompatCheckBox acceptCheck;

    public AnalyticsTracker analytics;
    public View acceptanceContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = AnalyticsTracker.getInstance(getApplicationContext());
        analytics.logEvent("splash_screen", null);
        setContentView(R.layout.activity_splash);

        ViewHelper.setUp(this, findViewById(R.id.holder));

        title = findViewById(R.id.title);
        TextView messageView = findViewById(R.id.message);
        tosView = findViewById(R.id.tos);

        acceptanceMessage = findViewById(R.id.acceptance_message);
        acceptCheck = findViewById(R.id.acceptCheck);
        acceptanceContainer = findViewById(R.id.acceptance_container);

        // Hidden but still laid out, so showing them later does not shift the other views.
        acceptanceContainer.setVisibility(View.INVISIBLE);
        acceptanceMessage.setVisibility(View.INVISIBLE);

        title.setText(Html.fromHtml(getResources().getString(R.string.my_signal_tracker)));
        tosView.setText(Html.fromHtml(getResources().getString(R.string.intro_disclaimer)));
        acceptanceMessage.setText(Html.fromHtml(getResources().getString(R.string.policy_acceptance_message2)));

        // Shared movement method, created on first use
        LinkTouchMovement movement = LinkTouchMovement.instance;
        // The movement object is a static shared instance: the first splash creates it with itself
        // as context, and later ones reuse it.
        if (movement == null) {
            movement = new LinkTouchMovement(this);
            LinkTouchMovement.instance = movement;
        }
        tosView.setMovementMethod(movement);

        // Decide where to go after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back during the delay has finished the splash: it then opens nothing.
                if (isFinishing()) {
                    return;
                }
                // Check for terms of service and privacy policy
                // Check for intro
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                boolean acceptedTos = preferences.getBoolean("acceptedTosAndPP", false);
                boolean introSeen = preferences.getBoolean("intro", false);



                if (!acceptedTos) {
                    // show terms of service acceptance dialog
                    acceptButton = (RelativeLayout) findViewById(R.id.accept);
                    acceptButton.setVisibility(View.VISIBLE);
                    tosView.setVisibility(View.VISIBLE);

                    acceptCheck.setVisibility(View.VISIBLE);
                    acceptanceContainer.setVisibility(View.VISIBLE);
                    // Made visible at zero alpha so the animator below can fade them in.
                    acceptanceContainer.setAlpha(0.f);
                    acceptanceMessage.setVisibility(View.VISIBLE);
                    acceptanceMessage.setAlpha(0.f);

                    // Runs from 0 to 1; AnimationUpdateListener is given this activity and
                    // receives each frame's value.
                    ValueAnimator va = ValueAnimator.ofFloat(0.f,1.f);
                    int mDuration = 1000; //in millis

                    va.setDuration(mDuration);
                    va.addUpdateListener(new AnimationUpdateListener(SplashActivity.this));
                    va.start();

                    // The button starts disabled and drawn as pressed, so its AcceptClickListener
                    // gets no click until something enables it. The checkbox's AcceptCheckListener
                    // is the only other hook set here.
                    acceptButton.setEnabled(false);
                    acceptButton.setOnClickListener(new AcceptClickListener(SplashActivity.this));
                    acceptButton.setBackgroundResource(R.drawable.intro_button_pressed);

                    acceptCheck.setOnCheckedChangeListener(new AcceptCheckListener(SplashActivity.this));

                } else if (!introSeen) {
                    startActivity(new Intent(SplashActivity.this, IntroActivity.class));
                    // finish removes the splash, so back from the intro does not return to it; the
                    // intro opens without the fade used for home.
                    finish();
                } else {
                    startActivity(new Intent(SplashActivity.this, HomeActivity.class));

                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    finish();
                }
            }

        }, 2000);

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
