/*
 * Hosts a signal map screen: it lays controls over a map view, switches between a personal signal
 * layer and a crowd-sourced tile layer, and lets the user draw a polygon area, name it and save it
 * on a background handler. Setup happens in three stages. onCreate sets up the theme, permissions,
 * singletons and EventBus registration. onViewCreated builds the bottom sheet, the network type
 * selector and the buttons. A runnable posted 100 ms later does the rest. Shared fields such as
 * defaultState, crowdSourceEnabled and mySignalsEnabled decide which controls are slid out and
 * which click branch runs. EventBus handlers on the main thread feed carrier, permission, zoom and
 * sheet changes back into those fields, and onDestroy undoes each registration made in onCreate.
 */
package app.area;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.libraries.places.api.Places;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.jallenex.maps.utils.ClusterRenderRunnable;
import com.pelmelix.jallenex.maps.utils.MapViewUtility;
import com.pelmelix.jallenex.maps.utils.SignalInfoCollector;
import com.pelmelix.jallenex.maps.views.CurrentSignalView;
import com.pelmelix.jallenex.maps.views.NetworkTypeSelector;
import com.pelmelix.jallenex.maps.views.SignalBottomExpandView;
import com.pelmelix.jallenex.maps.views.SignalBottomSheetCallback;
import com.pelmelix.signaltracker.R;
import com.pelmelix.utility.PermissionChecker;

import analytics.AnalyticsTracker;
import app.signalmap.SignalSiteMap;
import events.BottomSheetStateEvent;
import events.CarrierSelectedEvent;
import events.CarrierUnavailableEvent;
import events.CrowdSourceStateEvent;
import events.CrowdSourceZoomEvent;
import events.EnterDrawEvent;
import events.ExitDrawEvent;
import events.LocationButtonEvent;
import events.MapClickEvent;
import events.NetworkToggleEvent;
import events.PermissionRequestEvent;
import events.ResetDrawEvent;
import listener.PanelListener;
import listeners.CrowdSourceListener;
import location.ViewScaler;
import permission.LocationPermissionEvent;
import jallenex.JalleNexManager;
import jallenex.SignalMonitor;
import theme.ThemeContext;
import ui.LazyView;
import util.HandlerUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the panel, crowd-source, map-click and polygon-click listener interfaces, so the
 * slider, the signal collector and the map all report into this one object.
 */
public class MapFragment extends Fragment implements PanelListener, CrowdSourceListener, GoogleMap.OnMapClickListener, GoogleMap.OnPolygonClickListener {
    /**
     * Static handle to the current fragment's themed context. It is set in onCreate and set to
     * null in onDestroy, so it is null between instances.
     */
    public static ThemeContext activeThemeContext;

    /**
     * Tutorial position. runTutorial acts only on 0, 1 and 2 and raises it by one per step, so the
     * starting -1 matches no step.
     */
    public int tutorialStep = -1;

    public ThemeContext context;

    /**
     * Static, so every instance shares it. The tutorial draw button flips it and resetMapView
     * clears it.
     */
    public static boolean drawModeActive;

    /**
     * Static like drawModeActive. enterDrawMode sets it and resetMapView clears it.
     */
    public static boolean areaModeActive;

    /**
     * Polygon of the current area on the map. resetMapView removes it from the map and sets this
     * field to null.
     */
    public Polygon areaPolygon;

    public View rootView;

    /**
     * Handler for the thread HandlerUtil creates under the name "MapViewThread". Area saving is
     * posted here, and onDestroy releases it.
     */
    public Handler mapHandler;

    public View xButton;
    public View checkButton;
    public View redoButton;

    public ImageView drawButton;

    public FrameLayout frameHolder;

    /**
     * Points of the area being drawn. Tutorial step 2 passes this list to showNameAreaDialog.
     */
    public ArrayList<LatLng> selectedLatLngs = new ArrayList<>();

    public List<Point> points = new ArrayList<>();

    public ToggleButton signalButton;
    public ToggleButton mySignalsButton;
    public ToggleButton crowdSourceButton;
    public RelativeLayout carrierButton;
    public TextView carrierText;

    public RelativeLayout dataTypeHolder;
    public RelativeLayout headerHolder;
    public RelativeLayout carrierHolder;
    public View progressBarIntro;
    public View crowdSourceIndicator;
    public SignalBottomExpandView bottomSheetView;

    public NetworkTypeSelector dataTypeSlider;

    /**
     * These starting values match the toggle states set in onViewCreated: my-signals on, crowd
     * source off.
     */
    public boolean mySignalsEnabled = true;
    public boolean crowdSourceEnabled = false;
    
    public SignalMonitor signalMonitor;
    public JalleNexManager areaManager;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Setup and carrier-list retries are posted here, and onDestroy drops any still pending.
     */
    public Handler uiHandler = new Handler();

    public MapViewUtility mapUtility;

    public RelativeLayout freeDrawHolder;
    public LinearLayout dialogHolder;

    /**
     * The popup dialog for naming the area
     */
    public Dialog nameAreaDialog;

    public ImageButton zoomLockButton;
    public ImageButton myLocationButton;
    public TextView sizeText;
    public TextView locationCountText;
    public TextView bestSignalRangeText;
    public TextView radiusText;

    public ImageView carrierIcon;

    /**
     * Latest reading from the signal collector. The carrier button uses its MNC/MCC when
     * mapUtility has no carrier abbreviation yet.
     */
    public MobileNetworkSignalInfo lastSignalInfo = null;

    /**
     * The dialog shown after an area has been saved
     */
    public Dialog finishDialog;

    /**
     * Read from the "saved area" argument (default true). runTutorial uses it as the default for
     * the "tutorial" preference.
     */
    public boolean showSavedAreaPrompt = false;

    public RelativeLayout loadingHolder;

    /**
     * A reference to the google map
     */
    public MapView mapView;

    public PermissionChecker permissionHelper;

    /**
     * Holder for the map type controls
     */
    public LinearLayout mapTypeHolder;

    /**
     * Last reported state of the crowd source map
     */
    public int crowdSourceMapState = -1;

    public View crowdSourcedMessageHolder;
    public TextView crowdSourceMessageText;

    public AnalyticsTracker analytics;

    /**
     * Shared listener for controls shown while location permission is missing. Each tap posts a
     * permission request event instead of doing the control's own action.
     */
    public View.OnClickListener permissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EventBus.getDefault().post(new PermissionRequestEvent("PERMISSION_ACCESS_LOCATION"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here. A missing "theme_id", or a value of -1, falls back
        // to the default app theme.
        int theme_id = getArguments().getInt("theme_id", -1);
        if (theme_id == -1) {
            theme_id = R.style.App_Theme_Default;
        }
        context = new ThemeContext(getContext(), theme_id);
        // Published statically so code without a fragment reference can reach the same themed
        // context.
        activeThemeContext = context;

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        permissionHelper = PermissionChecker.getInstance(requireActivity());

        // Places must be initialized with the key before createClient is called on the same
        // context.
        Places.initialize(requireActivity().getApplicationContext(), getContext().getString(R.string.google_maps_key));
        Places.createClient(getContext());

        // check for location permissions
        if (permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || permissionHelper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
            hasLocationPermission = true;

        // check for background location permissions
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || permissionHelper.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            hasBackgroundLocation = true;

        showSavedAreaPrompt = getArguments().getBoolean("saved area", true);

        // The signal monitor's batch is begun in onResume and ended in onPause.
        signalMonitor = SignalMonitor.getInstance(requireActivity());
        mapHandler = HandlerUtil.createHandler("MapViewThread");

        SignalInfoCollector signalInfoCollector = SignalInfoCollector.getInstance(context);
        // The contains check keeps one registration of this fragment on the shared collector even
        // if onCreate runs again. onDestroy removes it.
        if (!signalInfoCollector.signalObservers.contains(this)) {
            signalInfoCollector.signalObservers.add(this);
        }
        areaManager = JalleNexManager.getInstance(requireActivity());
        // Paired with unregister in onDestroy. The @Subscribe methods below only receive events
        // between the two calls.
        EventBus.getDefault().register(this);

        analytics = AnalyticsTracker.getSecondaryInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.sh_map_fragment, container, false);

        ViewScaler.scaleViewToDesign(requireActivity(), view);

        rootView = view;

        return rootView;
    }

    /**
     * Stores if location permission has been granted
     */
    public boolean hasLocationPermission = false;

    /**
     * Stores if background location permission has been granted
     */
    public boolean hasBackgroundLocation = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        progressBarIntro = rootView.findViewById(R.id.progress_bar_intro);

        // Binds the bottom sheet to the coordinator root and the view lifecycle. Its FrameLayout
        // container gets the current-signal view, and the behavior gets peek height 0 and a
        // callback before the sheet starts collapsed.
        bottomSheetView = new SignalBottomExpandView(context);
        // The layout root must be a CoordinatorLayout. The cast fails otherwise, and the top
        // margins set further down rely on the same parent.
        ViewGroup coordinatorLayout = (CoordinatorLayout) rootView;
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        if (bottomSheetView.view == null) {
            bottomSheetView.view = coordinatorLayout;
            bottomSheetView.lifecycleOwner = viewLifecycleOwner;
            View bottomSheet = coordinatorLayout.findViewById(R.id.bottom_sheet);
            viewLifecycleOwner.getLifecycle().addObserver(bottomSheetView.lifecycleObserver);
            bottomSheetView.container = (FrameLayout) coordinatorLayout.findViewById(R.id.signal_point_data_view_holder);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            // R.id.bottom_sheet must be a direct CoordinatorLayout child that carries a
            // BottomSheetBehavior. Otherwise setup stops with IllegalArgumentException.
            if (!(layoutParams instanceof CoordinatorLayout.LayoutParams)) {
                throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
            }
            CoordinatorLayout.Behavior sheetBehavior = ((CoordinatorLayout.LayoutParams) layoutParams).getBehavior();
            if (!(sheetBehavior instanceof BottomSheetBehavior)) {
                throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
            }
            bottomSheetView.behavior = (BottomSheetBehavior) sheetBehavior;
            viewLifecycleOwner.getLifecycle().addObserver(bottomSheetView.lifecycleObserver);
            LazyView lazyView = new LazyView(bottomSheetView.context);
            bottomSheetView.contentHolder = lazyView;
            // Inflates the lazy holder only when it has no content yet.
            if ((View) lazyView.content == null) {
                lazyView.inflate();
            }
            View lazyRoot = (View) lazyView.content;
            CurrentSignalView currentSignalView = bottomSheetView.currentSignalView = new CurrentSignalView(bottomSheetView.context);
            bottomSheetView.container.addView(currentSignalView.getView(viewLifecycleOwner));
            // With peek height 0, a collapsed sheet shows no strip above the bottom edge.
            bottomSheetView.behavior.setPeekHeight(0);
            BottomSheetBehavior behavior = bottomSheetView.behavior;
            SignalBottomSheetCallback sheetCallback = new SignalBottomSheetCallback(bottomSheetView);
            behavior.setBottomSheetCallback(sheetCallback);
            bottomSheetView.collapse();
        }
        bottomSheetView.toggle();

        dataTypeHolder = (RelativeLayout) rootView.findViewById(R.id.data_type_slide_view_holder);
        dataTypeSlider = new NetworkTypeSelector(context);
        // Slider callbacks come to this fragment. onDestroy clears this so the slider stops
        // calling a destroyed fragment.
        dataTypeSlider.callback = this;
        // Binds each slider sub-view only when the selector has no root view yet, then adds that
        // root to the holder in either case.
        if (dataTypeSlider.rootView == null) {
            dataTypeSlider.rootView = View.inflate(context, R.layout.sh_data_type_slide_view_layout, null);
            ViewScaler.scaleViewToDesign(dataTypeSlider.context, dataTypeSlider.rootView);
            RelativeLayout sliderHolder = (RelativeLayout) dataTypeSlider.rootView.findViewById(R.id.slider_holder);
            dataTypeSlider.expandedLayout = (RelativeLayout) dataTypeSlider.rootView.findViewById(R.id.slider);
            dataTypeSlider.clickableLayout = (LinearLayout) dataTypeSlider.rootView.findViewById(R.id.scale_bar);
            dataTypeSlider.sliderLayout = (RelativeLayout) dataTypeSlider.rootView.findViewById(R.id.selected_circle);
            dataTypeSlider.networkTypeIcon = (ImageView) dataTypeSlider.rootView.findViewById(R.id.selected_icon);
            dataTypeSlider.titleText = (TextView) dataTypeSlider.rootView.findViewById(R.id.selected_text);
            dataTypeSlider.contentLayout = (RelativeLayout) dataTypeSlider.rootView.findViewById(R.id.button_ns);
            dataTypeSlider.allNetworksView = dataTypeSlider.rootView.findViewById(R.id.position_all);
            dataTypeSlider.allView = dataTypeSlider.rootView.findViewById(R.id.position_all_tv);
            dataTypeSlider.fiveGView = dataTypeSlider.rootView.findViewById(R.id.position_5g);
            dataTypeSlider.fourGView = dataTypeSlider.rootView.findViewById(R.id.position_4g);
            dataTypeSlider.threeGView = dataTypeSlider.rootView.findViewById(R.id.position_3g);
            dataTypeSlider.twoGView = dataTypeSlider.rootView.findViewById(R.id.position_2g);
            dataTypeSlider.noServiceView = dataTypeSlider.rootView.findViewById(R.id.position_ns);
            dataTypeSlider.sliderLayout.setOnClickListener(new com.pelmelix.jallenex.maps.views.NetworkTypeClickListener(dataTypeSlider));
        }
        dataTypeHolder.addView(dataTypeSlider.rootView);

        mapTypeHolder = (LinearLayout) rootView.findViewById(R.id.map_type_holder);

        crowdSourcedMessageHolder = rootView.findViewById(R.id.crowd_sourced_message_holder);

        // Hidden at start. onCrowdSourceMapZoom shows it only while crowd source is on and the
        // zoom is out of range.
        crowdSourcedMessageHolder.setVisibility(View.GONE);

        crowdSourceMessageText = rootView.findViewById(R.id.crowd_sourced_message_tv);

        zoomLockButton = (ImageButton) rootView.findViewById(R.id.zoom_lock_button);
        zoomLockButton.setOnClickListener(new RefreshMapClickListener(this));

        myLocationButton = (ImageButton) rootView.findViewById(R.id.my_location_button);

        mySignalsButton = (ToggleButton) rootView.findViewById(R.id.mysignals_button);
        // The toggles are checked from the fields so their first drawn state matches
        // mySignalsEnabled and crowdSourceEnabled.
        mySignalsButton.setChecked(mySignalsEnabled);

        crowdSourceButton = (ToggleButton) rootView.findViewById(R.id.crowdsource_button);
        crowdSourceButton.setChecked(crowdSourceEnabled);

        signalButton = (ToggleButton) rootView.findViewById(R.id.signal_button);
        signalButton.setOnClickListener(new NetworkTypeClickListener(this));
        signalButton.setChecked(true);
        signalButton.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));

        freeDrawHolder = (RelativeLayout) rootView.findViewById(R.id.free_draw_holder);

        dialogHolder = rootView.findViewById(R.id.dialog_holder);

        xButton = rootView.findViewById(R.id.x_button);
        xButton.setOnClickListener(new MapActionClickListener(this));

        carrierHolder = (RelativeLayout) rootView.findViewById(R.id.carrier_holder);
        carrierButton = (RelativeLayout) rootView.findViewById(R.id.carrier_btn);
        carrierText = (TextView) rootView.findViewById(R.id.carrier_tv);

        carrierIcon = (ImageView) rootView.findViewById(R.id.carrier_icon);

        // Top margin for the type selector and the carrier holder is the theme's actionBarSize in
        // pixels plus 48 dp. For example, 112 px plus 96 px at density 2.0 gives 208 px.
        TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        int actionBarSize = (int) (styledAttributes.getDimension(0, 0) + margin);

        ((CoordinatorLayout.LayoutParams) dataTypeHolder.getLayoutParams()).topMargin = actionBarSize;
        ((CoordinatorLayout.LayoutParams) carrierHolder.getLayoutParams()).topMargin = actionBarSize;
        // The TypedArray must be recycled once its value has been read.
        styledAttributes.recycle();

        // Sets the carrier icon art for the current crowd-source state before the map is ready.
        updateCarrierIcon();

        drawButton = (ImageView) rootView.findViewById(R.id.draw_button);
        drawButton.setOnClickListener(new DrawToggleClickListener(this));
        redoButton = rootView.findViewById(R.id.redo_button);
        redoButton.setOnClickListener(new ClearPolygonClickListener(this));
        checkButton = rootView.findViewById(R.id.check_button);
        checkButton.setOnClickListener(new ResetDrawClickListener(this));

        // The rest of setup is deferred 100 ms on uiHandler. onDestroy cancels it if the fragment
        // goes first.
        uiHandler.postDelayed(new MapSetupRunnable(this), 100);
    }
    
    public void runTutorial() {
        // The "tutorial" preference decides whether any step runs. If it was never stored it
        // defaults to showSavedAreaPrompt, and step 2 writes false so the tutorial does not
        // return.
        boolean showTutorial = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("tutorial", showSavedAreaPrompt);

        if (showTutorial) {
            switch (tutorialStep) {
                case 0:
                    // Step 0 pulses the saved-area toolbar button. Its first tap clears
                    // dialogHolder, stops the pulse, enters draw mode and runs step 1.
                    final Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);

                    final ImageView savedAreaButton = toolbar.findViewById(R.id.saved_area_button);
                    savedAreaButton.setImageResource(2131230868);
                    savedAreaButton.setAnimation(createPulseAnimation());
                    savedAreaButton.getAnimation().start();
                    savedAreaButton.setEnabled(true);

                    savedAreaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogHolder.removeAllViews();
                            dialogHolder.setVisibility(View.GONE);

                            savedAreaButton.clearAnimation();
                            savedAreaButton.setImageResource(2131230867);

                            // After that first tap the button is rebound, so later taps only enter
                            // draw mode.
                            savedAreaButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    enterDrawMode();
                                }
                            });

                            enterDrawMode();

                            // tutorialStep was already raised at the end of step 0, so this call
                            // runs step 1.
                            runTutorial();
                        }
                    });

                    // Raised before the user taps, so the tap handler's runTutorial call lands on
                    // the next step.
                    tutorialStep++;

                    break;
                case 1:
                    // Step 1 centres the map on the user and shows the first tutorial message in
                    // dialogHolder. Tapping the holder clears it.
                    mapUtility.moveToCurrentLocation();

                    LayoutInflater inflater = requireActivity().getLayoutInflater();
                    View view = inflater.inflate(R.layout.sh_tutorial_popup, null);

                    dialogHolder.setVisibility(View.VISIBLE);

                    ViewScaler.scaleViewToDesign(requireActivity(), view);

                    dialogHolder.addView(view);

                    ((TextView) view.findViewById(R.id.title_tv)).setText(getResources().getString(R.string.sh_tutorial_title_1));

                    ((TextView)view.findViewById(R.id.message_tv)).setText(Html.fromHtml(getResources().
                            getString(R.string.sh_tutorial_message_1)));

                    dialogHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogHolder.removeAllViews();
                            dialogHolder.setVisibility(View.GONE);
                        }
                    });

                    // During the tutorial the draw button only flips drawModeActive and its icon.
                    // This replaces the DrawToggleClickListener set in onViewCreated.
                    drawButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            drawButton.clearAnimation();

                            drawModeActive = !drawModeActive;

                            drawButton.setImageResource(drawModeActive ? 2131230982 :
                                    R.drawable.button_draw);
                        }
                    });

                    drawButton.setImageResource(2131230982);
                    drawButton.setAnimation(createPulseAnimation());
                    drawButton.getAnimation().start();

                    // X stays disabled until the check button's tap in step 2 re-enables it.
                    xButton.setEnabled(false);

                    tutorialStep++;

                    break;
                case 2:
                    // Step 2 pulses the check button. Its tap opens the name dialog for
                    // selectedLatLngs, resets drawing and stores tutorial=false.
                    checkButton.setAnimation(createPulseAnimation());
                    checkButton.getAnimation().start();

                    checkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkButton.clearAnimation();

                            drawButton.setImageResource(2131230981);

                            xButton.setEnabled(true);

                            showNameAreaDialog(selectedLatLngs);

                            EventBus.getDefault().post(new ResetDrawEvent());

                            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit();
                            prefsEditor.putBoolean("tutorial", false);
                            // commit writes synchronously, so the flag is stored before the
                            // handler returns.
                            prefsEditor.commit();
                        }
                    });

                    xButton.setEnabled(false);

                    tutorialStep++;
                    break;
            }
        }
    }

    /**
     * Resets the draw button and leaves drawing mode
     */
    public void resetDrawButton() {

        // Looks up the draw button if onViewCreated has not set it. A null rootView throws
        // NullPointerException, which is caught and leaves the field null.
        if (drawButton == null)
            try {
                drawButton = (ImageView) rootView.findViewById(R.id.draw_button);
            } catch (NullPointerException e) {
            }

        if (drawButton != null)
            drawButton.setImageResource(2131230981);

        // resetMapView dereferences mapUtility, so this must run after the map utility exists.
        resetMapView();

    }

    @Override
    public void onPanelToggle(boolean open, boolean moved) {
        // The zoom lock, slider and bottom sheet update only when the panel actually moved.
        // onPanelVisibilityChanged does the same work without this check.
        if (moved) {
            updateZoomLock(open);
            if (!dataTypeSlider.expanded)
                dataTypeSlider.collapse(dataTypeSlider.sliderLayout);
            updateBottomSheet(open);
        }
    }

    @Override
    public void onSignalInfoUpdated(MobileNetworkSignalInfo signalInfo) {
        // Keeps only the newest reading. The carrier button reads it later.
        lastSignalInfo = signalInfo;
    }

    @Override
    public void onPanelVisibilityChanged(boolean open) {
        updateZoomLock(open);
        if (!dataTypeSlider.expanded)
            dataTypeSlider.collapse(dataTypeSlider.sliderLayout);
        updateBottomSheet(open);
    }

    /**
     * Update the bottom sheet when the drawer is opened or closed
     *
     * @param open True if opening, false otherwise
     */
    public void updateBottomSheet(boolean open) {
        // A closed panel always collapses the sheet. When the panel is open, states 3 and 0 go
        // through collapseBottomSheet, which first restores hidden controls. State 4 collapses and
        // shows again after 200 ms. State 1 makes the sheet non-hideable and expanded. Any other
        // state is left as it is.
        int bottomSheetState = bottomSheetView.getSheetState();
        if (!open) {
            bottomSheetView.collapse();
        } else {
            if (bottomSheetState == 3) {
                collapseBottomSheet();
            } else if (bottomSheetState == 4) {
                bottomSheetView.collapse();
                bottomSheetView.showWithDelay(200);
            } else if (bottomSheetState == 1) {
                bottomSheetView.behavior.setHideable(false);
                bottomSheetView.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else if (bottomSheetState == 0) {
                collapseBottomSheet();
            }
        }
    }

    /**
     * Slide out a view in the horizontal direction
     *
     * @param view  The view to animate (slide out)
     * @param newPosition The position in X
     */
    public final void slideOutHorizontal(final View view, final int newPosition) {
        // Animates to the target X offset and alpha 0, then sets GONE. view.animate() returns the
        // same animator for a view on every call, so the listener is cleared at the end. Otherwise
        // a later slideInView on that view would run it again and hide the view.
        view.animate()
                .translationX(newPosition)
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

    /**
     * Slide out a view in the vertical direction
     *
     * @param view       The view to animate (slide out)
     * @param newPosition The position in Y
     */
    public final void slideOutVertical(final View view, final int newPosition) {
        // Same as slideOutHorizontal but on the Y axis. Callers pass plus the height to slide down
        // and minus the height to slide up.
        view.animate()
                .translationY(newPosition)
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

    /**
     * Slide in the specified view
     *
     * @param view The view to animate (slide in)
     */
    public final void slideInView(View view) {
        // The view is made visible first so the fade back from alpha 0 can be seen. Only
        // translationY and alpha are reset, so a horizontal offset from slideOutHorizontal stays.
        view.setVisibility(View.VISIBLE);
        view.animate()
                .translationY(0)
                .alpha(1);
    }

    /**
     * Toggle the crowd source icon, etc.
     */
    public void toggleCrowdSource() {
        if (!dataTypeSlider.expanded)
            dataTypeSlider.collapse(dataTypeSlider.sliderLayout);
        // No active or connected network counts as offline. Otherwise it tries a TCP connect to
        // probe 0 and, on failure, to probe 1, each limited to 1500 ms, so the check can wait
        // about 3 s in total.
        boolean hasInternetConnection = false;
        ConnectivityManager connManager = (ConnectivityManager) requireActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager.getActiveNetworkInfo() == null || !connManager.getActiveNetworkInfo().isConnected()) {
            hasInternetConnection = false;
        } else {
            // Check that the first host can be reached
            boolean pingSuccessful = false;
            try (Socket socket = new Socket()) {
                SocketAddress address = probeAddress(0);
                socket.connect(address, 1500);
                pingSuccessful = true;
            } catch (IOException ex) {
                // not reachable
            }

            if (!pingSuccessful) {
                // Fall back to a second host
                try (Socket socket = new Socket()) {
                    SocketAddress address = probeAddress(1);
                    socket.connect(address, 1500);
                    pingSuccessful = true;
                } catch (IOException ex) {
                    // not reachable
                }
            }
            hasInternetConnection = pingSuccessful;
        }
        // When offline, crowdSourceEnabled is left unchanged, the button is unchecked and the
        // carrier holder slides left by its own width.
        if (!hasInternetConnection) {
            Toast.makeText(getContext(), getString(R.string.sh_no_connection_msg), Toast.LENGTH_LONG).show();
            crowdSourceButton.setChecked(false);
            slideOutHorizontal(carrierHolder, -carrierHolder.getWidth());
            return;
        }

        // The layer flips only after the connectivity check passes. The tile overlay, location
        // tracking and button state then follow the new value.
        crowdSourceEnabled = !crowdSourceEnabled;
        mapUtility.updateTileOverlay(crowdSourceEnabled);
        mapUtility.setLocationTracking(crowdSourceEnabled, false);
        crowdSourceButton.setChecked(crowdSourceEnabled);

        if (!crowdSourceEnabled) {
            slideOutHorizontal(carrierHolder, -carrierHolder.getWidth());
        } else {
            carrierHolder.setVisibility(View.VISIBLE);
            carrierHolder.animate()
                    .translationX(0)
                    .alpha(1);
        }

        updateCarrierIcon();
        updateNetworkTypeIcon();

        // Turning crowd source on without background location shows the permission popup. It is
        // shown at most once while permissionDialog is set, and the method returns without posting
        // NetworkToggleEvent.
        if (!hasBackgroundLocation && crowdSourceEnabled) {

            // show the background location permission dialog

            if (permissionDialog != null)
                return;

            permissionDialog = new Dialog(context);
            permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = permissionDialog.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.sh_permission_request_popup, null);
            permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            permissionDialog.setContentView(dialogView);

            ViewScaler.scaleViewToDesign(context, dialogView);

            dialogView.findViewById(R.id.cancel_btn).setOnClickListener(new DialogCancelClickListener(this));
            dialogView.findViewById(R.id.update_btn).setOnClickListener(new LocationPermissionClickListener(this));
            permissionDialog.setOnCancelListener(new DialogCancelListener(this));
            permissionDialog.show();

            return;
        }

        // Posted only when the toggle finishes without showing the permission popup.
        EventBus.getDefault().post(new NetworkToggleEvent(2, crowdSourceButton.isChecked()));
    }

    /**
     * Non-null once the background permission popup has been built. toggleCrowdSource uses it to
     * avoid stacking a second popup.
     */
    public Dialog permissionDialog;

    /**
     * The i-th host:port of the connectivity probe: setting "connectivity.probe.hosts", by default
     * "8.8.8.8:53,180.76.112.206:80".
     */
    public static SocketAddress probeAddress(int i) {
        // Reads the comma-separated "connectivity.probe.hosts" system property and takes entry i
        // as host:port. i must index an existing entry and the port must be a decimal number, or
        // an array-index exception or NumberFormatException is thrown here; the IOException
        // catches in toggleCrowdSource do not cover those. InetSocketAddress tries to resolve a
        // host name when it is built.
        String[] hostPort = System.getProperty("connectivity.probe.hosts", "8.8.8.8:53,180.76.112.206:80").split(",")[i].split(":");
        return new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
    }

    /**
     * Rebinds the location, carrier, crowd-source and my-signals controls for the current
     * permission state. onResume and onLocationPermission call it, so each call replaces the
     * previous listeners.
     */
    public void updateButtonStates() {

        // if no permission, show disabled buttons that request it
        if (!hasLocationPermission) {

            // set permission popup
            myLocationButton.setImageResource(R.drawable.button_location_disabled);
            myLocationButton.setOnClickListener(permissionClickListener);

            carrierIcon.setImageResource(R.drawable.button_text_disabled);
            carrierButton.setOnClickListener(permissionClickListener);

            crowdSourceButton.setBackgroundDrawable(
                    ContextCompat.getDrawable(requireActivity(), R.drawable.button_crowd_sourced_disabled));
            crowdSourceButton.setOnClickListener(permissionClickListener);


            mySignalsButton.setBackgroundDrawable(ContextCompat.getDrawable(
                    requireActivity(),
                    R.drawable.button_my_signals_disabled));

            mySignalsButton.setOnClickListener(permissionClickListener);

        } else {

            myLocationButton.setImageResource(R.drawable.button_location_on);
            // With permission, the location button centres the map and posts a location event plus
            // a network toggle carrying the button's selected state.
            myLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapUtility.moveToCurrentLocation();
                    EventBus.getDefault().post(new LocationButtonEvent());
                    EventBus.getDefault().post(new NetworkToggleEvent(4, myLocationButton.isSelected()));
                }
            });


            // Carrier icon art follows crowdSourceEnabled, as in updateCarrierIcon.
            if (!crowdSourceEnabled) {
                carrierIcon.setImageResource(R.drawable.button_text_disabled);
            } else {
                carrierIcon.setImageResource(R.drawable.button_text_on);
            }

            crowdSourceButton.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.toggle_crowd_sourced));

            crowdSourceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analytics.logEvent("button_crowdsourced", null);
                    toggleCrowdSource();
                }
            });

            carrierButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analytics.logEvent("button_carrier_list", null);

                    // Make sure we know the carrier code before loading carriers
                    if (mapUtility.carrierAbbreviation == null) {
                        if (lastSignalInfo != null && lastSignalInfo.networkMnc != null) {
                            mapUtility.setNetworkCodes(lastSignalInfo.networkMnc, lastSignalInfo.networkMcc);
                        }
                    }

                    // While crowd source is on, the picker opens only when carrier names and the
                    // abbreviation are both known. Otherwise CarrierListRunnable is posted to
                    // retry after 1200 ms. With crowd source off, the tap only logs.
                    if (crowdSourceEnabled) {
                        String[] carrierNames = mapUtility.carrierNames;
                        if (carrierNames != null && mapUtility.carrierAbbreviation != null) {
                            showCarrierPicker(carrierNames);
                            EventBus.getDefault().post(new NetworkToggleEvent(5, true));
                        } else if (crowdSourceEnabled) {
                            // Try again after 1.2 seconds
                            uiHandler.postDelayed(new CarrierListRunnable(MapFragment.this), 1200);
                        }
                    }
                }
            });

            mySignalsButton.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.toggle_my_signal));
            mySignalsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!dataTypeSlider.expanded)
                        dataTypeSlider.collapse(dataTypeSlider.sliderLayout);

                    mySignalsEnabled = !mySignalsEnabled;

                    // Cluster data is touched only after carriers have loaded. Before that, only
                    // the flag, the icon and the button change.
                    if (mapUtility.carriersLoaded) {
                        if (mySignalsEnabled) {
                            // If My signals has been turned on, load signal cluster data.
                            mapUtility.loadClusters();
                            mapUtility.clusterManager.visible = true;
                        } else {
                            mapUtility.clusterManager.visible = false;
                            // Hiding posts a render on the map utility's main handler, so markers
                            // are redrawn with visible set to false.
                            mapUtility.mainHandler.post(new ClusterRenderRunnable(mapUtility));
                        }
                    }

                    updateNetworkTypeIcon();
                    // The checked state is set from the field afterwards, so the button matches
                    // the flipped value.
                    mySignalsButton.setChecked(mySignalsEnabled);
                    EventBus.getDefault().post(new NetworkToggleEvent(1, mySignalsButton.isChecked()));
                }
            });
        }

        // Runs on both branches, so the selector's enabled state tracks hasLocationPermission.
        updateNetworkTypeIcon();
    }

    public void updateCarrierIcon() {
        if (!crowdSourceEnabled) {
            carrierIcon.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.button_text_disabled));
        } else {
            carrierIcon.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.button_text_on));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBottomSheetState(BottomSheetStateEvent event) {
        // The signal button is checked only while the sheet reports state 4.
        if (bottomSheetView.getSheetState() == 4)
            signalButton.setChecked(true);
        else
            signalButton.setChecked(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCarrierChanged(CarrierSelectedEvent event) {
        String[] carrierNames = mapUtility.carrierNames;
        if (carrierNames != null) {
            // selectedCarrierIndex must lie inside carrierNames. The label changes only once names
            // exist.
            String carrierName = carrierNames[mapUtility.selectedCarrierIndex];
            carrierText.setText(carrierName);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCarrierListNull(CarrierUnavailableEvent event) {
        // A missing carrier list forces crowd source off in the same way a failed toggle does,
        // with a no-service toast in place of the offline one.
        Toast.makeText(getContext(), getString(R.string.sh_no_service), Toast.LENGTH_LONG).show();
        crowdSourceEnabled = false;
        mapUtility.updateTileOverlay(crowdSourceEnabled);
        mapUtility.setLocationTracking(crowdSourceEnabled, false);
        crowdSourceButton.setChecked(crowdSourceEnabled);
        updateCarrierIcon();

        updateNetworkTypeIcon();

        slideOutHorizontal(carrierHolder, -carrierHolder.getWidth());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCrowdSourceMapStateChanged(CrowdSourceStateEvent event) {
        // Visibility changes only when the state differs from the last one seen. The starting -1
        // differs from 0, so a first state-0 event shows the indicator.
        if (this.crowdSourceMapState != event.state) {
            if (event.state == 0) {
                crowdSourceIndicator.setVisibility(View.VISIBLE);
            } else {
                crowdSourceIndicator.setVisibility(View.GONE);
            }
        }
        this.crowdSourceMapState = event.state;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCrowdSourceMapZoom(CrowdSourceZoomEvent event) {
        // Zoom is truncated to int, so the notice shows only below 12 or from 17 up, and only
        // while crowd source is on. For example, 11.6 becomes 11 and shows the zoom-in text, 16.8
        // becomes 16 and hides the notice, and 17.0 shows the zoom-out text.
        if (crowdSourceEnabled &&
                ((int) event.zoom < 12
                        || (int) event.zoom > 16)) {
            crowdSourcedMessageHolder.setVisibility(View.VISIBLE);
            if (event.zoom <= 12.0f) {
                crowdSourceMessageText.setText(getString(R.string.sh_crowd_source_zoom_in_message));
            } else if (event.zoom >= 16.0f) {
                crowdSourceMessageText.setText(getString(R.string.sh_crowd_source_zoom_out_message));
            }
        } else {
            crowdSourcedMessageHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels pending setup and carrier retries on uiHandler, so none of them run against a
        // destroyed fragment.
        uiHandler.removeCallbacksAndMessages(null);

        dataTypeSlider.callback = null;

        EventBus.getDefault().unregister(this);
        // Undoes the listener registration from onCreate on the shared collector.
        SignalInfoCollector.getInstance(context).signalObservers.remove(this);

        // MapView needs its lifecycle calls forwarded. It is only touched once it has been set.
        if (mapView != null)
            mapView.onDestroy();

        // Releases the background thread handle obtained in onCreate. No save should be posted
        // after this.
        HandlerUtil.releaseHandler(mapHandler);

        activeThemeContext = null;

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationPermission(LocationPermissionEvent event) {
        // Result 0 grants location. On API levels above 28, where background location is a
        // separate permission, it also clears hasBackgroundLocation. Result 1 grants both. Any
        // other result leaves the flags unchanged but still refreshes the buttons.
        if (event.result == 0) {
            hasLocationPermission = true;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                hasBackgroundLocation = false;
            }
        } else if (event.result == 1) {
            hasLocationPermission = true;
            hasBackgroundLocation = true;
        }

        updateButtonStates();

        // mapUtility can still be null if the deferred setup runnable has not run yet.
        if (hasLocationPermission && mapUtility != null ) {
            mapUtility.moveToCurrentLocation();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps are ignored while the free-draw overlay is shown.
        if (freeDrawHolder.getVisibility() == View.VISIBLE) {
            return;
        }
        // Each tap hides the zoom lock, then runs only the first matching branch: collapse the
        // slider, restore hidden controls, collapse an expanded sheet (cancelling cluster render),
        // collapse a state-4 sheet, or in state 3 or 0 hide the four controls and post
        // MapClickEvent. So one tap hides the controls and a later tap brings them back.
        updateZoomLock(false);
        if (!dataTypeSlider.expanded)
            dataTypeSlider.collapse(dataTypeSlider.sliderLayout);
        else if (!defaultState)
            restoreBottomPanel();
        else if (bottomSheetView.isExpanded()) {
            mapUtility.cancelClusterRender();
            bottomSheetView.collapse();
        } else if (bottomSheetView.getSheetState() == 4) {
            bottomSheetView.collapse();
        } else if (bottomSheetView.getSheetState() == 3
                || bottomSheetView.getSheetState() == 0) {
            defaultState = false;

            slideOutVertical(signalButton, signalButton.getHeight());
            slideOutVertical(dataTypeHolder, -dataTypeHolder.getHeight());
            slideOutVertical(carrierHolder, -carrierHolder.getHeight());
            slideOutVertical(mapTypeHolder, mapTypeHolder.getHeight());

            EventBus.getDefault().post(new MapClickEvent());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the signal batch begun in onResume, so the two calls stay paired across pause and
        // resume.
        signalMonitor.endBatch();

        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onPolygonClick(Polygon polygon) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Exceptions from MapView.onResume are printed and ignored, so the button refresh and
        // batching below still happen.
        try {
            if (mapView != null)
                mapView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Re-checks the buttons on each resume, since permission may have changed while paused.
        updateButtonStates();

        signalMonitor.beginBatch();
    }

    /**
     * True while the standard controls are on screen. onMapClick and enterDrawMode set it false
     * after sliding them out, and restoreBottomPanel and resetMapView set it back.
     */
    public boolean defaultState = true;

    /**
     * Updates the network type selector to reflect whether any signal layer is active
     */
    public void updateNetworkTypeIcon() {
        // The selector is enabled only with location permission and at least one layer on. For
        // example, permission granted with my-signals off and crowd source on gives enabled.
        dataTypeSlider.enabled = hasLocationPermission && (mySignalsEnabled || crowdSourceEnabled);
        if (!dataTypeSlider.enabled) {
            dataTypeSlider.titleText.setVisibility(View.INVISIBLE);
            dataTypeSlider.networkTypeIcon.setImageDrawable(dataTypeSlider.context.getResources().
                    getDrawable(R.drawable.button_networktype_disabled));
        } else {
            // Type 5 uses the "all" icon and leaves the title's visibility as it was. Every other
            // type shows the title and the other icon.
            if (dataTypeSlider.selectedType != 5)
                dataTypeSlider.titleText.setVisibility(View.VISIBLE);
            dataTypeSlider.networkTypeIcon.setImageDrawable(dataTypeSlider.context.getResources().
                    getDrawable(dataTypeSlider.selectedType == 5 ?
                            R.drawable.button_networktype_all : 2131230875));
        }
    }

    /**
     * Clear drawing related objects and states of the map
     */
    public final void resetMapView() {
        // Leaves area mode and re-enables the cluster rendering that enterDrawMode turned off.
        // mapUtility must be non-null here.
        areaModeActive = false;

        if (mapUtility.clusterRenderer != null)
            mapUtility.clusterRenderer.enabled = true;

        defaultState = true;
        drawModeActive = false;

        // Hides the drawing controls before the standard controls slide back in.
        slideOutVertical(checkButton, checkButton.getHeight());
        slideOutVertical(freeDrawHolder, -freeDrawHolder.getHeight());
        slideOutVertical(checkButton, checkButton.getHeight());

        // Brings back the four controls that enterDrawMode and onMapClick slide out.
        slideInView(signalButton);
        slideInView(dataTypeHolder);
        slideInView(carrierHolder);
        slideInView(mapTypeHolder);

        redoButton.setVisibility(View.GONE);
        drawButton.setVisibility(View.VISIBLE);

        // Tells subscribers the drawing is reset, as the tutorial's check button also does.
        EventBus.getDefault().post(new ResetDrawEvent());

        checkButton.animate()
                .translationY(0)
                .alpha(1);

        // The polygon is taken off the map and dropped, so the next area starts without it.
        if (areaPolygon != null) {
            areaPolygon.remove();
            areaPolygon = null;
        }
    }

    /**
     * Creates an animation to pulse a button to grab the users attention
     *
     * @return The Animation object with the pulse animation
     */
    public Animation createPulseAnimation() {
        float scale = 1.3f;
        // Scales from 1 to 1.3 around the view centre in 400 ms, then reverses, forever. One
        // grow-and-shrink cycle is 800 ms, and callers stop it with clearAnimation.
        Animation animation = new ScaleAnimation(1, scale, 1, scale, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animation.setDuration(400);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * Stops the finish popup from being shown again
     */
    public void clearFinishPopupFlag() {
        // Stored synchronously. showNameAreaDialog reads "finish_popup" with a default of true, so
        // after this the finish dialog is skipped.
        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit();
        preferenceEditor.putBoolean("finish_popup", false);
        preferenceEditor.commit();
    }

    /**
     * Shows or hides the zoom lock button and applies a pending zoom once the lock is released
     */
    public void updateZoomLock(boolean open) {
        // The lock is visible only while the panel is open.
        zoomLockButton.setVisibility(open ? View.VISIBLE : View.GONE);

        // Opening records currentZoom as the pending zoom, and closing sets it to -1. Only a close
        // that follows a recorded pending zoom refreshes the viewport. For example, open at 14,
        // then close: the earlier value is 14, so updateViewport runs and, if the viewport
        // changed, carriers are fetched for the current zoom truncated to int.
        float beforeZoom = mapUtility.pendingZoom;

        if (open) {
            mapUtility.pendingZoom = mapUtility.currentZoom;
        } else {
            mapUtility.pendingZoom = -1;
        }

        // if we had a "queued" zoom (pending zoom) to update, we do it here
        if (beforeZoom != -1 && !open) {

            mapUtility.updateViewport();

            if (mapUtility.isViewportChanged()) {
                mapUtility.fetchCarriersForRegion((int)mapUtility.currentZoom);
            }
        }
    }

    /**
     * Show the dialog to name the polygon
     *
     * @param latLngs Current list of latitude and longitude points of the polygons
     */
    public void showNameAreaDialog(final ArrayList<LatLng> latLngs) {

        // Only one name dialog is open at a time. Both buttons reset this field to null, so a
        // later call can open another.
        if (nameAreaDialog != null)
            return;

        nameAreaDialog = new Dialog(requireActivity());
        nameAreaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = nameAreaDialog.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.sh_name_area_popup, null);
        nameAreaDialog.setContentView(dialogView);

        ViewScaler.scaleViewToDesign(requireActivity(), dialogView);

        nameAreaDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView nextText = (TextView) dialogView.findViewById(R.id.next_tv);

        final EditText dialogEditText = ((EditText) dialogView.findViewById(R.id.edit_name));
        // The Next label turns grey while the name is empty, matching the accept guard below.
        dialogEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() <= 0) {
                    nextText.setTextColor(getResources().getColor(R.color.toggle_background_disabled));
                } else {
                    nextText.setTextColor(getResources().getColor(R.color.white));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* */}

            public void onTextChanged(CharSequence s, int start, int before, int count) { /* */}
        });
        dialogEditText.requestFocus();

        final InputMethodManager inputManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for the focused name field.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);

        ((RelativeLayout) dialogView.findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputManager.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);

                nameAreaDialog.dismiss();
                nameAreaDialog = null;
            }
        });

        ((RelativeLayout) dialogView.findViewById(R.id.accept_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name is ignored and the dialog stays open.
                if (dialogEditText.getText().length() <= 0)
                    return;
                inputManager.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
                nameAreaDialog.dismiss();
                nameAreaDialog = null;

                // Save the area that has just been drawn
                String areaName = dialogEditText.getText().toString();
                // The loading holder is shown before the save is queued on mapHandler's thread
                // with the points and the name.
                loadingHolder.setVisibility(View.VISIBLE);
                mapHandler.post(new SaveCustomAreaRunnable(MapFragment.this, latLngs, areaName));

                // Show finish_popup dialog.
                boolean showDialog = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("finish_popup", true);

                // The finish dialog shows when "finish_popup" is unset or true and none has been
                // created yet. The field is never reset here, so later saves in this fragment do
                // not show it again.
                if (showDialog) {
                    if (finishDialog == null) {
                        finishDialog = new Dialog(requireActivity());
                        finishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        LayoutInflater inflater = finishDialog.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.sh_finish_custom_area_popup, null);
                        finishDialog.setContentView(dialogView);

                        ViewScaler.scaleViewToDesign(requireActivity(), dialogView);

                        finishDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        ((TextView) dialogView.findViewById(R.id.message_tv)).setText(Html.fromHtml(getResources().getString(R.string.sh_your_location_saved_msg)));

                        final CheckBox dontShowAgainCheckBox = (CheckBox) dialogView.findViewById(R.id.dont_show_again_checkbox);
                        dontShowAgainCheckBox.setChecked(false);

                        ((RelativeLayout) dialogView.findViewById(R.id.cancel_btn)).setOnClickListener(new ConfirmDialogClickListener(MapFragment.this, dontShowAgainCheckBox));

                        ((RelativeLayout) dialogView.findViewById(R.id.accept_btn)).setOnClickListener(new OpenCustomAreaClickListener(MapFragment.this, dontShowAgainCheckBox));

                        finishDialog.show();
                        // Not cancelable, so only its two buttons close it.
                        finishDialog.setCancelable(false);
                    }
                }
            }
        });

        nameAreaDialog.show();

        // Back presses and outside taps cannot close it. Cancel or accept must do so, which keeps
        // the nameAreaDialog guard in step with what is on screen.
        nameAreaDialog.setCancelable(false);
    }

    /**
     * Restore gone and hidden views after other draw operation has completed
     */
    public final void restoreBottomPanel() {
        // Marks the controls as shown, slides the four back in and posts ExitDrawEvent.
        defaultState = true;
        slideInView(signalButton);
        slideInView(dataTypeHolder);
        slideInView(carrierHolder);
        slideInView(mapTypeHolder);

        EventBus.getDefault().post(new ExitDrawEvent());
    }


    /**
     * Show the carrier picker for selecting a specific carrier
     *
     * @param carrierNames The list of carriers available in the area
     */
    public void showCarrierPicker(String[] carrierNames) {

        AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(requireActivity());
        pickerBuilder.setTitle(requireActivity().getString(R.string.sh_pick_carrier_title));

        // The current carrier is pre-checked in the list.
        int selectedIndex = mapUtility.selectedCarrierIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A different choice stores the index, posts CarrierSelectedEvent and reloads the
                // tiles. The event is posted again after that, so a change posts two events and an
                // unchanged choice posts one.
                if (mapUtility.selectedCarrierIndex != which) {
                    mapUtility.selectedCarrierIndex = which;
                    EventBus.getDefault().post(new CarrierSelectedEvent(mapUtility.selectedCarrierIndex));
                    mapUtility.updateTileOverlay(true);
                }
                EventBus.getDefault().post(new CarrierSelectedEvent(mapUtility.selectedCarrierIndex));
                dialog.dismiss();
            }
        };

        pickerBuilder.setSingleChoiceItems(carrierNames, selectedIndex, dialogListener);

        AlertDialog carrierPicker = pickerBuilder.create();

        carrierPicker.show();
    }

    /**
     * Restores the hidden controls if needed, then shows the bottom sheet
     */
    public void collapseBottomSheet() {
        // With the controls hidden, the sheet shows only after the signal button finishes sliding
        // in. The listener is set first because slideInView reuses the same animator, and it
        // removes itself after one run.
        if (!defaultState) {
            signalButton.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    signalButton.animate().setListener(null);
                    bottomSheetView.showWithDelay(0);
                }
            });
            restoreBottomPanel();
        } else {
            bottomSheetView.showWithDelay(0);
        }
    }

    /**
     * Shows the map settings, the "mapsettings" deep link's action
     */
    public void refresh() {
        showPinSettings();
    }

    /**
     * Shows the map pin settings in a popup dialog
     */
    public void showPinSettings() {
        // Needs mapUtility for the current values; without it nothing is shown.
        if (mapUtility == null)
            return;
        AlertDialog.Builder pinSettingsBuilder = new AlertDialog.Builder(requireActivity());

        pinSettingsBuilder.setTitle(getResources().getString(R.string.sh_pin_settings));

        LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sh_pin_settings, null);

        pinSettingsBuilder.setView(view);

        // Ok dismisses the dialog and refreshes the site map, so range and count changes take
        // effect there.
        pinSettingsBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                SignalSiteMap siteMap = mapUtility.signalSiteMap;

                if (siteMap != null)
                    siteMap.refresh();
            }
        });

        // The dialog is shown before its views are bound. The inflated view already exists, so the
        // lookups below still find their children.
        pinSettingsBuilder.create().show();

        radiusText = (TextView) view.findViewById(R.id.seek_radius_tv);
        // The radius label shows the range divided by 10 with integer division; for example, 45
        // shows 4.
        radiusText.setText(getResources().getString(R.string.sh_grouping_radius) + (mapUtility.getClusterRange() / 10));

        SeekBar seekBarRadius = (SeekBar) view.findViewById(R.id.seek_radius);
        // Limits the grouping range to 0..100. Each change is stored in both clusterRange and the
        // clusterer's range, so both hold the same value.
        seekBarRadius.setMax(100);
        seekBarRadius.incrementProgressBy(10);
        seekBarRadius.setProgress(mapUtility.getClusterRange());
        // The listener is attached after setProgress, so the initial value neither writes
        // preferences nor reloads clusters.
        seekBarRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                radiusText.setText(getResources().getString(R.string.sh_grouping_radius) + (i / 10));
                // Each step stores the range, saves it under "cluster_range" and reloads clusters,
                // so dragging reloads on every change.
                mapUtility.clusterRange = i;
                mapUtility.clusterer.range = i;

                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mapUtility.context.getApplicationContext()).edit();
                prefsEditor.putInt("cluster_range", mapUtility.clusterRange);
                prefsEditor.apply();

                mapUtility.loadClusters();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                /* */
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                /* */
            }
        });

        SeekBar seekBarSize = (SeekBar) view.findViewById(R.id.seek_size);
        seekBarSize.setProgress(mapUtility.getClusterMarkerSize());
        sizeText = (TextView) view.findViewById(R.id.seek_size_tv);
        // The size label uses the same integer divide-by-10 display as the radius label.
        sizeText.setText(getResources().getString(R.string.sh_pin_size) + (mapUtility.getClusterMarkerSize() / 10));
        seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                sizeText.setText(getResources().getString(R.string.sh_pin_size) + (i / 10));
                // Stored on the utility always, but passed to the cluster manager only if one
                // exists. It is saved under "cluster_marker_size".
                mapUtility.clusterMarkerSize = i;
                if (mapUtility.clusterManager != null)
                    mapUtility.clusterManager.setMarkerSize(i);

                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mapUtility.context.getApplicationContext()).edit();
                prefsEditor.putInt("cluster_marker_size", mapUtility.clusterMarkerSize);
                prefsEditor.apply();

                mapUtility.loadClusters();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                /* */
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                /* */
            }
        });

        final SeekBar seekBarRange = (SeekBar) view.findViewById(R.id.best_signal_range_seek_bar);
        seekBarRange.setMax(9);
        // Progress 0..9 maps to (i+1)*500 metres-style steps of 500 up to 5000. For example, a
        // stored 2000 gives progress 3, and progress 3 stores 2000 and shows 2.0 via (3+1)/2.
        seekBarRange.setProgress(SignalSiteMap.getRangeFilter(getContext()) / 500 - 1);
        bestSignalRangeText = (TextView) view.findViewById(R.id.best_signal_range_tv);
        bestSignalRangeText.setText(getResources().getString(R.string.sh_best_signal_range, SignalSiteMap.getRangeFilter(getContext()) / 1000f));
        seekBarRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                bestSignalRangeText.setText(getResources().getString(R.string.sh_best_signal_range, (i + 1) / 2f));
                Context activity = requireActivity();
                // The static cache is updated at once, and apply writes the preference
                // asynchronously.
                SignalSiteMap.rangeFilterCache = (i + 1) * 500;
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
                prefsEditor.putInt("range_filter", SignalSiteMap.rangeFilterCache);
                prefsEditor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                /* */
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                /* */
            }
        });
        final SeekBar seekBarCount = (SeekBar) view.findViewById(R.id.best_signal_locations_count_seek_bar);
        seekBarCount.setMax(19);
        // Progress 0..19 shows and stores i+1, so 1 to 20 locations. For example, a stored 5 gives
        // progress 4.
        seekBarCount.setProgress(SignalSiteMap.getLocationCount(getContext()) - 1);
        locationCountText = (TextView) view.findViewById(R.id.best_signal_locations_count_tv);
        locationCountText.setText(getResources().getString(R.string.sh_best_signal_locations_count, SignalSiteMap.getLocationCount(getContext())));
        seekBarCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                locationCountText.setText(getResources().getString(R.string.sh_best_signal_locations_count, i + 1));
                Context activity = requireActivity();
                SignalSiteMap.locationCountCache = i + 1;
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
                prefsEditor.putInt("location_counts", SignalSiteMap.locationCountCache);
                prefsEditor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                /* */
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                /* */
            }
        });
    }

    /**
     * Enter the area polygon drawing mode
     */
    public void enterDrawMode() {

        // Draw mode needs mapUtility for cluster rendering, so it is ignored until that exists.
        if (mapUtility == null)
            return;

        areaModeActive = true;

        if (mapUtility.clusterRenderer != null)
            mapUtility.clusterRenderer.enabled = false;

        // Turning the renderer off and cancelling any running render stops markers redrawing while
        // the user draws.
        mapUtility.cancelClusterRender();

        // Acts as if the panel closed: the zoom lock hides, any pending zoom is applied, and the
        // slider and sheet collapse.
        onPanelVisibilityChanged(false);

        // Marked as hidden before the controls and the check button slide out. resetMapView or
        // restoreBottomPanel brings them back.
        defaultState = false;

        slideOutVertical(signalButton, signalButton.getHeight());
        slideOutVertical(dataTypeHolder, -dataTypeHolder.getHeight());
        slideOutVertical(carrierHolder, -carrierHolder.getHeight());
        slideOutVertical(mapTypeHolder, mapTypeHolder.getHeight());
        slideOutVertical(checkButton, checkButton.getHeight());

        slideInView(freeDrawHolder);

        redoButton.setVisibility(View.GONE);
        drawButton.setVisibility(View.VISIBLE);

        // Posted last, after every view change, so subscribers see the draw layout already in
        // place.
        EventBus.getDefault().post(new EnterDrawEvent());
    }
}
