/*
 * Runs a step-by-step permission walkthrough over one set of shared views. Each advanceStep call
 * moves permissionStep forward and fills the views for the next step that was requested and is not
 * yet granted, in the order phone state (1), location (2), background location (3), storage (4),
 * then finishes the host activity. The listener classes in this package read and change the
 * fragment's public fields and call back into advanceStep and requestPermission. requestPermission
 * either asks the system for a permission or, once preference counters show repeated refusals,
 * opens the app's settings screen. onCreateView must run before any step logic, because it sets
 * context, binds the views and shows the first step.
 */
package permission.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import analytics.AnalyticsTracker;
import callbacks.PermissionCallback;
import com.pelmelix.signaltracker.R;
import com.squareup.picasso.Picasso;
import compat.PermissionChecker;

import java.util.ArrayList;
import java.util.List;


/**
 * Fields are public so that the listener classes in this package can read and change step state
 * and views directly.
 */
public class PermissionFragment extends Fragment {

    /**
     * Step numbers shared with the listeners; step 3 (background location) and step 4 (storage)
     * have no constant and are compared as literals.
     */
    public static int STEP_PHONE_STATE = 1;
    public static int STEP_LOCATION = 2;

    // step through where the user is at
    public int permissionStep = 0;

    // Booleans that decide which permission steps are shown
    public boolean readPhoneStateRequested = false;
    /**
     * Like readPhoneStateRequested, these flags are filled from the fragment arguments in
     * onCreateView; advanceStep passes over any step whose flag is false.
     */
    public boolean storageRequested = false;
    public boolean locationRequested = false;
    /**
     * Cleared by SkipClickListener when the location step is skipped, so step 3 is then passed
     * over.
     */
    public boolean backgroundLocationRequested = false;

    /**
     * Used by ScrollOnLayoutListener to post the delayed card scroll.
     */
    public Handler handler = new Handler();

    // UI layout elements
    public TextView titleView;
    public TextView descriptionView;
    public TextView description2View;
    public TextView description3View;
    public TextView description4View;
    public TextView feedbackView;
    public TextView skipView;
    public LinearLayout centerView;
    /**
     * ScrollOnLayoutListener sizes cardView and cardView2 to one centerView width each, so
     * scrolling this view by that width moves from the first card to the second.
     */
    public HorizontalScrollView scrollView;
    public CardView cardView;
    public View cardView2;
    public ImageView imageHolderView;
    public Button enableButton;
    public ImageView permissionImageView;
    public ImageView permissionActionImageView;
    public TextView actionView;
    // tracks how often the dialogs appear
    public AnalyticsTracker permissionTracker;
    // tracks how many times the user has been asked for permissions
    public int requestCount = 0;
    // tracks how many permissions were not granted
    public int missingCount = 0;
    /**
     * Holds the per-permission first-time flags and denial counts; set in onCreateView and again
     * in requestPermission.
     */
    public SharedPreferences prefs;
    // callback to inform activity
    public PermissionCallback callback;

    /**
     * The host activity, assigned in onCreateView; requestPermission and advanceStep both use it,
     * so neither may run before the view is created.
     */
    public Context context;

    public View rootView;

    /**
     * Makes a permission request. Opens the app settings instead when the permission was
     * already asked for and denied more than once.
     *
     * @param activity           the activity that returns the result back to
     * @param permissionsToCheck the permission that is being requested
     * @param requestCode        the handle for the permission so that we can keep track of it
     * @return false if the app settings were opened instead of a request, true otherwise.
     */
    public boolean requestPermission(Activity activity, List<String> permissionsToCheck, int requestCode) {
        // Only the first permission in the list is checked; if it is already granted, nothing is
        // requested and the method falls through to return true.
        int grantResult = PermissionChecker.check(context, permissionsToCheck.get(0));
        List<String> permissionsNeeded = new ArrayList<>();
        boolean responseFound;
        if (grantResult != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.addAll(permissionsToCheck);
        if (permissionsNeeded.size() > 0) {
            // Before API 23 there is no rationale state, so that case is treated like the
            // no-rationale branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The rationale flag is false both before the first request and after a permanent
                // refusal, so responseFound covers both cases; when it is true (refused once), the
                // request goes straight out in the else branch below.
                responseFound = !activity.shouldShowRequestPermissionRationale(permissionsToCheck.get(0));
            } else {
                responseFound = true;
            }
            if (responseFound) {

                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = prefs.edit();

                // Only the pair matching requestCode is read; the other pairs keep their defaults
                // (not first time, zero denials), which pass the <= 1 test, so only the current
                // permission decides the outcome below.
                boolean readPhoneStateFirstTime = false;
                int phoneDenyCount = 0;
                boolean readExternalStorageFirstTime = false;
                int externalStorageDenyCount = 0;
                boolean accessLocationFirstTime = false;
                int locationDenyCount = 0;
                boolean accessBackgroundLocationFirstTime = false;
                int backgroundDenyCount = 0;
                // These request codes match the ones EnableClickListener passes: 12341 phone
                // state, 45721 storage, 87634 location, 97531 background location.
                if (requestCode == 12341) {
                    readPhoneStateFirstTime = prefs.getBoolean("PHONE_STATE_FIRST", true);
                    phoneDenyCount = prefs.getInt("PHONE_STATE_REQUEST_DENIAL_COUNT", 0);

                    // Each first-time flag is cleared as soon as it is read, so the next call for
                    // the same permission reads false.
                    edit.putBoolean("PHONE_STATE_FIRST", false);
                } else if (requestCode == 45721) {

                    readExternalStorageFirstTime = prefs.getBoolean("READ_EXTERNAL_STORAGE_FIRST", true);
                    externalStorageDenyCount = prefs.getInt("EXTERNAL_STORAGE_REQUEST_DENIAL_COUNT", 0);

                    edit.putBoolean("READ_EXTERNAL_STORAGE_FIRST", false);


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        edit.putBoolean("READ_EXTERNAL_STORAGE_FIRST", false);
                    }
                } else if (requestCode == 87634) {

                    accessLocationFirstTime = prefs.getBoolean("ACCESS_LOCATION_FIRST", true);
                    locationDenyCount = prefs.getInt("LOCATION_REQUEST_DENIAL_COUNT", 0);

                    edit.putBoolean("ACCESS_LOCATION_FIRST", false);

                    // On API 29 and above, the location request also clears the
                    // background-location first-time flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        edit.putBoolean("ACCESS_BACKGROUND_LOCATION_FIRST", false);
                    }
                } else if (requestCode == 97531){
                    accessBackgroundLocationFirstTime = prefs.getBoolean("ACCESS_BACKGROUND_LOCATION_FIRST", true);
                    backgroundDenyCount = prefs.getInt("BACKGROUND_LOCATION_COUNT", 0);

                    edit.putBoolean("ACCESS_BACKGROUND_LOCATION_FIRST", false);

                    // Only the local copy changes: for example, a stored count of 1 becomes 2
                    // here, which fails the <= 1 test below.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
                        // on Android 10 this request counts as one more denial
                        backgroundDenyCount += 1;
                    }
                }

                // apply stores the cleared flags in the background; the values already read stay
                // in the local variables.
                edit.apply();

                // The system dialog is shown on the first ask for the permission, or when its
                // denial count is at most 1; for example, first flag false and count 2 leads to
                // the settings branch.
                if (readPhoneStateFirstTime || readExternalStorageFirstTime || accessLocationFirstTime || accessBackgroundLocationFirstTime ||
                        (phoneDenyCount <= 1 && externalStorageDenyCount <= 1 && locationDenyCount <= 1 && backgroundDenyCount <= 1)) {
                    // The request is made on the activity, so results go to the activity's
                    // onRequestPermissionsResult; returning true tells EnableClickListener not to
                    // advance.
                    activity.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestCode);
                    return true;
                } else {
                    try {
                        // The package name builds the app-details URI "package:<name>"; if the
                        // lookup fails, the general applications settings screen opens instead.
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + packageInfo.packageName);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    } catch (PackageManager.NameNotFoundException exception) {
                        Intent intentFallBack = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        activity.startActivity(intentFallBack);
                    }
                    // false tells the caller no dialog was shown, so EnableClickListener reports
                    // the permission to the callback.
                    return false;
                }
            } else {
                // Rationale case: the user refused once, so the dialog can still appear, and the
                // counters are neither read nor changed.
                activity.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestCode);
                return true;
            }
        }
        return true;
    }



    /**
     * Moves to the next permission step and displays its window, skipping steps that are
     * not needed. Finishes the activity after the last step.
     */
    public final void advanceStep() {
        // Every call increments first, then shows the step, recurses or finishes; starting from 0,
        // recursion depth is therefore at most five.
        permissionStep++;
        // No steps remain after 4, so the host activity is closed.
        if (permissionStep > 4) {
            getActivity().finish();
        } else if (permissionStep == STEP_PHONE_STATE && readPhoneStateRequested) {
            // A requested permission that is already granted is passed over by recursing into the
            // next step.
            if (!(PermissionChecker.check(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                // requestCount counts steps actually shown, not system dialogs.
                requestCount++;
                permissionTracker.logEvent("permission_read_phone_state_request", null);

                permissionImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.mu_ic_cell_signal, context.getTheme()));
                enableButton.setText(getString(R.string.mu_set_access));

                // Each step sets the visibility of the description views itself, because the views
                // keep whatever the previous step left.
                description4View.setVisibility(View.GONE);
                description2View.setVisibility(View.VISIBLE);
                description3View.setVisibility(View.VISIBLE);

                Picasso.get().load(2131231222).into(imageHolderView, null);

                titleView.setText(getString(R.string.mu_read_phone_state_title));
                descriptionView.setText(R.string.mu_read_phone_state_description);
                description2View.setText(R.string.mu_read_phone_state_description2);
                description3View.setText(R.string.mu_read_phone_state_description3);
                feedbackView.setText(getString(R.string.mu_learn_more));
                skipView.setVisibility(View.GONE);
            } else
                advanceStep();
        } else if (permissionStep == 4 && storageRequested) {
            // step 4: external storage
            if (!(PermissionChecker.check(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                requestCount++;
                permissionTracker.logEvent("permission_storage_request", null);

                // API 24 and below hide the icon; newer versions show the storage icon.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
                    permissionImageView.setVisibility(View.GONE);
                else
                    permissionImageView.setImageResource(R.drawable.mu_icon_external_storage);

                // The action image shows the dialog look for the platform version: one image from
                // API 29 up, another below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissionActionImageView.setImageResource(R.drawable.mu_icon_dialog_external_storage_android10);
                } else {
                    permissionActionImageView.setImageResource(R.drawable.mu_icon_dialog_external_storage_android9);
                }
                // From API 30, the second card is hidden for the storage step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    cardView2.setVisibility(View.GONE);
                }
                actionView.setText(getString(R.string.mu_external_storage_action));
                enableButton.setText(getString(R.string.mu_allow));
                titleView.setText(getString(R.string.mu_external_storage_title));
                // The flag form of Html.fromHtml needs API 24; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    descriptionView.setText(Html.fromHtml(getString(R.string.mu_external_storage_description), Html.FROM_HTML_MODE_COMPACT));
                else
                    descriptionView.setText(Html.fromHtml(getString(R.string.mu_external_storage_description)));
                feedbackView.setText(getString(R.string.mu_learn_more));
                skipView.setVisibility(View.GONE);
            } else
                advanceStep();
        } else if (permissionStep == STEP_LOCATION && locationRequested) {
            // Same pattern as step 1: show the location texts if fine location is missing,
            // otherwise recurse.
            if (!(PermissionChecker.check(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                requestCount++;
                permissionTracker.logEvent("permission_location_request", null);

                permissionImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.mu_pin, context.getTheme()));
                enableButton.setText(getString(R.string.mu_set_access));

                description4View.setVisibility(View.GONE);
                description2View.setVisibility(View.VISIBLE);
                // The location step uses only the first two descriptions, so the third is hidden.
                description3View.setVisibility(View.GONE);

                titleView.setText(getString(R.string.mu_location_title));
                Picasso.get().load(2131231143).into(imageHolderView, null);
                descriptionView.setText(R.string.mu_location_description);
                description2View.setText(R.string.mu_location_description2);
                feedbackView.setText(getString(R.string.mu_learn_more));
                skipView.setVisibility(View.GONE);
            } else {
                advanceStep();
            }
        } else if (permissionStep == 3 && backgroundLocationRequested){
            // step 3: background location
            if (!(PermissionChecker.check(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    PermissionChecker.check(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Reached only when background location is missing and fine location is granted,
                // so a user without fine location never sees this step.
                requestCount++;
                permissionTracker.logEvent("permission_background_location_request", null);

                permissionImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.mu_ic_checkmark, context.getTheme()));
                enableButton.setText(getString(R.string.mu_set_access));

                titleView.setText(getString(R.string.mu_background_location_title));
                descriptionView.setText(R.string.mu_background_location_description);
                description2View.setText(R.string.mu_background_location_description2);
                description3View.setText(R.string.mu_background_location_description3);
                Picasso.get().load(2131230822).into(imageHolderView, null);

                description2View.setVisibility(View.VISIBLE);
                description3View.setVisibility(View.VISIBLE);
                description4View.setVisibility(View.GONE);

                feedbackView.setText(getString(R.string.mu_learn_more));
                skipView.setVisibility(View.GONE);
            } else {
                advanceStep();
            }
        } else {
            // Covers step 0 and any step whose requested flag is false, moving straight to the
            // next one.
            advanceStep();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getContext() is available once super.onAttach has run, so the tracker is fetched after
        // it.
        permissionTracker = AnalyticsTracker.getInstance(getContext());
        // If the activity does not implement PermissionCallback, the cast fails and callback stays
        // null; every caller checks it for null.
        try {
            callback = (PermissionCallback) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mu_permissions_fragment, container, false);
        // context is the host activity; it must be set before anything reads preferences or checks
        // permissions.
        context = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Bundle arguments = getArguments();
        // PERMISSION_GET_ALL_SDK requests only phone state and location; storage and background
        // location stay false.
        if (arguments.getBoolean("PERMISSION_GET_ALL_SDK", false)) {
            readPhoneStateRequested = true;
            locationRequested = true;
        } else {
            readPhoneStateRequested = arguments.getBoolean("PERMISSION_READ_PHONE_STATE");
            storageRequested = arguments.getBoolean("PERMISSION_WRITE_EXTERNAL_STORAGE");
            locationRequested = arguments.getBoolean("PERMISSION_ACCESS_LOCATION");
            backgroundLocationRequested = arguments.getBoolean("PERMISSION_ACCESS_LOCATION_BACKGROUND");
        }
        // missingCount counts requested permissions not yet granted.
        if (readPhoneStateRequested)
            if (!(PermissionChecker.check(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED))
                missingCount++;
        if (storageRequested)
            if (!(PermissionChecker.check(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                missingCount++;
        // Background location is counted only when location itself was not requested; for example,
        // with both requested and fine location granted, neither adds to the count.
        if (locationRequested) {
            if (!(PermissionChecker.check(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                missingCount++;
        } else if (backgroundLocationRequested) {
            if (!(PermissionChecker.check(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED))
                missingCount++;
        }

        rootView.findViewById(R.id.container);
        titleView = rootView.findViewById(R.id.title_tv);

        feedbackView = rootView.findViewById(R.id.feedback_tv);


        skipView = rootView.findViewById(R.id.skip_tv);
        cardView = rootView.findViewById(R.id.card_view);
        cardView2 = rootView.findViewById(R.id.card_view2);
        centerView = rootView.findViewById(R.id.center_view);
        scrollView = rootView.findViewById(R.id.scroll_view);
        descriptionView = rootView.findViewById(R.id.description_tv);
        description2View = rootView.findViewById(R.id.description_tv2);
        description3View = rootView.findViewById(R.id.description_tv3);
        description4View = rootView.findViewById(R.id.description_tv4);
        imageHolderView = rootView.findViewById(R.id.iv_permission_image_holder);

        // Card sizing has to wait for centerView's measured width, so it is done in a layout
        // listener; see ScrollOnLayoutListener.
        centerView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollOnLayoutListener(this));

        permissionImageView = rootView.findViewById(R.id.permission_image);
        permissionActionImageView = rootView.findViewById(R.id.permission_action_image);
        actionView = rootView.findViewById(R.id.action_tv);
        enableButton = rootView.findViewById(R.id.enable_button);
        TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.permission_color_default});
        typedArray.getResourceId(0, R.color.default_color);
        typedArray.recycle();

        enableButton.setOnClickListener(new EnableClickListener(this));
        feedbackView.setOnClickListener(new LearnMoreClickListener(this));
        skipView.setOnClickListener(new SkipClickListener(this));

        titleView.setVisibility(View.VISIBLE);
        feedbackView.setVisibility(View.VISIBLE);
        feedbackView.setVisibility(View.VISIBLE);

        // Shows the first requested, not-yet-granted step; it writes to the views, so it must
        // follow the binding above, and if no step is needed it finishes the activity at once.
        advanceStep();
        return rootView;
    }
}
