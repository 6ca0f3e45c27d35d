/*
 * Gathers mobile-network signal readings for each SIM subscription and turns them into
 * MobileNetworkSignalInfo records for the registered CrowdSourceListener observers.
 * startSignalUpdates runs on its own handler thread, where it rebuilds one SignalStateListener per
 * subscription through refreshSubscriptionListeners and registers each with the TelephonyManager.
 * refreshSignal reads the latest readings, kept per subscription id in the SparseArray from
 * getSubscriptionData, and builds a record from them. On Q and below the record comes from the
 * cell-info list through pickRegisteredCell, getSignalStrength and buildSignalInfo; above Q it
 * comes from the service state's registered cell identity through matchSignalStrength and
 * buildSignalInfoFromBase. subscriptionsChanged compares the listeners with the active
 * subscriptions and the current permissions, and both the listener list and the per-subscription
 * data are rebuilt when it reports a change.
 */
package com.pelmelix.jallenex.maps.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.pelmelix.sdk.vo.CellIdentityBase;
import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import listeners.CrowdSourceListener;
import listeners.SignalReceiver;
import jallenex.SignalMonitor;
import phonestate.SignalStateListener;
import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Meant to exist once: the constructor throws when the static instance is already set, and
 * getInstance creates it lazily on first use.
 */
public class SignalInfoCollector {

    /**
     * Set inside the constructor itself, so a second construction throws even when the first one
     * did not go through getInstance.
     */
    public static SignalInfoCollector instance;

    // SparseArray permits us to make a list of MNSIDataForSubscriber objects, each of which is
    // indexed by subscriptionId number.
    // This SparseArray allows us to keep track of network information
    // and signal strength per subscriptionId number.
    public SparseArray<MNSIDataForSubscriber> subscriptionSignalData = null;
    // This list of SignalListeners is for use with the TelephonyManager.
    // The TelephonyManager requires SignalListeners to register for updates about a particular
    // subscriptionId, so we need to keep this list of SignalListeners available.
    public List<SignalStateListener> subscriptionListeners = new ArrayList<>();
    /**
     * Supplies the default subscription id, the default SIM slot and the SIM count that the
     * subscription bookkeeping falls back on or compares against.
     */
    public SignalMonitor subscriptionHelper;
    // Cached so the SubscriptionManager is looked up only once.
    public SubscriptionManager subscriptionManager = null;
    public Context context;
    /**
     * Stays null until the task posted by startSignalUpdates first runs; while it is null the
     * unregister loops are skipped, because no listener has been registered yet.
     */
    public TelephonyManager telephonyManager;
    // SignalObservers is the master list of observers that we need to notify when we get a signal
    // strength update.
    public ArrayList<CrowdSourceListener> signalObservers;
    /**
     * Created once by startSignalUpdates on a HandlerThread; a non-null value means updates were
     * already started, so later calls do nothing.
     */
    public Handler handler;
    public SignalReceiver signalReceiver;
    // The Wi-Fi state last seen by SignalStateListener, which refreshes the shown signal when it changes.
    public Boolean wifiEnabled = false;

    /**
     * Order matters here: subscriptionHelper and context must be set before
     * refreshSubscriptionListeners runs, because it reads both through subscriptionsChanged and
     * getSubscriptionManager.
     */
    public SignalInfoCollector(Context context) throws Exception {
        if (instance != null) {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        } else {
            this.instance = this;
        }

        this.subscriptionHelper = SignalMonitor.getInstance(context);
        this.context = context;
        this.signalObservers = new ArrayList<>();
        refreshSubscriptionListeners();
    }

    /**
     * Lazily creates the single instance, so the context matters only on the first call. If
     * construction throws, the exception is printed rather than rethrown, and the method returns
     * whatever the static field holds at that point.
     */
    public static SignalInfoCollector getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new SignalInfoCollector(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    // Assembles a signal record from the current readings of a subscription and notifies the
    // observers.
    public final void refreshSignal(int subscriptionId) {

        // This local shadows the field. getSubscriptionData may rebuild the array when
        // subscriptions have changed, and rebuilt entries start empty, so any readings stored
        // before the rebuild are gone.
        SparseArray<MNSIDataForSubscriber> subscriptionSignalData = getSubscriptionData(context);

        if (subscriptionSignalData == null) return;

        // make sure we have the info we need, and add to it if we don't
        boolean gotDataForAll = true;
        // Readiness check: a record is built only when the subscription has an entry and a signal
        // strength. From R on it also needs a service state; above Q it needs display info, and on
        // Q and below it needs a cell-info list. If the id has no entry, nothing is reported.
        if ((null == subscriptionSignalData.get(subscriptionId)) ||
                (null == subscriptionSignalData.get(subscriptionId).newestSignalStrength)) {
            gotDataForAll = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && null == subscriptionSignalData.get(subscriptionId).newestServiceState) {
            gotDataForAll = false;
        } else {
            // On Q and below the cell list is polled here rather than waited for, and only when
            // coarse location is granted. Without that permission newestCellInfo keeps whatever it
            // held before, possibly null, and a null stops the record just below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = subscriptionSignalData.get(subscriptionId).getTelephonyManagerForSubscriber(this.context);
                    subscriptionSignalData.get(subscriptionId).newestCellInfo = telephonyManager.getAllCellInfo();
                }
            }
            // Above Q the display info takes the place of the cell list as the required reading;
            // this guarantees it is set when getOverrideNetworkType is read further down.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                if (null == subscriptionSignalData.get(subscriptionId).newestTelephonyDisplayInfo) {
                    gotDataForAll = false;
                }
            } else if (null == subscriptionSignalData.get(subscriptionId).newestCellInfo) {
                gotDataForAll = false;
            }
        }
        if (gotDataForAll) {
            // Stays null unless a record passes the dBm check, so a failure anywhere in the try
            // block means no observer is notified and prevMnsiRecord keeps its old value.
            List<MobileNetworkSignalInfo> pendingSignalInfo = null;
            try {
                MobileNetworkSignalInfo newRecord = new MobileNetworkSignalInfo();
                ConnectivityManager cm = (ConnectivityManager) this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // extract the values we need:
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        // Picks the registered cell, preferring LTE when several are registered,
                        // and builds the record from that cell's own identity and strength.
                        final CellInfo cellInfo = pickRegisteredCell(subscriptionSignalData.get(subscriptionId).newestCellInfo);
                        CellIdentityBase cellIdentity = toCellIdentity(cellInfo);
                        CellSignalStrength cellSignalStrength = getSignalStrength(cellInfo);
                        newRecord = buildSignalInfo(cellInfo, cellSignalStrength);
                    } else {
                        // Above Q the identity comes from the first NetworkRegistrationInfo that
                        // is registered and has a cell identity. If none qualifies, current stays
                        // null, buildSignalInfoFromBase returns null and nothing is reported.
                        CellIdentityBase current = null;
                        if (subscriptionSignalData.get(subscriptionId).newestServiceState != null) {
                            for (NetworkRegistrationInfo networkRegistrationInfo : subscriptionSignalData.get(subscriptionId).newestServiceState.getNetworkRegistrationInfoList()) {
                                if (networkRegistrationInfo.isRegistered() && networkRegistrationInfo.getCellIdentity() != null) {
                                    current = new CellIdentityBase(networkRegistrationInfo.getCellIdentity());
                                    break;
                                }
                            }
                        }
                        // Pairs that identity with the strength of the same technology inside the
                        // SignalStrength; a null identity or a missing match gives null.
                        CellSignalStrength stength = matchSignalStrength(current, subscriptionSignalData.get(subscriptionId).newestSignalStrength);
                        newRecord = buildSignalInfoFromBase(current, stength);
                    }
                }
                if (newRecord != null) {
                    // Only non-null readings at or below 0 dBm go further. For example, -95
                    // passes, while any positive value drops the record.
                    if (newRecord.dbm != null && newRecord.dbm <= 0) {
                        // Roaming comes from the mobile NetworkInfo; when that is null, the record
                        // keeps its default roaming value.
                        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if (activeNetwork != null) {
                            newRecord.roaming = activeNetwork.isRoaming();
                        }
                        // These copy state kept on the subscription's entry, so the record carries
                        // that subscription's SIM slot, carrier aggregation flag and 5G flag as
                        // they are when it is built.
                        newRecord.simSlot = subscriptionSignalData.get(subscriptionId).simSlot;
                        TelephonyManager telManager = subscriptionSignalData.get(subscriptionId).getTelephonyManagerForSubscriber(this.context);
                        populateNetworkDetails(newRecord, telManager);
                        newRecord.isUsingCarrierAggregation = subscriptionSignalData.get(subscriptionId).isUsingCarrierAggregation;
                        newRecord.is5GConnected = subscriptionSignalData.get(subscriptionId).is5GConnected;

                        // Uses the same R level as the readiness check, which already ensured that
                        // newestTelephonyDisplayInfo is not null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            newRecord.overrideNetworkType = subscriptionSignalData.get(subscriptionId).newestTelephonyDisplayInfo.getOverrideNetworkType();
                        }

                        pendingSignalInfo = new ArrayList<>();
                        pendingSignalInfo.add(newRecord);
                    }
                }
            } catch (Exception e) {
                // Apart from this stack trace the failure is silent: pendingSignalInfo stays null,
                // so the record is dropped.
                e.printStackTrace();
            }
            if (pendingSignalInfo != null) {
                for (MobileNetworkSignalInfo record : pendingSignalInfo) {
                    // Remember this record as the previous one.
                    subscriptionSignalData.get(subscriptionId).prevMnsiRecord = record;

                    // Only notify the observers about records from the default subscription.
                    if (subscriptionId == subscriptionHelper.getDefaultSubscriptionId() && signalObservers.size() > 0) {
                        for (CrowdSourceListener observer : signalObservers) {
                            // Observers are called synchronously on the calling thread, in list
                            // order.
                            observer.onSignalInfoUpdated(record);
                        }
                    }
                }
            }
        }
    } // end of void refreshSignal

    /**
     * Fills the phone type, the network types and the operator and SIM identifiers from the
     * subscription's TelephonyManager; a null manager leaves the record untouched. Each optional
     * piece is guarded by version and permission checks or by swallowed exceptions, so a value
     * that can't be read leaves its field unset without failing the record.
     */
    public void populateNetworkDetails(MobileNetworkSignalInfo mobileNetworkSignalInfo, TelephonyManager telMan) {
        if (telMan == null) return;

        mobileNetworkSignalInfo.phoneType = MobileNetworkSignalInfo.getPhoneTypeString(telMan.getPhoneType());

        // READ_PHONE_STATE is checked only above Q; on Q and below, getNetworkType is called
        // without the check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mobileNetworkSignalInfo.setNetworkType(telMan.getNetworkType());
        }
        // A SecurityException from any of these calls is swallowed, which leaves the data and
        // voice network types unset.
        try {
            // From N_MR1 on, getDataNetworkType and getVoiceNetworkType are called directly. Below
            // it they are looked up by reflection, and any lookup or invocation failure just
            // leaves the fields unset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    mobileNetworkSignalInfo.setDataNetworkType(telMan.getDataNetworkType());
                    mobileNetworkSignalInfo.setVoiceNetworkType(telMan.getVoiceNetworkType());
                }
            } else {
                try {
                    Method barNum = telMan.getClass().getMethod("getDataNetworkType");
                    if (barNum != null) {
                        mobileNetworkSignalInfo.setDataNetworkType((Integer) barNum.invoke(telMan));
                    }

                    Method barNum2 = telMan.getClass().getMethod("getVoiceNetworkType");
                    if (barNum2 != null) {
                        mobileNetworkSignalInfo.setVoiceNetworkType((Integer) barNum2.invoke(telMan));
                    }

                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException exc) {
                }
            }
        } catch (SecurityException se) {
        }
        mobileNetworkSignalInfo.networkOperatorName = telMan.getNetworkOperatorName();
        mobileNetworkSignalInfo.networkCountryIso = telMan.getNetworkCountryIso();
        // The MCC is the first three characters and the MNC is the rest: 123456 gives MCC 123 and
        // MNC 456. A null, short or non-numeric string throws and is ignored; with exactly three
        // digits the empty MNC part fails to parse, so the MCC is set but the MNC is not. parseInt
        // drops leading zeros, so an MNC of 05 is stored as 5.
        String networkOperator = telMan.getNetworkOperator();
        try {
            mobileNetworkSignalInfo.networkMcc = Integer.parseInt(networkOperator.substring(0, 3));
            mobileNetworkSignalInfo.networkMnc = Integer.parseInt(networkOperator.substring(3, networkOperator.length()));
        } catch (Exception exc) {
        }

        mobileNetworkSignalInfo.simOperatorName = telMan.getSimOperatorName();
        mobileNetworkSignalInfo.simCountryIso = telMan.getSimCountryIso();
        // Same split for the SIM operator, so 12345 gives MCC 123 and MNC 45.
        String simOperator = telMan.getSimOperator();
        try {
            mobileNetworkSignalInfo.simMcc = Integer.parseInt(simOperator.substring(0, 3));
            mobileNetworkSignalInfo.simMnc = Integer.parseInt(simOperator.substring(3, simOperator.length()));
        } catch (Exception exc) {
        }

        // These come from the app's resource configuration, not from this subscription's
        // TelephonyManager.
        mobileNetworkSignalInfo.resourcesMnc = this.context.getApplicationContext().getResources().getConfiguration().mnc;

        mobileNetworkSignalInfo.resourcesMcc = this.context.getApplicationContext().getResources().getConfiguration().mcc;
    }

    /**
     * refreshSubscriptionListeners rebuilds the per-subscription listeners when the
     * subscriptions or the granted permissions have changed.
     */
    public void refreshSubscriptionListeners() {
        // Synchronizes on this, the same lock the task in startSignalUpdates takes, so the list
        // isn't rebuilt while that task is iterating over it.
        synchronized (this) {
            // Leaves the existing listeners alone when subscriptionsChanged finds no difference in
            // count, ids or permission state.
            if (!subscriptionsChanged()) {
                return;
            }
            SubscriptionManager subMan = getSubscriptionManager(this.context);

            // Old listeners are unregistered before the list is cleared, because once it is
            // cleared they can no longer be reached to stop them.
            if (telephonyManager != null) {
                // We have to deregister the listeners with the TelephonyManger
                for (SignalStateListener listener : subscriptionListeners) {
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                }
            }
            subscriptionListeners.clear();
            // With no SubscriptionManager, or without READ_PHONE_STATE, a single listener for the
            // default subscription is made; otherwise there is one per active subscription. New
            // listeners are not registered here; startSignalUpdates registers them.
            if (subMan == null) {
                SignalStateListener listener = new SignalStateListener(this.context, subscriptionHelper.getDefaultSubscriptionId());
                subscriptionListeners.add(listener);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // If getSubscriptionInfos returns null the list stays empty, so the next
                // subscriptionsChanged call reports a size difference unless getSimCount is zero.
                SubscriptionInfo[] activeSubs = SignalMonitor.getSubscriptionInfos(this.context, subMan);
                if (activeSubs != null) {
                    for (int i = 0; i < activeSubs.length; i++) {
                        SubscriptionInfo subInfo = activeSubs[i];
                        SignalStateListener listener = new SignalStateListener(this.context, subInfo.getSubscriptionId());
                        subscriptionListeners.add(listener);
                    }
                }

            } else {
                SignalStateListener listener = new SignalStateListener(this.context, subscriptionHelper.getDefaultSubscriptionId());
                subscriptionListeners.add(listener);
            }
        }
    }

    /**
     * Wraps a CellInfo's identity in CellIdentityBase according to its runtime type. TD-SCDMA and
     * NR need Q or later, and a null or any other type gives null.
     */
    public CellIdentityBase toCellIdentity(CellInfo cellInfo) {
        if (cellInfo instanceof CellInfoGsm) {
            return new CellIdentityBase(((CellInfoGsm) cellInfo).getCellIdentity());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
            return new CellIdentityBase(((CellInfoTdscdma) cellInfo).getCellIdentity());
        } else if (cellInfo instanceof CellInfoCdma) {
            return new CellIdentityBase(((CellInfoCdma) cellInfo).getCellIdentity());
        } else if (cellInfo instanceof CellInfoLte) {
            return new CellIdentityBase(((CellInfoLte) cellInfo).getCellIdentity());
        } else if (cellInfo instanceof CellInfoWcdma) {
            return new CellIdentityBase(((CellInfoWcdma) cellInfo).getCellIdentity());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
            return new CellIdentityBase(((CellInfoNr) cellInfo).getCellIdentity());
        }

        return null;
    }

    /**
     * Returns the cached array, or rebuilds it from scratch when it is missing or
     * subscriptionsChanged reports a change.
     */
    public SparseArray<MNSIDataForSubscriber> getSubscriptionData(Context context) {
        // Creates and populates SparseArray<MNSIDataForSubscriber> if necessary, returns it either way.
        if (subscriptionSignalData == null || subscriptionsChanged()) {
            subscriptionSignalData = new SparseArray<>();
            // Below LOLLIPOP_MR1, or without READ_PHONE_STATE, only the default subscription gets
            // an entry, keyed by its id and using the default SIM slot.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                subscriptionSignalData.put(subscriptionHelper.getDefaultSubscriptionId(), new MNSIDataForSubscriber(subscriptionHelper.getDefaultSubscriptionId(), subscriptionHelper.getDefaultSimSlot()));
            } else {
                SubscriptionManager subMan = getSubscriptionManager(context);
                // The default entry is put first and then each active subscription by id.
                // SparseArray.put replaces the value for an equal key, so when the default is also
                // active, its entry is replaced by one carrying that subscription's slot index.
                subscriptionSignalData.put(subscriptionHelper.getDefaultSubscriptionId(), new MNSIDataForSubscriber(subscriptionHelper.getDefaultSubscriptionId(), subscriptionHelper.getDefaultSimSlot()));
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    SubscriptionInfo[] activeSubs = SignalMonitor.getSubscriptionInfos(context, subMan);
                    if (activeSubs != null) {
                        for (int i = 0; i < activeSubs.length; i++) {
                            SubscriptionInfo subInfo = activeSubs[i];
                            subscriptionSignalData.put(subInfo.getSubscriptionId(), new MNSIDataForSubscriber(subInfo.getSubscriptionId(), subInfo.getSimSlotIndex()));
                        }
                    }
                }
            }
        }
        return subscriptionSignalData;
    }

    /**
     * For GSM, CDMA, LTE and NR, the CellInfo and the strength must be of the same technology, for
     * example CellInfoLte with CellSignalStrengthLte; otherwise, and for a null or a TD-SCDMA
     * cell, null is returned.
     */
    public MobileNetworkSignalInfo buildSignalInfo(CellInfo cellInfo, CellSignalStrength signalStrength) {
        if (cellInfo == null || signalStrength == null)
            return null;

        if (cellInfo instanceof CellInfoGsm && signalStrength instanceof CellSignalStrengthGsm) {
            return new MobileNetworkSignalInfo(((CellInfoGsm) cellInfo).getCellIdentity(), (CellSignalStrengthGsm) signalStrength);
        } else if (cellInfo instanceof CellInfoCdma && signalStrength instanceof CellSignalStrengthCdma) {
            return new MobileNetworkSignalInfo(((CellInfoCdma) cellInfo).getCellIdentity(), (CellSignalStrengthCdma) signalStrength);

        } else if (cellInfo instanceof CellInfoLte && signalStrength instanceof CellSignalStrengthLte) {
            return new MobileNetworkSignalInfo(((CellInfoLte) cellInfo).getCellIdentity(), (CellSignalStrengthLte) signalStrength);

        } else if (cellInfo instanceof CellInfoWcdma) {

            // WCDMA records get extra fields beyond what the constructor fills: dBm, ASU, the bit
            // error rate, and the cell's CID, LAC and PSC.
            CellIdentityWcdma cellIdentity = ((CellInfoWcdma) cellInfo).getCellIdentity();

            CellSignalStrengthWcdma wcdmaSigStr = (CellSignalStrengthWcdma) signalStrength;
            MobileNetworkSignalInfo newItem = new MobileNetworkSignalInfo(cellIdentity, wcdmaSigStr);
            newItem.wcdmaDbm = wcdmaSigStr.getDbm();
            newItem.wcdmaAsu = wcdmaSigStr.getAsuLevel();

            // Pulls the bit error rate from the wdcmaSigStr.toString() "high level parse".
            String wcdmaSigStrStr = wcdmaSigStr.toString();
            // The bit error rate is read from the text form. Everything after the first "ber="
            // must parse as an integer, so text ending in ber=3 gives 3, while any trailing text
            // makes parseInt fail and leaves the field unset.
            int betIndex = wcdmaSigStrStr.indexOf("ber=");
            if (betIndex != -1) {
                // Adding 4 skips the four characters of "ber=" itself.
                String betStr = wcdmaSigStrStr.substring(betIndex + 4);
                try {
                    newItem.wcdmaBitErrorRate = Integer.parseInt(betStr);
                } catch (NumberFormatException nfe) {
                    // We're not really getting a bit error rate.  Presumably it's not available on
                    // this phone.
                }
            }
            newItem.wcdmaCid = cellIdentity.getCid();
            newItem.wcdmaLac = cellIdentity.getLac();
            newItem.wcdmaPsc = cellIdentity.getPsc();

            return newItem;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr && signalStrength instanceof CellSignalStrengthNr) {
            CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
            // CellInfoNr.getCellIdentity is declared to return the general CellIdentity type,
            // hence the cast to CellIdentityNr.
            return new MobileNetworkSignalInfo((CellIdentityNr) cellInfoNr.getCellIdentity(), (CellSignalStrengthNr) signalStrength);
        }
        return null;
    }

    /**
     * Build a MobileNetworkSignalInfo object from a CellIdentityBase class and a
     * CellSignalStrength class.
     */
    public MobileNetworkSignalInfo buildSignalInfoFromBase(CellIdentityBase current, CellSignalStrength signalStrength) {
        // A null identity, as when no registered cell was found, or a null strength, as when
        // matchSignalStrength found no match, returns null.
        if (current == null || signalStrength == null)
            return null;

        // Cell identity type ids: 2 GSM, 3 CDMA, 4 LTE, 6 WCDMA, 7 NR.
        if (current.isCellIdentity(2)
                && signalStrength instanceof CellSignalStrengthGsm) {
            return new MobileNetworkSignalInfo(
                    (CellIdentityGsm) current.get(), (CellSignalStrengthGsm) signalStrength);
        }
        else if (current.isCellIdentity(3)
                && signalStrength instanceof CellSignalStrengthCdma) {
            return new MobileNetworkSignalInfo(
                    (CellIdentityCdma) current.get(), (CellSignalStrengthCdma) signalStrength);
        }
        else if (current.isCellIdentity(4)
                && signalStrength instanceof CellSignalStrengthLte) {
            return new MobileNetworkSignalInfo(
                    (CellIdentityLte) current.get(), (CellSignalStrengthLte) signalStrength);
        }
        else if (current.isCellIdentity(6)) {
            // Mirrors the WCDMA branch of buildSignalInfo, taking CID, LAC and PSC from the
            // wrapped identity and the bit error rate from the strength's text.
            MobileNetworkSignalInfo newItem = new MobileNetworkSignalInfo(
                    (CellIdentityWcdma) current.get(), (CellSignalStrengthWcdma) signalStrength);
            CellSignalStrengthWcdma wcdmaSigStr = (CellSignalStrengthWcdma) signalStrength;
            newItem.wcdmaDbm = wcdmaSigStr.getDbm();
            newItem.wcdmaAsu = wcdmaSigStr.getAsuLevel();
            String wcdmaSigStrStr = wcdmaSigStr.toString();
            int betIndex = wcdmaSigStrStr.indexOf("ber=");
            if (betIndex != -1) {
                String betStr = wcdmaSigStrStr.substring(betIndex + 4);
                try {
                    newItem.wcdmaBitErrorRate = Integer.parseInt(betStr);
                } catch (NumberFormatException nfe) {
                }
            }
            CellIdentityWcdma cellIdentity = (CellIdentityWcdma) current.get();
            newItem.wcdmaCid = cellIdentity.getCid();
            newItem.wcdmaLac = cellIdentity.getLac();
            newItem.wcdmaPsc = cellIdentity.getPsc();
            return newItem;

        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && current.isCellIdentity(7)
                && signalStrength instanceof CellSignalStrengthNr) {
            return new MobileNetworkSignalInfo((CellIdentityNr) current.get(), (CellSignalStrengthNr) signalStrength);
        }
        return null;
    }

    /**
     * Returns null for a null or empty list or when no cell is registered. When two or more are
     * registered and one is LTE, the first LTE cell is returned; otherwise the first registered
     * cell. For example, registered [WCDMA, LTE] gives the LTE cell, and [WCDMA, GSM] gives the
     * WCDMA cell.
     */
    public CellInfo pickRegisteredCell(List<CellInfo> cellInfo) {
        ArrayList<CellInfo> registeredInfos = new ArrayList<>();
        CellInfo current = null;
        if (cellInfo == null || cellInfo.isEmpty())
            return current;

        for (int i = 0; i < cellInfo.size(); i++) {
            if (cellInfo.get(i).isRegistered()) {
                registeredInfos.add(cellInfo.get(i));
            }
        }

        // The LTE preference applies only when at least two cells are registered; with a single
        // registered cell this loop is skipped and the fallback below returns it.
        if (registeredInfos.size() > 1) {
            /* now search the array list by priority */
            for (CellInfo cellInfo1 : registeredInfos) {
                if (cellInfo1 instanceof CellInfoLte) {
                    current = cellInfo1;
                    break;
                }
            }
        }
        if (current == null && registeredInfos.size() > 0) {
            current = registeredInfos.get(0);
        }
        return current;
    } // End pickRegisteredCell(List<CellInfo> cellInfo)

    /**
     * Returns the strength part of a CellInfo by runtime type. TD-SCDMA has no branch, so a
     * TD-SCDMA cell gives null here, and buildSignalInfo then returns null.
     */
    public CellSignalStrength getSignalStrength(CellInfo cellInfo) {
        if (cellInfo == null)
            return null;

        if (cellInfo instanceof CellInfoGsm) {
            return ((CellInfoGsm) cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoCdma) {
            return ((CellInfoCdma) cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoLte) {
            return ((CellInfoLte) cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoWcdma) {
            return ((CellInfoWcdma) cellInfo).getCellSignalStrength();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
            return ((CellInfoNr) cellInfo).getCellSignalStrength();
        } else return null;
    }

    /**
     * Given a new signal strength and current cells as parameters, try to find the matching
     * signal strength that matches the signalStrength values with the cell types current, that
     * could be returned as an array.
     *
     * @param current        the current set of Cell identities reported by the signal strength
     * @param signalStrength the newly reported signal strengths from possibly several cell
     *                       technologies just received from a phone update.
     * @return the CellSignalStrength that is associated with the current cells.
     */
    public CellSignalStrength matchSignalStrength(CellIdentityBase current, SignalStrength signalStrength) {
        // Returns null below Q, since SignalStrength.getCellSignalStrengths exists only from Q on;
        // refreshSignal calls this only above Q.
        if (current == null || signalStrength == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return null;
        // Cell identity type ids: 2 GSM, 3 CDMA, 4 LTE, 5 TD-SCDMA, 6 WCDMA, 7 NR.
        List<CellSignalStrength> subStrengths = signalStrength.getCellSignalStrengths();
        // Returns the first strength, in list order, whose technology matches the identity's type
        // id. For example, an LTE identity with strengths [NR, LTE] returns the LTE entry; with no
        // match the loop ends and null is returned.
        for (CellSignalStrength subStr : subStrengths) {
            if (current.isCellIdentity(2) &&
                    (subStr instanceof CellSignalStrengthGsm)) {
                return subStr;
            } else if (current.isCellIdentity(3) &&
                    (subStr instanceof CellSignalStrengthCdma)) {
                return subStr;
            } else if (current.isCellIdentity(4) &&
                    (subStr instanceof CellSignalStrengthLte)) {
                return subStr;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    current.isCellIdentity(5) &&
                    (subStr instanceof CellSignalStrengthTdscdma)) {
                return subStr;
            } else if (current.isCellIdentity(6) &&
                    (subStr instanceof CellSignalStrengthWcdma)) {
                return subStr;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    current.isCellIdentity(7) &&
                    (subStr instanceof CellSignalStrengthNr)) {
                return subStr;
            }
        }
        return null;
    } // End matchSignalStrength(CellIdentityBase current, SignalStrength signalStrength)

    // returns, and possibly creates and returns, a SubscriptionManager
    public SubscriptionManager getSubscriptionManager(Context context) {
        // Looked up once, and only from LOLLIPOP_MR1 on; below that it stays null, and
        // refreshSubscriptionListeners then falls back to the default subscription.
        // SubscriptionManager.from is tried when getSystemService returns null.
        if(subscriptionManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ){
            subscriptionManager = (SubscriptionManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if(subscriptionManager == null) {
                subscriptionManager = SubscriptionManager.from(context.getApplicationContext());
            }
        }
        return subscriptionManager;
    } // end getSubscriptionManager()


    public Boolean changed = false;
    /**
     * subscriptionsChanged returns true if any of the following are true:
     * - subscriptionListeners ArrayList is not the same length as the SubscriptionHelper one.
     * - The subscriptionIDs in subscriptionListeners is different than from SubscriptionHelper
     * - A listener was set up with a different permission state than the current one.
     */
    public final boolean subscriptionsChanged() {
        // A mismatch between the listener count and getSimCount is reported first, before any
        // permission or id comparison.
        if(subscriptionListeners.size() != subscriptionHelper.getSimCount()) {
            return true;
        }
        // Collect the ids of the active subscriptions, or Integer.MAX_VALUE if none are known.
        SignalMonitor helper = this.subscriptionHelper;
        // Uses the helper's own SubscriptionManager and context here, not this class's cached
        // subscriptionManager.
        SubscriptionManager subMan = helper.getSubscriptionManager(helper.context);
        int[] subIds;
        if (subMan != null && ContextCompat.checkSelfPermission(helper.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            SubscriptionInfo[] activeSubs = SignalMonitor.getSubscriptionInfos(helper.context, subMan);
            if (activeSubs != null) {
                subIds = new int[activeSubs.length];
                for (int i = 0; i < activeSubs.length; i++) {
                    subIds[i] = activeSubs[i].getSubscriptionId();
                }
            } else {
                subIds = new int[]{Integer.MAX_VALUE};
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N on, without READ_PHONE_STATE, the static default id is used; -1 means no
            // default subscription is set.
            int defaultSubscriptionId = SubscriptionManager.getDefaultSubscriptionId();
            if (defaultSubscriptionId != -1) {
                subIds = new int[]{defaultSubscriptionId};
            } else {
                subIds = new int[]{Integer.MAX_VALUE};
            }
        } else {
            subIds = new int[]{Integer.MAX_VALUE};
        }
        // Sized to the number of active ids, and both arrays are sorted before comparing position
        // by position. For example, active ids [3, 1] and listener ids [1, 3] both sort to [1, 3]
        // and count as unchanged.
        int[] signalSubs = new int[subIds.length];
        for(int i=0; i < subscriptionListeners.size(); i++) {
            signalSubs[i] = subscriptionListeners.get(i).subscriberId;
            // A listener set up under a different permission state has to be replaced.
            boolean currentDisplayInfo = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if(subscriptionListeners.get(i).displayInfoEnabled != currentDisplayInfo) {
                return true;
            }
            boolean currentServiceState = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if(subscriptionListeners.get(i).serviceStateEnabled != currentServiceState ) {
                return true;
            }
        }
        Arrays.sort(subIds);
        Arrays.sort(signalSubs);
        for(int i = 0; i < subIds.length; i++) {
            if (subIds[i] != signalSubs[i]) {
                return true;
            }
        }

        return false;
    }
    /**
     * Starts a dedicated HandlerThread on the first call and posts one task to it; later calls do
     * nothing because handler is already set. The task acts only when a mobile NetworkInfo exists,
     * and then re-registers every listener with the telephony service.
     */
    public void startSignalUpdates() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("NetworkUtilityThread");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mNetwork = (connectivityManager != null ? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null);
                    if (mNetwork != null) {
                        // Holds the collector's lock, so refreshSubscriptionListeners, which
                        // synchronizes on the same object, can't change the list during this pass.
                        synchronized (SignalInfoCollector.this) {
                            // Unregisters every current listener before
                            // refreshSubscriptionListeners may replace the list; on the first run
                            // telephonyManager is still null, so this step is skipped.
                            if (telephonyManager != null) {
                                Iterator<SignalStateListener> i = subscriptionListeners.iterator();
                                while (i.hasNext()) {
                                    SignalStateListener listener = i.next();
                                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                                }
                            }
                            refreshSubscriptionListeners();
                            // Service state, data connection state and signal strengths are always
                            // requested. Display info changes are added only on exactly R with
                            // READ_PHONE_STATE, and cell location and cell info only with coarse
                            // location.
                            int listenerFlag = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                                listenerFlag |= PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
                            }
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                listenerFlag |= PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO;
                            }
                            listenerFlag |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
                            // Fetched only here, after the unregister step above, so
                            // telephonyManager becomes non-null only after the first pass.
                            telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                            Iterator<SignalStateListener> j = subscriptionListeners.iterator();
                            while (j.hasNext()) {
                                SignalStateListener listener = j.next();
                                // Remember the permission state the listener was registered with.
                                listener.displayInfoEnabled = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                                listener.serviceStateEnabled = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

                                try {
                                    // From N on, each listener is bound to its own subscription
                                    // through createForSubscriptionId; before N, all of them
                                    // listen on the default manager. If listen throws a
                                    // SecurityException, the exception is ignored and that
                                    // listener stays unregistered.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        telephonyManager.createForSubscriptionId(listener.subscriberId).listen(listener, listenerFlag);
                                    } else {
                                        telephonyManager.listen(listener, listenerFlag);
                                    }
                                } catch (SecurityException exception) {
                                }
                                // From S on, with READ_PHONE_STATE, a DisplayInfoCallback is also
                                // registered for each listener. The null check stops a listener
                                // from being registered twice across passes, and the assignment
                                // inside the call records the callback.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && listener.displayInfoCallback == null) {
                                    try {
                                        telephonyManager.createForSubscriptionId(listener.subscriberId).registerTelephonyCallback(listener.executor, listener.displayInfoCallback = listener.new DisplayInfoCallback());
                                    } catch (SecurityException exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            }

                        }
                    }
                }
            });
        }
    } // end startSignalUpdates()

    public void setDisplayInfo(int subscriptionId, TelephonyDisplayInfo telephonyDisplayInfo) {
        // Goes through getSubscriptionData, so a change in subscriptions rebuilds the array before
        // the value is stored.
        SparseArray<MNSIDataForSubscriber> subscriptionSignalData = getSubscriptionData(this.context);
        if(subscriptionSignalData == null) return;

        // refreshSignal needs this value above Q; on R and later the subscription's entry also
        // processes it.
        subscriptionSignalData.get(subscriptionId).newestTelephonyDisplayInfo = telephonyDisplayInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            subscriptionSignalData.get(subscriptionId).processTelephonyDisplayInfo(telephonyDisplayInfo);
        }
    } // end setDisplayInfo(int subscriptionId, TelephonyDisplayInfo telephonyDisplayInfo)

}
