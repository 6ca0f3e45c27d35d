/*
 * Follows the telephony events of one subscriber on one SIM slot. Each new cell info list, signal
 * strength and service state is copied into that subscriber's entry of
 * NetworkMonitoringController's subscriber data, and the controller is then asked whether a signal
 * record can be created. Service-state changes are tracked through lastServiceState: going out of
 * service (unless right after power-off) saves a no-network record and registers this object with
 * M2Sdk for locations, and leaving out of service unregisters it. Each location collected
 * meanwhile becomes a further no-network record, which is saved and posted to the no-signal
 * listeners on the main thread. Events for a subscriber missing from the controller's data are
 * logged and then dropped.
 */
package melrerio;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.interfaces.listener.LocationCollectionListener;
import com.pelmelix.sdk.interfaces.listener.NoSignalCollectionListener;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MnsiCompletenessChecker;
import com.pelmelix.sdk.utility.PermissionChecker;
import com.pelmelix.sdk.utility.TimeZoneName;
import com.pelmelix.sdk.vo.CellTowerInfo;
import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import app.context.SdkController;
import app.context.NoSignalCollectedNotifier;
import app.context.NetworkMonitoringController;

/**
 * Listener for telephony events of a single subscriber. While the subscriber is out of service it also
 * collects locations to store no-network records.
 */
public class NetworkSignalListener extends PhoneStateListener implements LocationCollectionListener {

    /**
     * Suffixed with subscriber id and SIM slot by the constructor, so each log line identifies its
     * source.
     */
    public String TAG = "SubscriberPhoneStateListener";
    public static M2SdkLogger logger = M2SdkLogger.getLogger();

    public Context context;
    public int subscriberId = -1;
    public int simSlot = 0;

    public boolean signalEventsEnabled = false;
    public boolean dataEventsEnabled = false;
    public NetworkMonitoringController networkMonitor;

    /**
     * Starts as in service, so the first out-of-service event counts as a change and saves a
     * record.
     */
    public int lastServiceState = ServiceState.STATE_IN_SERVICE;
    public DisplayInfoCallback displayInfoCallback = null;
    /**
     * Runs each task at once on the calling thread.
     */
    public Executor executor = new DirectExecutor();

    public NetworkSignalListener(Context context, int subscriberId, int simSlot) {
        super();
        this.subscriberId = subscriberId;
        this.simSlot = simSlot;
        // Example: subscriber 3 on slot 1 gives "SubscriberPhoneStateListener s=3 sim slot=1".
        TAG = TAG + " s=" + subscriberId + " sim slot=" + simSlot;
        this.context = context;
        networkMonitor = NetworkMonitoringController.getInstance(context);
    }

    public final void logMessage(String message) {
        // Writes to the per-slot completeness log as well as to the debug log.
        MnsiCompletenessChecker.appendLog(simSlot, TAG + " " + message);
        logger.d(TAG, message);
    }

    @Override
    public void onCellLocationChanged(CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
        // A failure while building or storing the tower info is only logged; the event is still
        // logged below.
        try {
            CellTowerInfo cellTowerInfo = new CellTowerInfo(cellLocation);
            networkMonitor.storeCellTowerInfo(subscriberId, cellTowerInfo); // save the location in the controller
        } catch (Exception ex){
            logger.e(TAG, ex.getLocalizedMessage());
        }
        logMessage("onCellLocationChanged CellLocation "+ cellLocation);
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        logMessage("onDataConnectionStateChanged state "+ state + " networkType "+ networkType);
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
        // A null list is dropped before any logging or storing.
        if (cellInfo == null)
            return;

        logMessage("onCellInfoChanged List<CellInfo> size "+ cellInfo.size());
        for (CellInfo info : cellInfo){
            logMessage("onCellLocationChanged CellLocation "+ info.toString());
        }

        // save the cell info in the controller
        SparseArray<MNSIDataForSubscriber> subscriberData = networkMonitor.getSubscriberData(SdkController.appContext);
        if (subscriberData != null && subscriberData.get(subscriberId) != null) {
            networkMonitor.logMessage(subscriberData.get(subscriberId).simSlot,
                    "storeCellInfo subscriber " + subscriberId + " cellInfo size " + cellInfo.size());
            CellInfo registeredCellInfo = null;
            // The last registered cell in the list wins. It feeds only the debug line below, while
            // the whole list is stored.
            for (int index = 0; index < cellInfo.size(); index++) {
                CellInfo currentCellInfo = cellInfo.get(index);
                if (currentCellInfo.isRegistered()) {
                    registeredCellInfo = currentCellInfo;
                }
                networkMonitor.logMessage(subscriberData.get(subscriberId).simSlot,
                        "storeCellInfo cellInfo " + currentCellInfo.toString());
            }
            subscriberData.get(subscriberId).newestCellInfo = cellInfo;
            NetworkMonitoringController.logger.d("NetworkMonitoringController",
                    "onCellInfoChanged, " + cellInfo.size() + ", "
                    + (registeredCellInfo == null ? "null" : registeredCellInfo.toString()));
            // Runs after the list is stored, so the check sees it.
            networkMonitor.checkToCreateMNSI(subscriberId, true);
        }

    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        logger.d(TAG,"onSignalStrengthsChanged - "+signalStrength);
        logMessage("onSignalStrengthsChanged Location "+ signalStrength.toString());

        super.onSignalStrengthsChanged(signalStrength);
        // save the signal strength in the controller
        SparseArray<MNSIDataForSubscriber> subscriberData = networkMonitor.getSubscriberData(SdkController.appContext);
        // Signal strength is stored only when the controller knows this subscriber.
        if (subscriberData != null && subscriberData.get(subscriberId) != null) {
            networkMonitor.logMessage(subscriberData.get(subscriberId).simSlot,
                    "storeSignalStrength subscriber " + subscriberId + " signalStrength " + signalStrength.toString());
            subscriberData.get(subscriberId).newestSignalStrength = signalStrength;
            networkMonitor.checkToCreateMNSI(subscriberId, true);
        }
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        if (serviceState == null)
            return;
        logMessage("onServiceStateChanged ServiceState "+ serviceState.toString());
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Going out of service right after power-off saves no record and starts no location
        // updates; the branch is skipped. A record is saved only on the change into out of
        // service; the location listener is registered on every qualifying out-of-service event.
        if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE && lastServiceState!=ServiceState.STATE_POWER_OFF) {
            SparseArray<MNSIDataForSubscriber> subscriberData = networkMonitor.getSubscriberData(SdkController.appContext);
            if (subscriberData != null && subscriberData.get(subscriberId) != null) {
                networkMonitor.logMessage(subscriberData.get(subscriberId).simSlot,
                        "saveNoNetwork subscriber " + subscriberId + " ServiceState " + serviceState.toString());
                if (lastServiceState != ServiceState.STATE_OUT_OF_SERVICE) {
                    NoNetworkSignalInfo signal = new NoNetworkSignalInfo();
                    signal.timeStamp = System.currentTimeMillis();
                    signal.timeZone = TimeZoneName.getTimeZoneName();
                    // The time zone name and the zone's offset at that instant, daylight saving
                    // included, go with the timestamp; an offset of two hours is stored as 7200000
                    // ms.
                    signal.timeZoneOffset = (long) TimeZone.getDefault().getOffset(signal.timeStamp);
                    // The controller's fillTelephonyInfo and applyLocation complete the record
                    // before the phone type is set.
                    networkMonitor.fillTelephonyInfo(signal, subscriberData.get(subscriberId)
                            .getTelephonyManagerForSubscriber(networkMonitor.contextRef.get()));
                    networkMonitor.applyLocation(signal);
                    TelephonyManager subscriberTelephonyManager = subscriberData.get(subscriberId)
                            .getTelephonyManagerForSubscriber(networkMonitor.contextRef.get());
                    // Without a subscriber telephony manager the phone type stays unset, but the
                    // record is still saved.
                    if (subscriberTelephonyManager != null) {
                        signal.phoneType = MobileNetworkSignalInfo.getPhoneTypeString(subscriberTelephonyManager.getPhoneType());
                    }
                    networkMonitor.database.saveNoNetworkSignalInfo(signal);
                }
            }
            // register the listener for the location updates
            M2Sdk.registerListener(this);
        } else {
            // unregister the listener to stop location updates
            if (lastServiceState == ServiceState.STATE_OUT_OF_SERVICE) {
                // Only a change away from OUT_OF_SERVICE stops location updates. OUT_OF_SERVICE to
                // IN_SERVICE unregisters, while IN_SERVICE to EMERGENCY_ONLY or POWER_OFF to
                // OUT_OF_SERVICE does nothing here.
                M2Sdk.unregisterListener(this);
            }
        }
        // Updated only after the branch above, which needs the previous state.
        lastServiceState = serviceState.getState(); // save the last service state
        SparseArray<MNSIDataForSubscriber> currentSubscriberData = networkMonitor.getSubscriberData(SdkController.appContext);
        // Every non-null service state is stored and checked, whatever the branch did.
        if (currentSubscriberData != null && currentSubscriberData.get(subscriberId) != null) {
            currentSubscriberData.get(subscriberId).newestServiceState = serviceState;
            networkMonitor.checkToCreateMNSI(subscriberId, true);
        }
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        if (telephonyDisplayInfo == null)
            return;
        // Without network-state permission the update is ignored and not passed to the superclass.
        if ( !PermissionChecker.hasNetworkState(SdkController.appContext) )
            return;
        super.onDisplayInfoChanged(telephonyDisplayInfo);
        networkMonitor.storeDisplayInfo(subscriberId, telephonyDisplayInfo);
        logMessage("onDisplayInfoChanged TelephonyDisplayInfo "+ telephonyDisplayInfo.toString());
    }

    /**
     * Runs the task synchronously on the caller's thread; it neither queues tasks nor starts
     * threads.
     */
    public static class DirectExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    }

    /**
     * TelephonyCallback form of display-info handling. It hands every update to the controller
     * directly, without the null and permission checks of onDisplayInfoChanged above.
     */
    public class DisplayInfoCallback extends TelephonyCallback
            implements TelephonyCallback.DisplayInfoListener {
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            networkMonitor.storeDisplayInfo(subscriberId, telephonyDisplayInfo);
        }
    }

    /**
     * Notifications that locations were saved are ignored.
     */
    @Override
    public void onLocationsSaved(int instanceId) {

    }

    /**
     * Turns each location delivered while registered with M2Sdk into a no-network record for this
     * subscriber.
     */
    @Override
    public void onLocationCollected(Location collectedLocation) {
        logMessage("onLocationCollected Location "+ collectedLocation.toString());

        SparseArray<MNSIDataForSubscriber> subscriberData = networkMonitor.getSubscriberData(SdkController.appContext);
        // Without this subscriber's entry, the location is discarded after the log line above.
        if (subscriberData == null || subscriberData.get(subscriberId) == null) {
            return;
        }
        networkMonitor.logMessage(subscriberData.get(subscriberId).simSlot,
                "saveNoNetworkSignalInfo subscriber " + subscriberId + " location " + collectedLocation.toString());

        NoNetworkSignalInfo signal = new NoNetworkSignalInfo();
        signal.latitude = collectedLocation.getLatitude();
        signal.longitude = collectedLocation.getLongitude();
        // timeStamp is when the record is made; locationTimeStamp below is when the fix was taken.
        signal.timeStamp = System.currentTimeMillis();
        signal.timeZone = TimeZoneName.getTimeZoneName();

        signal.timeZoneOffset = (long) TimeZone.getDefault().getOffset(
                signal.timeStamp);

        TelephonyManager tm = subscriberData.get(subscriberId)
                .getTelephonyManagerForSubscriber(networkMonitor.contextRef.get());
        // Everything below, including the database save, needs the subscriber's telephony manager;
        // without it no record is stored.
        if (tm != null) {
            // save several pieces of data from telephony manager

            signal.phoneType = MobileNetworkSignalInfo.getPhoneTypeString(tm
                    .getPhoneType());
            String provider = collectedLocation.getProvider();

            if (provider != null) {
                signal.locationProvider = collectedLocation.getProvider();
            }

            signal.locationTimeStamp = collectedLocation.getTime();
            signal.accuracy = collectedLocation.getAccuracy();

            String simOperator = tm.getSimOperator();
            signal.simOperatorName = tm.getSimOperatorName();

            try {
                // The SIM operator string is split after three digits: "12345" gives MCC 123 and
                // MNC 45, and "123456" gives 123 and 456.
                signal.simMcc = Integer.parseInt(simOperator.substring(
                        0, 3));
                signal.simMnc = Integer.parseInt(simOperator.substring(3,
                        simOperator.length()));
            } catch (Exception e) {
                // A missing or malformed operator string only logs a warning. The record is saved
                // anyway, with any field whose parse failed left unset.
                NetworkMonitoringController.logger.w("NetworkMonitoringController", "Error getting Sim MNC/MCC", simOperator + " - " + e.getMessage());

            }

            // Saved before notifying, so a notification failure cannot lose the record.
            networkMonitor.database.saveNoNetworkSignalInfo(signal);

            // notify the registered no-signal listeners on the main thread
            try {
                SdkController sdkController = SdkController.getInstance();
                CopyOnWriteArrayList<NoSignalCollectionListener> listeners = sdkController.noSignalListeners;
                if (listeners != null && listeners.size() > 0) {
                    // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or
                    // removed meanwhile do not disturb the loop.
                    for (NoSignalCollectionListener listener : sdkController.noSignalListeners) {
                        NoSignalCollectedNotifier notifier = new NoSignalCollectedNotifier(listener, signal);
                        // Each listener gets its own notifier posted to the main looper, so every
                        // listener runs on the main thread.
                        new Handler(Looper.getMainLooper()).post(notifier);
                    }
                }
            } catch (Exception e) {
                // failures while notifying listeners are ignored
            }
        }
    }
}
