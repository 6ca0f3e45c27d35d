/*
 * Keeps one subscriber's latest telephony snapshots (display info, cell list, signal strength,
 * service state, tower info) next to the previous signal record and two derived network flags.
 * processTelephonyDisplayInfo turns a display-info snapshot into the carrier-aggregation and 5G
 * flags. getTelephonyManagerForSubscriber lazily builds and caches a TelephonyManager narrowed to
 * this subscription. The two toString methods write all of this as one field=value line per field
 * for logging.
 */
package com.pelmelix.sdk.vo;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import com.pelmelix.sdk.utility.PermissionChecker;

import java.util.List;

/**
 * Holds the most recent network state for one subscriber.
 * Note, this is a scratch-pad without validation.
 *
 */
public class MNSIDataForSubscriber {

    /**
     * Integer.MAX_VALUE marks a slot or id with no specific value;
     * getTelephonyManagerForSubscriber compares subscriber against SUBSCRIBER_ID_DEFAULT to decide
     * whether to narrow the manager.
     */
    public static final int SUBSCRIBER_SIM_SLOT_DEFAULT = Integer.MAX_VALUE;
	public static final int SUBSCRIBER_ID_DEFAULT = Integer.MAX_VALUE;

	/**
	 * Holds the permission state seen when the cached manager was last built; when it changes, the
	 * manager is rebuilt.
	 */
	private boolean readPhoneStatePermission = false;

    public int subscriber;
    public int simSlot;

    public boolean isDefaultSim = false;
	private TelephonyManager telephonyManagerForSubscriber = null;

	public TelephonyDisplayInfo newestTelephonyDisplayInfo = null;
    public MobileNetworkSignalInfo prevMnsiRecord = null;
    public List<CellInfo> newestCellInfo = null;
    public SignalStrength newestSignalStrength = null;
    public ServiceState newestServiceState = null;
    public CellTowerInfo newestCellTowerInfo = null;

    /**
     * Both flags are null until processTelephonyDisplayInfo completes, and after that each is set
     * to true or false.
     */
    public Boolean isUsingCarrierAggregation = null;
    public Boolean is5GConnected = null;

    public MNSIDataForSubscriber(int aSubscriber, int aSimSlot) {
        subscriber = aSubscriber;
        simSlot = aSimSlot;
    }

	/**
	 * Processes DisplayInfo and determine if the user is carrier aggregated and 5G
	 * @param displayInfo DisplayInfo from which the network type will be extracted
	 */
	public void processTelephonyDisplayInfo(TelephonyDisplayInfo displayInfo){
        // The flags are cleared first, so if displayInfo is null the call throws with both flags
        // left null rather than holding values from the previous snapshot; every branch below then
        // assigns both.
        isUsingCarrierAggregation = null;
        is5GConnected = null;

        // LTE and IWLAN are refined by the override type. LTE with an NR_NSA override gives
        // carrier aggregation true and 5G true, LTE_CA gives true and false, and NONE or any
        // unlisted override gives false and false.
        if(displayInfo.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE || displayInfo.getNetworkType() == TelephonyManager.NETWORK_TYPE_IWLAN){
            if (displayInfo.getOverrideNetworkType() == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE) { /** Normal state */
                isUsingCarrierAggregation = false;
                is5GConnected = false;
            } else if (displayInfo.getOverrideNetworkType() == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA
                    || displayInfo.getOverrideNetworkType() == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO) {
                /** Carrier aggregated LTE */
                isUsingCarrierAggregation = true;
                is5GConnected = false;
            } else if (displayInfo.getOverrideNetworkType() == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                    || displayInfo.getOverrideNetworkType() == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
                    || displayInfo.getOverrideNetworkType() == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED) {
                /** In 5G NSA network */
                isUsingCarrierAggregation = true;
                is5GConnected = true;
            } else {
                isUsingCarrierAggregation = false;
                is5GConnected = false;
            }
        } else if (displayInfo.getNetworkType() == TelephonyManager.NETWORK_TYPE_NR) {
            /** 5G SA */
            isUsingCarrierAggregation = false;
            is5GConnected = true;
        } else {
            isUsingCarrierAggregation = false;
            is5GConnected = false;
        }
	}

	/**
	 * Populates the TelephonyManager for the respective subscriber. This sets the class level TelephonyManager to the
     * most recent TelephonyManager
	 * @param appContext Context of the app to enable access to phone resources
	 * @return The TelephonyManager for this subscriber
	 */
	public TelephonyManager getTelephonyManagerForSubscriber(Context appContext) {
        // The manager is rebuilt only when nothing is cached or the phone-state permission has
        // changed since the last build, for example once the user grants it, so a manager made
        // without permission is replaced by a per-subscription one.
        if (telephonyManagerForSubscriber == null
                || readPhoneStatePermission != PermissionChecker.hasPhoneState(appContext)) {
            telephonyManagerForSubscriber = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            readPhoneStatePermission = PermissionChecker.hasPhoneState(appContext);
            // createForSubscriptionId needs API 24 or later. Without permission, on older
            // releases, or when subscriber is the default sentinel, the default manager is kept;
            // for subscriber 3 with permission granted, the result is narrowed to subscription 3.
            if (readPhoneStatePermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (subscriber != SUBSCRIBER_ID_DEFAULT) {
                    telephonyManagerForSubscriber = telephonyManagerForSubscriber.createForSubscriptionId(subscriber);
                }
            }
        }
        return telephonyManagerForSubscriber;
    }

    /**
     * Handy record output
     * @return The object represented in a string format
     */
	public String toString(LocationEx newestLocation) {
        // Writes the same lines as toString() plus the given location after the subscriber and the
        // service state before the signal strength; a null location prints as null.
        StringBuilder sb = new StringBuilder();
        sb.append("subscriber=");sb.append(subscriber);sb.append("\n");
        sb.append("newestLocation=");sb.append(newestLocation == null ? null : newestLocation.toString());sb.append("\n");
        sb.append("simSlot=");sb.append(simSlot);sb.append("\n");

        sb.append("isDefaultSim=");sb.append(isDefaultSim);sb.append("\n");

        sb.append("telephonyManagerForSubscriber null=");sb.append(telephonyManagerForSubscriber == null);sb.append("\n");
        sb.append("newestTelephonyDisplayInfo=");sb.append(newestTelephonyDisplayInfo == null ? null : newestTelephonyDisplayInfo.toString());sb.append("\n");
        sb.append("prevMnsiRecord=");sb.append(prevMnsiRecord == null ? null : prevMnsiRecord.toString());sb.append("\n");

        // A null list prints null as its size and lists no entries; otherwise each cell goes on
        // its own line, indented by 18 spaces.
        sb.append("newestCellInfo size =");sb.append(newestCellInfo == null ? null : newestCellInfo.size());sb.append("\n");
        if (newestCellInfo != null) {
            for (CellInfo cellInfo : newestCellInfo) {
                sb.append("                  ");sb.append(cellInfo.toString());sb.append("\n");
            }
        }

        sb.append("newestServiceState=");sb.append(newestServiceState == null ? null : newestServiceState.toString());sb.append("\n");
        sb.append("newestSignalStrength=");sb.append(newestSignalStrength == null ? null : newestSignalStrength.toString());sb.append("\n");
        sb.append("newestCellTowerInfo=");sb.append(newestCellTowerInfo == null ? null : newestCellTowerInfo.toString());sb.append("\n");

        return sb.toString();
    }

    /**
     * Handy record output but without location
     * @return The object represented in a string format
     */
	@Override
	public String toString( ) {
        // Leaves out both the location and newestServiceState, and shows the cached manager only
        // as whether it is null.
        StringBuilder sb = new StringBuilder();
        sb.append("subscriber=");sb.append(subscriber);sb.append("\n");
        sb.append("simSlot=");sb.append(simSlot);sb.append("\n");

        sb.append("isDefaultSim=");sb.append(isDefaultSim);sb.append("\n");

        sb.append("telephonyManagerForSubscriber null=");sb.append(telephonyManagerForSubscriber == null);sb.append("\n");
        sb.append("newestTelephonyDisplayInfo=");sb.append(newestTelephonyDisplayInfo == null ? null : newestTelephonyDisplayInfo.toString());sb.append("\n");
        sb.append("prevMnsiRecord=");sb.append(prevMnsiRecord == null ? null : prevMnsiRecord.toString());sb.append("\n");

        sb.append("newestCellInfo size =");sb.append(newestCellInfo == null ? null : newestCellInfo.size());sb.append("\n");
        if (newestCellInfo != null) {
            for (CellInfo cellInfo : newestCellInfo) {
                sb.append("                  ");sb.append(cellInfo.toString());sb.append("\n");
            }
        }

        sb.append("newestSignalStrength=");sb.append(newestSignalStrength == null ? null : newestSignalStrength.toString());sb.append("\n");
        sb.append("newestCellTowerInfo=");sb.append(newestCellTowerInfo == null ? null : newestCellTowerInfo.toString());sb.append("\n");

        return sb.toString();
    }
}
