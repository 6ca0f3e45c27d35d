/*
 * Shows the phone's live mobile signal: operator name, dBm value, rating and network generation,
 * or else a no-connection message. getView inflates the layout once, resolves theme colors, and
 * registers this object with the shared SignalInfoCollector as observer and receiver. It also
 * starts monitoring when permissions allow and attaches a lifecycle observer to the owner. Updates
 * arrive through onSignalInfoUpdated, are posted to the handler and are applied by updateSignal,
 * which turns the network type string into a type id before filling the views. On the owner's
 * resume, monitoring is restarted; on destroy, this object detaches from the collector, stops its
 * telephony listeners and clears its handler.
 */
package com.pelmelix.jallenex.maps.views;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.jallenex.maps.utils.SignalInfoCollector;
import com.pelmelix.signaltracker.R;

import compat.PermissionChecker;
import listeners.CrowdSourceListener;
import listeners.SignalReceiver;
import location.ViewScaler;
import app.signals.model.CellSignal;
import stats.ListStatsCalculator;
import phonestate.SignalStateListener;
import theme.ThemeContext;
import util.HandlerUtil;

/**
 * Provides view rendering and data update logic for the phones current signal data.
 */
public class CurrentSignalView implements CrowdSourceListener, SignalReceiver {

    public View rootView;
    public ThemeContext context;

    public TextView networkTypeText;
    public TextView signalRatingText;
    public TextView signalValueText;
    public TextView signalTypeText;
    public ImageView signalTrayImage;

    /**
     * The shared collector is obtained in getView and is null until then, so refreshMonitoring and
     * the lifecycle callbacks depend on getView having run.
     */
    public SignalInfoCollector monitor;

    /**
     * The info holder and noNetworkText are switched as a pair: one is shown while the other is
     * hidden.
     */
    public LinearLayout signalInfoHolder;
    public TextView noNetworkText;

    /**
     * These are color resource ids resolved from the theme, not color values.
     */
    public int badColor;
    public int fairColor;
    public int goodColor;
    public int excellentColor;

    public int tray5gColor;
    public int tray4gColor;
    public int tray3gColor;
    public int tray2gColor;
    public int trayNsColor;

    /**
     * Set in getView; onDestroy uses it to remove the observer again.
     */
    public LifecycleOwner lifecycleOwner;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this view, and signal
     * updates are posted through it.
     */
    public Handler handler = new Handler();

    @SuppressWarnings("unused")
    public LifecycleObserver lifecycleObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate(){
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart(){
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void resume(){
            // Re-checking on every resume lets permissions granted while the owner was paused take
            // effect.
            refreshMonitoring();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop(){
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause(){
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy(){
            // Clean up the view's references
            context = null;
            // Context is cleared before the rest of the teardown, so any update still queued on
            // the handler returns early in updateSignal.
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);

            // Stop receiving signals from the monitor
            monitor.signalObservers.remove(CurrentSignalView.this);

            // Clear the monitor's callback
            monitor.signalReceiver = null;

            // Stop listening for events from the monitor using the telephony manager
            if (monitor.telephonyManager != null) {
                // Each per-subscription listener is set to listen to nothing. On Android 12 (S)
                // and up, its display-info TelephonyCallback is also unregistered through a
                // TelephonyManager scoped to that subscription.
                for (SignalStateListener stateListener : monitor.subscriptionListeners) {
                    monitor.telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);

                    if (stateListener.displayInfoCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        monitor.telephonyManager
                                .createForSubscriptionId(stateListener.subscriberId)
                                .unregisterTelephonyCallback(stateListener.displayInfoCallback);
                    }
                }
                // The list is emptied only when a TelephonyManager exists, after every listener in
                // it has been detached.
                monitor.subscriptionListeners.clear();
            }

            // Clear the monitor's handler
            if (monitor.handler != null) {
                // Passing null removes every pending callback and message from the collector's
                // handler.
                monitor.handler.removeCallbacksAndMessages(null);
            }

            HandlerUtil.clearHandler(monitor.handler);
            // After this the collector has no handler until something assigns one again.
            monitor.handler = null;
        }
    };

    public CurrentSignalView(ThemeContext context){
        this.context = context;
    }

    /**
     * Starts updates according to SDK level. Below M there are no runtime permissions, so updates
     * start at once. On M, fine and coarse location must be granted; on N and above,
     * READ_PHONE_STATE is also needed. If anything is missing, nothing starts and the view stays
     * in its no-network state until a later resume.
     */
    public void refreshMonitoring(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            monitor.startSignalUpdates();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (PermissionChecker.check(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && PermissionChecker.check(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && PermissionChecker.check(context,Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                monitor.startSignalUpdates();
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            if (PermissionChecker.check(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && PermissionChecker.check(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                monitor.startSignalUpdates();
            }
        }
    }

    /**
     * The owner is used only on the first call; later calls return the cached view without
     * registering anything again.
     */
    public View getView(LifecycleOwner owner){
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.sh_current_signal_view, null);
            ViewScaler.scaleViewToDesign(context, rootView);

            TypedValue value = new TypedValue();
            Resources.Theme theme = context.getTheme();

            theme.resolveAttribute(R.attr.signal_color_excellent, value, true);
            excellentColor = value.resourceId;
            theme.resolveAttribute(R.attr.signal_color_good, value, true);
            goodColor = value.resourceId;
            theme.resolveAttribute(R.attr.signal_color_fair, value, true);
            fairColor = value.resourceId;
            theme.resolveAttribute(R.attr.signal_color_bad, value, true);
            badColor = value.resourceId;

            theme.resolveAttribute(R.attr.network_type_tray_5g, value, true);
            tray5gColor = value.resourceId;
            theme.resolveAttribute(R.attr.network_type_tray_4g, value, true);
            tray4gColor = value.resourceId;
            theme.resolveAttribute(R.attr.network_type_tray_3g, value, true);
            tray3gColor = value.resourceId;
            theme.resolveAttribute(R.attr.network_type_tray_2g, value, true);
            tray2gColor = value.resourceId;
            theme.resolveAttribute(R.attr.network_type_tray_ns, value, true);
            trayNsColor = value.resourceId;

            monitor = SignalInfoCollector.getInstance(context);
            // The collector is shared, so the contains check keeps this view from being added as
            // an observer twice.
            if (!monitor.signalObservers.contains(this)) {
                monitor.signalObservers.add(this);
            }

            // This assignment replaces any earlier receiver, so only the most recently built view
            // holds it.
            monitor.signalReceiver = this;

            // Check permissions, as Android 5 and below do not need to request permissions for 'dangerous' features
            refreshMonitoring();


            networkTypeText = rootView.findViewById(R.id.network_type);
            signalRatingText = rootView.findViewById(R.id.signal_rating);
            signalValueText = rootView.findViewById(R.id.signal_value);
            signalTypeText = rootView.findViewById(R.id.signal_type);
            signalTrayImage = rootView.findViewById(R.id.signal_tray_type);
            noNetworkText = rootView.findViewById(R.id.no_network);
            // The view starts in the no-network state until the first valid update arrives.
            noNetworkText.setVisibility(View.VISIBLE);
            signalInfoHolder = rootView.findViewById(R.id.signal_info_holder);
            signalInfoHolder.setVisibility(View.INVISIBLE);

            // The lifecycle observer is added last, after the collector fields that onDestroy
            // relies on have been set.
            lifecycleOwner = owner;
            owner.getLifecycle().addObserver(lifecycleObserver);
        }

        return rootView;
    }

    @Override
    public void onSignalInfoUpdated(final MobileNetworkSignalInfo info) {
        // Posting defers the work to the handler's thread, so views are changed on the thread that
        // built this object whatever thread delivers the info.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateSignal(CurrentSignalView.this, info);
            }
        });
    }

    /**
     * This method is static and takes the view explicitly; once onDestroy has cleared context, it
     * returns at once.
     */
    public static void updateSignal(CurrentSignalView view, MobileNetworkSignalInfo info){
        if (view.context == null){
            return;
        }

        // These are local type ids: 1 means unclassified and leads to the no-connection branch,
        // while 0 and 2 mark no-signal and IWLAN.
        int errorNetworkTypeID = 1;
        int noSignalNetworkTypeID = 0;
        int iwlanNetworkTypeID = 2;

        // Only non-null info with a dBm value and a non-empty type string other than UNKNOWN or
        // IWLAN is rendered; everything else falls through to the message at the bottom.
        if (info != null
                && info.dbm != null
                && info.getNetworkType() != TelephonyManager.NETWORK_TYPE_IWLAN
                && !info.getNetworkTypeString().equals("")
                && !info.getNetworkTypeString().equals("UNKNOWN")
                && !info.getNetworkTypeString().equals("IWLAN")) {
            String networkTypeString = info.getNetworkTypeString();
            Boolean is5GConnected = info.is5GConnected;

            int checkNetworkTypeId = errorNetworkTypeID;

            // The type string is matched case-insensitively. 3G families map to 4, 2G families map
            // to 3, and nr maps to 6. lte maps to 6 when is5GConnected is true and to 5 otherwise.
            // For example, "LTE" with is5GConnected null gives 5.
            if (networkTypeString != null) {
                if (networkTypeString.equalsIgnoreCase("hspa") ||
                    networkTypeString.equalsIgnoreCase("hspap") ||
                    networkTypeString.equalsIgnoreCase("ehrpd") ||
                    networkTypeString.equalsIgnoreCase("evdo_a") ||
                    networkTypeString.equalsIgnoreCase("evdo_b") ||
                    networkTypeString.equalsIgnoreCase("evdo_o") ||
                    networkTypeString.equalsIgnoreCase("hsupa") ||
                    networkTypeString.equalsIgnoreCase("hsdpa") ||
                    networkTypeString.equalsIgnoreCase("umts") ||
                    networkTypeString.equalsIgnoreCase("td_scdma") ||
                    networkTypeString.equalsIgnoreCase("wcdma")) {
                        checkNetworkTypeId = 4;
                } else if (networkTypeString.equalsIgnoreCase("cdma") ||
                    networkTypeString.equalsIgnoreCase("edge") ||
                    networkTypeString.equalsIgnoreCase("iden") ||
                    networkTypeString.equalsIgnoreCase("gprs") ||
                    networkTypeString.equalsIgnoreCase("1xrtt") ||
                    networkTypeString.equalsIgnoreCase("gsm")) {
                        checkNetworkTypeId = 3;
                } else if (networkTypeString.equalsIgnoreCase("nr")) {
                        checkNetworkTypeId = 6;
                } else if (networkTypeString.equalsIgnoreCase("lte")) {
                    // The null check stops the Boolean from being unboxed when the 5G flag is
                    // absent.
                    if (is5GConnected != null && is5GConnected) {
                        checkNetworkTypeId = 6;
                    } else {
                        checkNetworkTypeId = 5;
                    }
                } else if (networkTypeString.equalsIgnoreCase("no_signal")) {
                    // The no_signal and iwlan ids still count as classified, so they show the info
                    // holder rather than the message.
                    checkNetworkTypeId = noSignalNetworkTypeID;
                } else if (networkTypeString.equalsIgnoreCase("iwlan")) {
                    checkNetworkTypeId = iwlanNetworkTypeID;
                }
            }

            // Any unmatched string keeps id 1 and goes to the no-connection message instead.
            if (checkNetworkTypeId != errorNetworkTypeID) {
                view.signalInfoHolder.setVisibility(View.VISIBLE);
                view.signalTrayImage.setVisibility(View.VISIBLE);
                view.noNetworkText.setVisibility(View.GONE);

                view.networkTypeText.setText(info.networkOperatorName);
                if (info.dbm == null)
                    view.signalValueText.setText("");
                else {
                    // The final three characters of the text are drawn at 60% size, so this relies
                    // on the appended unit string being those three characters.
                    String signalValue = info.dbm + view.context.getResources().getString(R.string.sh_line_unit);
                    SpannableString spannableString = new SpannableString(signalValue);
                    spannableString.setSpan(new RelativeSizeSpan(0.6f), signalValue.length() - 3, signalValue.length(), 0);
                    view.signalValueText.setText(spannableString);
                }

                // A temporary CellSignal is built from the info, so the rating and radio type come
                // from the same model used for stored readings.
                CellSignal cell = new CellSignal();
                cell.signalStrength = info.dbm.intValue();
                if (info.getNetworkType() != TelephonyManager.NETWORK_TYPE_IWLAN) {
                    cell.signalType = info.getNetworkTypeString();
                } else {
                    cell.signalType = info.getVoiceNetworkTypeString();
                }
                cell.endcAvailable = info.is5GConnected;

                // The level is asked for over type ids 0, 3, 4, 5 and 6, the same set that
                // AverageSignalView displays.
                int rating = cell.getLevelFor(0, 3, 4, 5, 6);

                view.signalRatingText.setText(ListStatsCalculator.ratingText(view.context, rating));

                // Uses the same level-to-color mapping as AverageSignalView.colorFor, with unknown
                // levels shown light gray.
                view.signalRatingText.setTextColor(view.context.getResources().getColor(
                        rating == 0 || rating == -1 ? view.badColor :
                                rating == 1 ? view.fairColor :
                                        rating == 2 ? view.goodColor :
                                                rating == 3 ? view.excellentColor :
                                                        R.color.light_gray
                ));

                // The tray tint uses 0 for no-service, 3 for 2G, 4 for 3G and 5 for 4G; every
                // other type, including 6, gets the 5G color.
                int type = cell.getRadioType();
                view.signalTypeText.setText(ListStatsCalculator.typeText(view.context, type));
                view.signalTrayImage.setColorFilter(view.context.getResources().getColor(
                        type == 0 ? view.trayNsColor :
                                type == 3 ? view.tray2gColor :
                                        type == 4 ? view.tray3gColor :
                                                type == 5 ? view.tray4gColor :
                                                        view.tray5gColor
                ));
                // Returning here skips the no-connection block below.
                return;
            }
        }

        // IWLAN info gets its own message; null info or any rejected or unclassified type shows
        // the generic no-connection text.
        if (info != null && info.getNetworkType() == TelephonyManager.NETWORK_TYPE_IWLAN)
            view.noNetworkText.setText(view.context.getString(R.string.sh_iwlan_type));
        else
            view.noNetworkText.setText(view.context.getString(R.string.sh_no_connection_msg));

        view.signalInfoHolder.setVisibility(View.INVISIBLE);
        view.noNetworkText.setVisibility(View.VISIBLE);
    }
}
