/*
 * On accept, the preference is saved, collection starts with the application context, and the
 * splash finishes whichever screen comes next, so back does not return to it.
 */
package ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.signaltracker.activity.HomeActivity;
import com.pelmelix.signaltracker.activity.IntroActivity;
import com.pelmelix.signaltracker.activity.SplashActivity;

/**
 * Accepting the terms stores acceptedTosAndPP, starts the SDK's data collection and goes on to the
 * intro, or home once the intro was seen.
 */
public class AcceptClickListener implements View.OnClickListener {
    public final SplashActivity activity;

    public AcceptClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // apply saves asynchronously, but reads later in this process see the value at once.
        preferences.edit().putBoolean("acceptedTosAndPP", true).apply();
        M2Sdk.startDataCollection(activity.getApplicationContext());
        // intro defaults to false, so on a first run the intro opens.
        if (!preferences.getBoolean("intro", false)) {
            activity.startActivity(new Intent(activity, IntroActivity.class));
        } else {
            activity.startActivity(new Intent(activity, HomeActivity.class));
            // Only the home path fades; the intro opens with the default transition.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        activity.finish();
    }
}
