/*
 * Forwards telephony events for one subscriber to SignalInfoCollector. Cell info lists, signal
 * strengths and service states are stored in that subscriber's entry of the collector's
 * subscription data, and each store is followed by refreshSignal for the subscriber. A
 * service-state event also compares the wifi enabled state with the collector's stored one. When
 * it has changed, network details are rebuilt for every subscription and the default
 * subscription's details are posted to the current signal view. Display info reaches the collector
 * through either the PhoneStateListener override or the TelephonyCallback inner class.
 */
package phonestate;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.util.SparseArray;

import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.jallenex.maps.utils.SignalInfoCollector;
import com.pelmelix.jallenex.maps.views.CurrentSignalView;
import com.pelmelix.jallenex.maps.views.SignalInfoUpdater;

import listeners.SignalReceiver;

import java.util.List;
import java.util.concurrent.Executor;

public class SignalStateListener extends PhoneStateListener {
    /**
     * Key into the collector's subscription data; -1 until the constructor sets it.
     */
    public int subscriberId = -1;
    public boolean displayInfoEnabled = false;
    public boolean serviceStateEnabled = false;
    public SignalInfoCollector networkMonitor = null;
    public DisplayInfoCallback displayInfoCallback = null;
    /**
     * Runs tasks synchronously on the calling thread.
     */
    public Executor executor = new DirectExecutor();

    public SignalStateListener(Context context, int subscriberId) {
        this.subscriberId = subscriberId;
        networkMonitor = SignalInfoCollector.getInstance(context);
    }

    public class DirectExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    }

    /**
     * Cell location and data connection events are only passed to the superclass; nothing is
     * stored.
     */
    @Override
    public void onCellLocationChanged(CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
        if (cellInfo == null)
            return;
        // Events arriving before the collector has subscription data are dropped.
        SparseArray<MNSIDataForSubscriber> subscriberData = networkMonitor.getSubscriptionData(networkMonitor.context);
        if (subscriberData != null) {
            subscriberData.get(subscriberId).newestCellInfo = cellInfo;
            // Refreshing after the store lets the collector see the new list.
            networkMonitor.refreshSignal(subscriberId);
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        SparseArray<MNSIDataForSubscriber> subscriberData = networkMonitor.getSubscriptionData(networkMonitor.context);
        if (subscriberData != null) {
            subscriberData.get(subscriberId).newestSignalStrength = signalStrength;
            networkMonitor.refreshSignal(subscriberId);
        }
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        if (serviceState == null)
            return;
        SparseArray<MNSIDataForSubscriber> subscriberData = networkMonitor.getSubscriptionData(networkMonitor.context);
        if (subscriberData != null) {
            subscriberData.get(subscriberId).newestServiceState = serviceState;
            // The signal is refreshed for every service state, before the wifi check.
            networkMonitor.refreshSignal(subscriberId);
            WifiManager wifiManager = (WifiManager) networkMonitor.context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // refresh the shown signal when the wifi state has changed
            if (networkMonitor.wifiEnabled.booleanValue() != wifiManager.isWifiEnabled()) {
                // Storing the new wifi state means later events with the same state skip the
                // rebuild. Wifi turning on triggers one rebuild, and further events while it stays
                // on trigger none.
                networkMonitor.wifiEnabled = wifiManager.isWifiEnabled();
                SparseArray<MNSIDataForSubscriber> allSubscriberData = networkMonitor
                        .getSubscriptionData(networkMonitor.context.getApplicationContext());
                if (allSubscriberData != null) {
                    // Details are built for every subscription, but only the default
                    // subscription's result is posted; the others are discarded.
                    for (int index = 0; index < allSubscriberData.size(); index++) {
                        MNSIDataForSubscriber data = allSubscriberData.valueAt(index);
                        MobileNetworkSignalInfo signalInfo = new MobileNetworkSignalInfo();
                        networkMonitor.populateNetworkDetails(signalInfo,
                                data.getTelephonyManagerForSubscriber(networkMonitor.context));
                        if (data.subscriber == networkMonitor.subscriptionHelper.getDefaultSubscriptionId()) {
                            SignalReceiver signalReceiver = networkMonitor.signalReceiver;
                            if (signalReceiver != null) {
                                // The registered receiver must be a CurrentSignalView for this
                                // cast. The update is posted to its root view, so it runs on the
                                // UI thread.
                                CurrentSignalView view = (CurrentSignalView) signalReceiver;
                                view.rootView.post(new SignalInfoUpdater(view, signalInfo));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        // A null display info is dropped before reaching the superclass or the collector.
        if (telephonyDisplayInfo == null)
            return;
        super.onDisplayInfoChanged(telephonyDisplayInfo);
        networkMonitor.setDisplayInfo(subscriberId, telephonyDisplayInfo);
    }

    /**
     * TelephonyCallback form; it forwards every display info to the collector without a null
     * check.
     */
    public class DisplayInfoCallback extends TelephonyCallback
            implements TelephonyCallback.DisplayInfoListener {
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            networkMonitor.setDisplayInfo(subscriberId, telephonyDisplayInfo);
        }
    }
}
