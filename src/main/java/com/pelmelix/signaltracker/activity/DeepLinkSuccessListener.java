/*
 * Routes a resolved Firebase Dynamic Link to a screen or action in HomeActivity by matching the
 * link's path against fixed strings. HomeActivity.handleDeepLink registers this listener on the
 * getDynamicLink task, and onSuccess then works entirely through the activity's public fields:
 * viewPager, pagerAdapter, handler, drawerLayout and analyticsTracker. Each matched path first
 * logs its own analytics event. It then switches pages, opens the drawer, starts another activity,
 * or posts a runnable on the activity's handler after a fixed delay so the target views have time
 * to appear. A path that matches no case does nothing.
 */
package com.pelmelix.signaltracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.view.GravityCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.pelmelix.signaltracker.R;

import events.HistoryTimeEvent;

import org.greenrobot.eventbus.EventBus;

import app.area.MapFragment;

public class DeepLinkSuccessListener implements OnSuccessListener {

    /**
     * The activity whose fields and handler every case reads; it is set once by the constructor.
     */
    public final HomeActivity activity;

    public DeepLinkSuccessListener(HomeActivity homeActivity) {
        activity = homeActivity;
    }

    @Override
    public void onSuccess(Object data) {
        // The listener is raw, so the result arrives as Object and is cast here; a result of any
        // other type would throw ClassCastException.
        PendingDynamicLinkData linkData = (PendingDynamicLinkData) data;
        // A null result, or a link without a path, does nothing.
        if (linkData != null && linkData.getLink() != null && linkData.getLink().getPath() != null) {
            Uri deepLink = linkData.getLink();
            // Paths are compared as exact strings, so a trailing slash or different letter case
            // matches no case and the link is ignored.
            switch (deepLink.getPath()) {
                case "/apps/best-signal-finder/deep-link/map":
                    activity.analyticsTracker.logEvent("event_map_deeplink", null);
                    // Page 0 is the MapFragment that HomeActivity.setupViewPager adds first.
                    activity.viewPager.setCurrentItem(0);
                    break;
                case "/apps/best-signal-finder/deep-link/tutorial":
                    activity.analyticsTracker.logEvent("event_tutorial_deeplink", null);
                    // Switches to the map page only when the current page is not already a
                    // MapFragment, then posts OpenSearchRunnable after 1300 ms whether or not the
                    // page changed.
                    if (!(activity.pagerAdapter.getItem(activity.viewPager.getCurrentItem()) instanceof MapFragment)) {
                        activity.viewPager.setCurrentItem(0);
                    }
                    activity.handler.postDelayed(new OpenSearchRunnable(this), 1300);
                    break;
                case "/apps/best-signal-finder/deep-link/csi":
                    activity.analyticsTracker.logEvent("event_csi_deeplink", null);
                    // No page change happens here; ToggleCrowdSourceRunnable runs 900 ms later on
                    // whatever page is showing.
                    activity.handler.postDelayed(new ToggleCrowdSourceRunnable(this), 900);
                    break;
                case "/apps/best-signal-finder/deep-link/history":
                    activity.analyticsTracker.logEvent("event_history_deeplink", null);
                    // Page 1 is the HistoryFragment.
                    activity.viewPager.setCurrentItem(1);
                    break;
                case "/apps/best-signal-finder/deep-link/menu":
                    activity.analyticsTracker.logEvent("event_menu_deeplink", null);
                    activity.drawerLayout.openDrawer(GravityCompat.START);
                    break;
                case "/apps/best-signal-finder/deep-link/about":
                    activity.analyticsTracker.logEvent("event_about_deeplink", null);
                    activity.startActivity(new Intent(activity, AboutActivity.class));
                    break;
                case "/apps/best-signal-finder/deep-link/feedback":
                    activity.analyticsTracker.logEvent("event_feedback_deeplink", null);
                    // Builds the same chooser as HomeActivity's feedback button: ACTION_SENDTO
                    // with a bare "mailto:" URI, with the recipient and subject supplied as
                    // extras.
                    android.content.Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SENDTO);

                    emailIntent.setData(Uri.parse("mailto:"));

                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject_line));

                    activity.startActivity(Intent.createChooser(emailIntent, ""));
                    break;
                case "/apps/best-signal-finder/deep-link/savedloc": {
                    activity.analyticsTracker.logEvent("event_saved_loc_deeplink", null);
                    Activity host = activity;
                    Bundle extras = new Bundle();
                    // FragmentHolderActivity is given the same "whichFragment" value that the
                    // drawer's saved-areas item sends.
                    extras.putString("whichFragment", "Custom Area List");
                    Intent intent = new Intent(host, FragmentHolderActivity.class);
                    intent.putExtras(extras);
                    host.startActivity(intent);
                    break;
                }
                case "/apps/best-signal-finder/deep-link/help": {
                    activity.analyticsTracker.logEvent("event_help_deeplink", null);
                    Activity host = activity;
                    Bundle extras = new Bundle();
                    // Sets the same IntroActivity flag that the drawer's help item sets.
                    extras.putBoolean("is_help_activity", true);
                    Intent intent = new Intent(host, IntroActivity.class);
                    intent.putExtras(extras);
                    host.startActivity(intent);
                    break;
                }
                case "/apps/best-signal-finder/deep-link/batteryoptimization":
                    activity.analyticsTracker.logEvent("event_battery_optimization_deeplink", null);
                    android.content.Intent batteryOptimizationIntent = new android.content.Intent();
                    // Opens the system battery-optimization settings list; no result is awaited.
                    batteryOptimizationIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    activity.startActivity(batteryOptimizationIntent);
                    break;
                case "/apps/best-signal-finder/deep-link/revoke":
                    activity.analyticsTracker.logEvent("event_auto_revoke_deeplink", null);
                    // isAutoRevokeWhitelisted exists only from API 30 (R); below that, or when the
                    // app is already exempt, this link only logs its event.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (!activity.getPackageManager().isAutoRevokeWhitelisted()) {
                            activity.handler.postDelayed(new AutoRevokePopupRunnable(this), 500);
                        }
                    }
                    break;
                case "/apps/best-signal-finder/deep-link/mapsettings":
                    activity.analyticsTracker.logEvent("event_map_settings_deeplink", null);
                    // FragmentRefreshTask runs 500 ms later on the activity's handler.
                    activity.handler.postDelayed(new FragmentRefreshTask(this), 500);
                    break;
                case "/apps/best-signal-finder/deep-link/history-week":
                    activity.analyticsTracker.logEvent("event_history_week_deeplink", null);
                    // The three history links switch to page 1 and post HistoryTimeEvent with 1
                    // for week, 2 for month and 3 for all; it goes through the default EventBus,
                    // so only subscribers registered at that moment receive it.
                    activity.viewPager.setCurrentItem(1);
                    EventBus.getDefault().post(new HistoryTimeEvent(1));
                    break;
                case "/apps/best-signal-finder/deep-link/history-month":
                    activity.analyticsTracker.logEvent("event_history_month_deeplink", null);
                    activity.viewPager.setCurrentItem(1);
                    EventBus.getDefault().post(new HistoryTimeEvent(2));
                    break;
                case "/apps/best-signal-finder/deep-link/history-all":
                    activity.analyticsTracker.logEvent("event_history_all_deeplink", null);
                    activity.viewPager.setCurrentItem(1);
                    EventBus.getDefault().post(new HistoryTimeEvent(3));
                    break;
            }
        }
    }
}
