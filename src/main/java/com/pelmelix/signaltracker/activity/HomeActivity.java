/*
 * Hosts the main screen: a two-page swipeable pager (map, then history) under a toolbar with
 * search, saved-area and feedback buttons, plus a navigation drawer. onCreate builds the views,
 * wires the Places autocomplete to move the map camera, sets up CleverTap push and starts
 * deep-link handling, which DeepLinkSuccessListener carries out through this class's public
 * fields. Every onResume rechecks location and phone permissions, Play services and the location
 * mode, then either prompts for what is missing or closes search after a delay. The map and draw
 * modes reach this activity through EventBus events, received only between onResume and onPause
 * because registration follows those two callbacks.
 */
package com.pelmelix.signaltracker.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelmelix.activity.PermissionRequestActivity;
import com.pelmelix.gdpr.GdprDataControlActivity;
import com.pelmelix.sdk.events.MultipleRegisteredCellInfoEvent;
import com.pelmelix.jallenex.maps.views.SwipeViewPager;
import com.pelmelix.signaltracker.R;
import com.pelmelix.utility.PermissionChecker;
import com.pelmelix.utility.widget.FitTextView;

import location.ShowBackgroundDialogTask;
import location.ViewScaler;

import events.EnterDrawEvent;
import events.ExitDrawEvent;
import events.LocationButtonEvent;
import events.MapClickEvent;
import events.MapReadyEvent;
import events.NetworkToggleEvent;
import events.PermissionRequestEvent;
import events.ResetDrawEvent;

import app.area.HistoryFragment;
import app.area.MapFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import spotlight.SpotlightHelper;
import spotlight.SpotlightTarget;

import app.signals.SignalDatabase;

import tasks.SearchModeRunnable;

import util.HandlerUtil;

import analytics.AnalyticsTracker;

import ui.BaseActivity;
import ui.Google_Play_Error_Dialog_Close_Listener;
import ui.Location_Popup_Accept_Listener;
import ui.Location_Popup_Cancel_Listener;
import ui.PageChangeListener;
import ui.SpotlightCompleteListener;

public class HomeActivity extends BaseActivity {
    /**
     * Pager index of the map page; the spotlight checks compare the current item against it.
     */
    public static final int DEFAULT_INDEX = 0;

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public TabPagerAdapter pagerAdapter;

    public View openSearchButton, closeSearchButton, placesSearchButton, savedAreaButton, feedbackButton;
    public DrawerLayout drawerLayout;
    public ImageView menuButton;

    public RelativeLayout searchBarHolder;

    public FitTextView toolbarTitle;

    public View appBar;

    public AutocompleteSupportFragment autocompleteFragment;
    public TextView searchText;

    /**
     * Created along with the activity on the main thread; the deep-link runnables and the delayed
     * permission prompts are posted on it.
     */
    public Handler handler = new Handler();

    /**
     * Each dialog is created on demand; permissionsDialog is set back to null when either of its
     * buttons closes it, so showPermissionsDialog can build a new one later.
     */
    public Dialog permissionsDialog, locationDialog;

    public AnalyticsTracker analyticsTracker;

    /**
     * A handler on its own thread from HandlerUtil, released again in onDestroy.
     */
    public Handler backgroundHandler;

    /**
     * Set once Play services has reported an error, so that error dialog is shown at most once per
     * activity instance.
     */
    public boolean googleApiErrorShown = false;
    /**
     * Set by the MapReadyEvent subscriber and never cleared in this class.
     */
    public boolean mapReady = false;

    public NavigationView navigationView;

    /**
     * Filled lazily in onCreate and onNewIntent so handleDeepLink always has a client.
     */
    public FirebaseDynamicLinks dynamicLinkClient = null;

    public PermissionChecker permissionChecker;

    public CleverTapAPI clevertapApi;

    /**
     * Set when the permissions dialog was due while the activity was paused; onResume shows the
     * dialog and clears the flag.
     */
    public boolean pendingPermissionsPopup = false;
    public boolean paused;
    public boolean searchOpen = false;
    /**
     * Keeps showMapSpotlight from showing the crowdsource spotlight more than once per activity
     * instance.
     */
    public boolean spotlightShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clevertapApi = CleverTapAPI.getDefaultInstance(getApplicationContext());

        analyticsTracker = AnalyticsTracker.getInstance(getApplicationContext());

        // CleverTap's device network info reporting follows the tracking setting
        boolean trackingEnabled = analyticsTracker.isAnalyticsEnabled();
        analyticsTracker.clevertap.enableDeviceNetworkInfoReporting(trackingEnabled);

        if (dynamicLinkClient == null) {
            dynamicLinkClient = FirebaseDynamicLinks.getInstance();
        }
        // The theme is applied before setContentView so the inflated layout picks it up.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_home);
        permissionChecker = PermissionChecker.getInstance(getApplicationContext());

        backgroundHandler = HandlerUtil.createHandler("HomeActivityThread");

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // With only two pages, this keeps both fragments created while the other page is showing.
        viewPager.setOffscreenPageLimit(2);

        // The adapter has to be set before setupWithViewPager so the tabs take their titles from
        // getPageTitle.
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // set up tab font
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        // Assumes the tab strip is the TabLayout's first child and each tab is a ViewGroup; every
        // TextView found inside a tab gets the light typeface.
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                }
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(Html.fromHtml(getResources().getString(R.string.my_signal_tracker)));

        appBar = findViewById(R.id.home_app_bar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ContextCompat.getColor(drawerLayout.getContext(), R.color.transparent);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle becomes the drawer listener here; menuOpenListener is attached later with
        // addDrawerListener so it runs alongside the toggle.
        drawerLayout.setDrawerListener(toggle);

        // sync the toggle's indicator with the drawer state
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each item opens what its deep link opens; GDPR and the data plan have no link.
                drawerLayout.closeDrawer(GravityCompat.START);
                int id = item.getItemId();
                if (id == R.id.nav_saved_areas) {
                    Intent intent = new Intent(HomeActivity.this, FragmentHolderActivity.class);
                    intent.putExtra("whichFragment", "Custom Area List");
                    startActivity(intent);
                } else if (id == R.id.nav_help) {
                    startActivity(new Intent(HomeActivity.this, IntroActivity.class).putExtra("is_help_activity", true));
                } else if (id == R.id.nav_about) {
                    startActivity(new Intent(HomeActivity.this, AboutActivity.class));
                } else if (id == R.id.nav_feedback) {
                    // Forwards to the toolbar feedback button, so both paths log action_feedback
                    // and build the same email intent.
                    feedbackButton.performClick();
                } else if (id == R.id.nav_gdpr) {
                    startActivity(new Intent(HomeActivity.this, GdprDataControlActivity.class));
                } else if (id == R.id.nav_data_plan) {
                    Intent intent = new Intent(HomeActivity.this, FragmentHolderNoActionBarHolder.class);
                    intent.putExtra("whichFragment", "data plan set");
                    startActivity(intent);
                }
                return true;
            }
        });

        DrawerLayout.DrawerListener menuOpenListener = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                analyticsTracker.logEvent("menu_open", null);
            }
        };
        drawerLayout.addDrawerListener(menuOpenListener);

        View navHeader = navigationView.getHeaderView(0);

        View header = navHeader.findViewById(R.id.header);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
        // The drawer header and its close button are sized to the theme's action bar height so
        // they line up with the toolbar.
        lp.height = getActionBarSize();

        FitTextView menuTitle = navHeader.findViewById(R.id.menu_title);
        menuTitle.setText(Html.fromHtml(getResources().getString(R.string.my_signal_tracker)));

        menuButton = (ImageView) navHeader.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        DrawerArrowDrawable burgerDrawable = new DrawerArrowDrawable(HomeActivity.this);
        int color = getResources().getColor(R.color.white);
        burgerDrawable.setColor(color);

        LinearLayout.LayoutParams menuButtonLayoutParams = (LinearLayout.LayoutParams) menuButton.getLayoutParams();
        menuButtonLayoutParams.height = getActionBarSize();
        menuButtonLayoutParams.width = getActionBarSize();

        menuButton.setImageDrawable(burgerDrawable);

        searchBarHolder = (RelativeLayout) toolbar.findViewById(R.id.search_bar_holder);
        searchBarHolder.setVisibility(View.GONE);

        searchText = (TextView) toolbar.findViewById(R.id.search_tv);

        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the search text is forwarded as a click on the autocomplete fragment's
                // own search button.
                placesSearchButton.performClick();
            }
        });

        autocompleteFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocompletefragment);
        placesSearchButton = (View) autocompleteFragment.getView().findViewById(R.id.places_autocomplete_search_button);

        // Only ID, name and LatLng are requested; place.getLatLng below depends on LAT_LNG being
        // in this list.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG));

        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                MapFragment mapFragment = (MapFragment) pagerAdapter.getItem(0);
                LatLng coords = place.getLatLng();

                // The zoom is picked from the map's current zoom: above 16 gives 17, below 12
                // gives 12, otherwise 15. For example, a current zoom of 13.5 gives 15, 18 gives
                // 17 and 9 gives 12.
                int zoomLevel = 15;
                if (mapFragment.mapUtility.currentZoom > 16) {
                    zoomLevel = 17;
                } else if (mapFragment.mapUtility.currentZoom < 12) {
                    zoomLevel = 12;
                }

                // If the map is not ready the camera stays where it is, but the search text and
                // the analytics event still update.
                if (mapFragment.mapUtility.googleMap != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coords, zoomLevel);
                    mapFragment.mapUtility.googleMap.moveCamera(cameraUpdate);
                }

                searchText.setText(place.getName());
                analyticsTracker.logEvent("action_address_search", null);
            }

            @Override
            public void onError(Status status) {

            }
        });

        closeSearchButton = toolbar.findViewById(R.id.close_search_button);
        closeSearchButton.setOnClickListener(closeSearchClickListener);
        closeSearchButton.setVisibility(View.GONE);

        openSearchButton = toolbar.findViewById(R.id.open_search_button);
        openSearchButton.setOnClickListener(openSearchClickListener);

        savedAreaButton = (View) toolbar.findViewById(R.id.saved_area_button);
        savedAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTracker.logEvent("action_saved_area", null);
                viewPager.setCurrentItem(0);
                MapFragment mapFragment = (MapFragment) pagerAdapter.getItem(0);
                mapFragment.enterDrawMode();
            }
        });

        feedbackButton = toolbar.findViewById(R.id.feedback_button);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTracker.logEvent("action_feedback", null);
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                emailIntent.setData(Uri.parse("mailto:"));

                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_line));

                startActivity(Intent.createChooser(emailIntent, ""));
            }
        });

        final String appName = getResources().getString(R.string.app_name);
        final int accentColor = getResources().getColor(R.color.colorAccent);
        // A local Handler, separate from the field but also bound to the main thread.
        final Handler handler = new Handler();

        final AnalyticsTracker analytics = AnalyticsTracker.getInstance(getApplicationContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // API 29 is Q, where background location is a separate permission. The dialog is queued
        // only when fine location is granted, background location is not, and the
        // SHOW_BACKGROUND_LOCATION preference is unset or true.
        if (Build.VERSION.SDK_INT >= 29) {
            // Show dialog asking for background location if user has accepted at least foreground permission
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && prefs.getBoolean("SHOW_BACKGROUND_LOCATION", true)) {
                handler.postDelayed(new ShowBackgroundDialogTask(this, appName, accentColor, analytics), 1800);
            }
        }

        // Checks the launching intent here; intents delivered later arrive through onNewIntent.
        handleDeepLink(getIntent());

        // Push notifications with CleverTap
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // Without a token nothing is sent to CleverTap; a failed fetch is not retried
                // here.
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult();
                clevertapApi.pushFcmRegistrationId(token, true);
            }
        });

        FirebaseInstallations.getInstance(FirebaseApp.getInstance()).getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {

                if (task.isSuccessful()) {
                    String installationId = task.getResult();
                }
            }
        });

        Context context = getApplicationContext();
        String notificationChannelName = getString(R.string.clevertab_notification_channel_name);
        String notificationChannelDescription = getString(R.string.clevertab_notification_channel_desc);

        // Notification channels are created only on API 26+. The channel id "clevertap_channel_id"
        // is fixed.
        CleverTapAPI.createNotificationChannel(context, "clevertap_channel_id", notificationChannelName,
                notificationChannelDescription, NotificationManager.IMPORTANCE_MAX, true);

        // These three SDK preference flags are written on every create, overwriting any earlier
        // values.
        SharedPreferences.Editor editor = analyticsTracker.preferences.edit();
        editor.putBoolean("SDKAnalyticSharingKey", true);
        editor.apply();

        editor = analyticsTracker.preferences.edit();
        editor.putBoolean("SDKCrashSharingKey", true);
        editor.apply();

        editor = analyticsTracker.preferences.edit();
        editor.putBoolean("SDKExtraDebugLogsKey", false);
        editor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the background handler's thread and closes the shared SignalDatabase instance when
        // the activity is destroyed.
        HandlerUtil.releaseHandler(backgroundHandler);
        SignalDatabase db = SignalDatabase.getInstance(getApplicationContext());
        db.close();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so the delayed permission check posted below sees the activity as active.
        paused = false;

        // A permissions dialog that was deferred while paused is shown now.
        if (pendingPermissionsPopup) {
            showPermissionsDialog();
            pendingPermissionsPopup = false;
        }

        // Fine location is required on every version; READ_PHONE_STATE is required only from API
        // 24 (N), so below N fine location alone passes this check.
        if (permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || permissionChecker.hasPermission(Manifest.permission.READ_PHONE_STATE))) {

            boolean googleServicesActive = true;
            // Play services is checked only until an error has been shown once; after that the
            // check is skipped and services count as active.
            if (!googleApiErrorShown) {
                GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                int err = api.isGooglePlayServicesAvailable
                        (this);
                if (err != ConnectionResult.SUCCESS) {
                    googleApiErrorShown = true;
                    Dialog errorDialog = api.getErrorDialog(this, err, 1, new Google_Play_Error_Dialog_Close_Listener(this));
                    errorDialog.show();
                    googleServicesActive = false;
                }
            }

            if (googleServicesActive) {
                boolean locationServicesEnabled = false;
                try {
                    // If the LOCATION_MODE setting is missing, the exception leaves
                    // locationServicesEnabled false, so the enable-location dialog is shown.
                    locationServicesEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
                } catch (Settings.SettingNotFoundException ex) {
                    ex.printStackTrace();
                }

                if (!locationServicesEnabled) {
                    // The dialog is built only while the field is null, so repeated resumes don't
                    // stack dialogs.
                    if (locationDialog == null) {
                        locationDialog = new Dialog(HomeActivity.this);
                        locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        View dialogView = locationDialog.getLayoutInflater().inflate(R.layout.enable_location_popup, null);
                        locationDialog.setContentView(dialogView);
                        ViewScaler.scaleViewToDesign(HomeActivity.this, dialogView);

                        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message_tv);
                        messageTextView.setText(Html.fromHtml(getResources().getString(R.string.enable_location_msg)));

                        RelativeLayout declineButton = (RelativeLayout) dialogView.findViewById(R.id.cancel_btn);
                        declineButton.setOnClickListener(new Location_Popup_Cancel_Listener(this));

                        RelativeLayout acceptButton = (RelativeLayout) dialogView.findViewById(R.id.accept_btn);
                        acceptButton.setOnClickListener(new Location_Popup_Accept_Listener(this));

                        locationDialog.show();
                        // Made non-cancelable after show, so back presses and outside taps can't
                        // dismiss it; only its two buttons act.
                        locationDialog.setCancelable(false);
                    }
                } else {
                    Handler delayHandler = new Handler();
                    // With permissions, services and location all on, search mode is closed 2
                    // seconds later.
                    delayHandler.postDelayed(new SearchModeRunnable(this, false), 2000);
                }
            }

        } else {
            // When permissions are missing, this runs 3 seconds after resume. The first time ever,
            // it flips the showPermissionsPopup preference to false and opens the permission
            // screen 2 seconds later, 5 seconds after resume. On later resumes it shows the in-app
            // dialog, or defers it through pendingPermissionsPopup if the activity paused
            // meanwhile. Nothing happens if the activity is finishing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                    if (prefs.getBoolean("showPermissionsPopup", true)) {
                        prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("showPermissionsPopup", false);
                        editor.apply();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startPermissionRequest(HomeActivity.this);
                            }
                        }, 2000);
                    } else {
                        if (!isFinishing()) {
                            if (!paused) {
                                showPermissionsDialog();
                            } else {
                                pendingPermissionsPopup = true;
                            }
                        }
                    }
                }
            }, 3000);
        }

        // Registered here and unregistered in onPause, so the subscriber methods run only while
        // the activity is resumed; non-sticky events posted while it is paused never reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (dynamicLinkClient == null) {
            dynamicLinkClient = FirebaseDynamicLinks.getInstance();
        }

        // Activities reused for a new intent get their deep link resolved here, the same way
        // onCreate does.
        handleDeepLink(intent);
    }

    public void handleDeepLink(Intent intent) {
        // getDynamicLink resolves asynchronously. Both listeners are activity-scoped, so they are
        // removed when the activity stops and a result arriving after that is dropped. Failures
        // are ignored.
        dynamicLinkClient.getDynamicLink(intent).addOnSuccessListener(this, new DeepLinkSuccessListener(this))
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
    }

    public final int getActionBarSize() {
        // Resolves the theme's actionBarSize attribute to pixels, falling back to 0 when unset;
        // the TypedArray is recycled after the read.
        TypedArray attributes = getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.actionBarSize
        });
        int actionBarSize = (int) attributes.getDimension(0, 0);
        attributes.recycle();

        return actionBarSize;
    }

    private void setupViewPager(ViewPager viewPager) {
        // The map goes in at index 0 and history at index 1. Both fragments get the app theme in
        // their arguments before addFragment, which edits those arguments for index 1.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        MapFragment mapFragment = new MapFragment();

        Bundle mapFragBundle = new Bundle();
        mapFragBundle.putInt("theme_id", R.style.AppTheme);
        mapFragment.setArguments(mapFragBundle);

        pagerAdapter.addFragment(mapFragment, getResources().getString(R.string.map), 0);

        Fragment historyFragment = new HistoryFragment();

        Bundle historyFragBundle = new Bundle();
        historyFragBundle.putInt("theme_id", R.style.AppTheme);
        historyFragment.setArguments(historyFragBundle);

        pagerAdapter.addFragment(historyFragment, getResources().getString(R.string.history), 1);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener(this));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void mapReady(MapReadyEvent event) {
        mapReady = true;
        // The map spotlight shows once, when the map page first shows with location granted.
        if (viewPager.getCurrentItem() == DEFAULT_INDEX && permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && permissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SpotlightTarget.HOME_MAP.preferenceKey, false)) {
            // The root view of the pager's first child is used as the spotlight container.
            SpotlightHelper.showSpotlight(this, SpotlightTarget.HOME_MAP, viewPager.getChildAt(0).getRootView(), true, new SpotlightCompleteListener(this, 0));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void mapActionExecuted(NetworkToggleEvent event) {
        // Only action 2 triggers the crowdsource spotlight, unforced, so its preference checks
        // apply.
        if (event.action == 2) {
            showMapSpotlight(false);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes the drawer first, then leaves area mode through resetDrawButton, and only
        // otherwise falls through to the default behavior.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (MapFragment.areaModeActive) {
            MapFragment mapFragment = (MapFragment) pagerAdapter.getItem(0);
            mapFragment.resetDrawButton();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startFreeDrawEvent(EnterDrawEvent event) {
        // Slides the app bar up by its own height while fading it out, and locks pager swiping for
        // the duration of drawing.
        animateHideView(appBar, -appBar.getHeight());
        ((SwipeViewPager) viewPager).setSwipeable(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void stopFreeDrawEvent(ResetDrawEvent event) {
        // Visibility is restored first because a finished hide animation leaves the bar GONE; then
        // it animates back and swiping is unlocked.
        appBar.setVisibility(View.VISIBLE);
        appBar.animate().setListener(null).translationY(0).alpha(1);
        ((SwipeViewPager) viewPager).setSwipeable(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void hideAllUIEvent(MapClickEvent event) {
        animateHideView(appBar, -appBar.getHeight());
        ((SwipeViewPager) viewPager).setSwipeable(false);
        // A map click hides the bar the same way and also forces the map page.
        viewPager.setCurrentItem(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showAllUIEvent(ExitDrawEvent event) {
        appBar.setVisibility(View.VISIBLE);
        appBar.animate().setListener(null).translationY(0).alpha(1);
        ((SwipeViewPager) viewPager).setSwipeable(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void clearLocationSearchChanged(LocationButtonEvent event) {
        // Clears the place name that onPlaceSelected wrote into the search text.
        searchText.setText("");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void permissionAskEvent(PermissionRequestEvent event) {
        Bundle bundle = new Bundle();
        // Each permission name becomes a boolean extra set to true, so PermissionRequestActivity
        // gets one key per distinct name.
        for (String permission : event.permissions) {
            bundle.putBoolean(permission, true);
        }
        Intent intent = new Intent(this, PermissionRequestActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMultipleRegisteredCellInfoEvent(MultipleRegisteredCellInfoEvent event) {
        if (analyticsTracker.isAnalyticsEnabled()) {
            // Pushed to CleverTap only while analytics is enabled.
            analyticsTracker.clevertap.pushEvent("multiple_registered_cellinfo", event.map);
        }
    }

    /**
     * The listener is removed once the animation ends, and the show animations clear it before
     * they start, so a show, even one during this animation, does not hide the view at its end.
     */
    public final void animateHideView(final View view, int destY) {
        // Animates from wherever the view currently is, so it also ends at destY and alpha 0 when
        // started on a half-shown view.
        view.animate().translationY(destY)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.GONE);
                        view.animate().setListener(null);
                    }
                });
    }

    public void showPermissionsDialog() {
        // Returns early while a dialog is open, so repeated triggers show at most one.
        if (permissionsDialog != null) {
            return;
        }

        analyticsTracker.logEvent("permissions_required", null);

        permissionsDialog = new Dialog(HomeActivity.this);
        permissionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View dialogView = permissionsDialog.getLayoutInflater().inflate(R.layout.enable_permissions_popup, null);
        permissionsDialog.setContentView(dialogView);

        ViewScaler.scaleViewToDesign(HomeActivity.this, dialogView);

        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message_tv);

        // Counts missing groups: phone state (API 24+ only), and location, which also counts as
        // missing on API 29+ when background location isn't granted.
        int permissionsNeeded = 0;
        if (!permissionChecker.hasPermission(Manifest.permission.READ_PHONE_STATE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            permissionsNeeded++;
        }

        if (!permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            permissionsNeeded++;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // For example, on API 30 with only fine location denied, the count is 1 and fine is
        // missing, so the single text is used. With phone state missing and background missing,
        // the count is 2 and the multiple text reads "2". With only background missing, the count
        // is 1 but fine is granted, so the multiple text reads "1". Below API 23 no text is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionsNeeded == 1 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                messageTextView.setText(Html.fromHtml(getResources().getString(R.string.permissions_msg_single)));
            } else {
                messageTextView.setText(Html.fromHtml(String.format(getResources().getString(R.string.permissions_msg_multiple), Integer.toString(permissionsNeeded))));
            }
        }

        RelativeLayout cancelButton = (RelativeLayout) dialogView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTracker.logEvent("permissions_required_cancel", null);
                permissionsDialog.dismiss();
                // Clearing the field lets a later call build a fresh dialog.
                permissionsDialog = null;
            }
        });

        RelativeLayout acceptButton = (RelativeLayout) dialogView.findViewById(R.id.accept_btn);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTracker.logEvent("permissions_required_accept", null);
                // Opens the permission screen first, then dismisses the dialog.
                startPermissionRequest(HomeActivity.this);

                permissionsDialog.dismiss();
                permissionsDialog = null;
            }
        });

        permissionsDialog.show();
        permissionsDialog.setCancelable(false);

        // Every time the dialog is shown, any pending unique work named
        // "sendAndroid29UpdateNotification" is cancelled.
        WorkManager.getInstance(this).cancelUniqueWork("sendAndroid29UpdateNotification");
    }

    public void setViewTreeEnabled(View view, boolean enabled) {
        // Depth-first: sets this view, then recurses into each child of a ViewGroup, so the whole
        // subtree ends in the same enabled state.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setViewTreeEnabled(vg.getChildAt(i), enabled);
            }
        }
    }

    public final void setSearchMode(boolean enabled) {
        // Switches between two mutually exclusive toolbar layouts. One shows the search bar and
        // close button; the other shows the open, saved-area and feedback buttons and the title.
        // searchOpen records which one is showing.
        if (enabled) {
            searchOpen = true;
            searchBarHolder.setVisibility(View.VISIBLE);
            closeSearchButton.setVisibility(View.VISIBLE);
            openSearchButton.setVisibility(View.GONE);

            savedAreaButton.setVisibility(View.GONE);
            feedbackButton.setVisibility(View.GONE);
            toolbarTitle.setVisibility(View.GONE);
        } else {
            searchOpen = false;
            searchBarHolder.setVisibility(View.GONE);
            closeSearchButton.setVisibility(View.GONE);
            openSearchButton.setVisibility(View.VISIBLE);

            savedAreaButton.setVisibility(View.VISIBLE);
            feedbackButton.setVisibility(View.VISIBLE);
            toolbarTitle.setVisibility(View.VISIBLE);
        }
    }

    /*
        Locks or unlocks swiping, the drawer and every view inside it.
     */
    public final void setNavigationLocked(boolean navLocked) {
        // The casts below require the pager from the layout to be a SwipeViewPager.
        if (navLocked) {
            ((SwipeViewPager) viewPager).setSwipeable(false);
            setViewTreeEnabled(findViewById(R.id.drawer_layout), false);
            ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            ((SwipeViewPager) viewPager).setSwipeable(true);
            setViewTreeEnabled(findViewById(R.id.drawer_layout), true);
            ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public View.OnClickListener openSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setSearchMode(true);
        }
    };

    public View.OnClickListener closeSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setSearchMode(false);
        }
    };

    public static void setSearchModeDelayed(HomeActivity homeActivity, boolean open) {
        Handler handler = new Handler();
        // Opening is posted with no delay, so it still runs on a later loop turn; closing waits
        // 2000 ms.
        handler.postDelayed(new SearchModeRunnable(homeActivity, open), open ? 0 : 2000);
    }

    public static void startPermissionRequest(HomeActivity homeActivity) {
        Bundle bundle = new Bundle();
        // The flags depend on the API level: phone state from 23 (M), location always, background
        // location from 29 (Q). For example, the bundle holds two flags on API 28 and three on API
        // 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bundle.putBoolean("PERMISSION_READ_PHONE_STATE", true);
        }
        bundle.putBoolean("PERMISSION_ACCESS_LOCATION", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bundle.putBoolean("PERMISSION_ACCESS_LOCATION_BACKGROUND", true);
        }

        Intent intent = new Intent(homeActivity, PermissionRequestActivity.class);
        intent.putExtras(bundle);
        homeActivity.startActivity(intent);
        homeActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    public final void showMapSpotlight(boolean force) {
        // modeIndex is 1 only when the map fragment has crowdsourcing on. The spotlight also needs
        // the map page showing, no earlier spotlight in this instance, and fine, coarse and, from
        // API 29, background location.
        int modeIndex = ((MapFragment) pagerAdapter.getItem(0)).crowdSourceEnabled ? 1 : 0;
        boolean foundPermission = permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && permissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || permissionChecker.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        if (modeIndex == 1 && viewPager.getCurrentItem() == DEFAULT_INDEX && !spotlightShown && foundPermission) {
            // unless forced, only after the map spotlight and before the crowdsource spotlight was seen
            if (!force) {
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HOME_MAP_SPOTLIGHT", false)) {
                    return;
                }
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HOME_MAP_CROWDSOURCE_SPOTLIGHT", false)) {
                    return;
                }
            }
            spotlightShown = true;
            View view = viewPager.getChildAt(0).getRootView();

            // The open-search click listener is detached and search is closed before the spotlight
            // appears.
            openSearchButton.setOnClickListener(null);
            setSearchMode(false);

            SpotlightHelper.showSpotlight(this, SpotlightTarget.HOME_MAP_BTN_CARRIERS, view, true, new SpotlightCompleteListener(this, 0));
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists filled in add order; getItem returns the
     * stored instance, and position must be below getCount.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * index only selects the "which_page" argument; the fragment is always appended at the
         * end. For index 1 or 2 the fragment must already have arguments, or putInt throws on
         * null. Index 0 leaves the arguments untouched.
         */
        public void addFragment(Fragment fragment, String title, int index) {
            if (index == 1) {
                Bundle bundle = fragment.getArguments();
                bundle.putInt("which_page", 1);
                fragment.setArguments(bundle);
            } else if (index == 2) {
                Bundle bundle = fragment.getArguments();
                bundle.putInt("which_page", 2);
                fragment.setArguments(bundle);
            }
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
