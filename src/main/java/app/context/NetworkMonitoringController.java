/*
 * Turns per-subscription radio state (signal strength, cell info, service state, display info and
 * tower info) into MobileNetworkSignalInfo records stamped with telephony, roaming and location
 * data, and stores them through DatabaseHelper. storeCellTowerInfo and storeLocation both call
 * checkToCreateMNSI, which decides whether a subscription's MNSIDataForSubscriber holds enough
 * data, builds the record with createSignalInfos, checks it and saves it with saveMNSIRecord. A
 * record whose location is too far from its own timestamp is queued, and storeLocation retries it
 * once a newer location arrives. The singleton's shared state is the subscriber cache from
 * getSubscriberData, the current location and the record queues.
 */
package app.context;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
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
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import app.export.DatabaseHelper;

import com.pelmelix.sdk.events.MultipleRegisteredCellInfoEvent;
import com.pelmelix.sdk.interfaces.listener.NetworkInfoListener;
import com.pelmelix.sdk.network.NetworkUtils;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MnsiCompletenessChecker;
import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.NetworkDataUtility;
import com.pelmelix.sdk.utility.NetworkDiagnosticRunner;
import com.pelmelix.sdk.utility.NetworkStateMonitor;
import com.pelmelix.sdk.utility.PermissionChecker;
import com.pelmelix.sdk.utility.SignalStrengthReader;
import com.pelmelix.sdk.utility.StackTraceFormatter;
import com.pelmelix.sdk.utility.TimeZoneName;
import com.pelmelix.sdk.vo.CellIdentityBase;
import com.pelmelix.sdk.vo.CellTowerInfo;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestConfig;
import com.pelmelix.sdk.vo.TrafficCounters;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One process-wide instance is reached through getInstance. All fields are public and are changed
 * in place by the methods below; only applyLocation and saveQueuedRecords synchronize on the
 * instance.
 */
public class NetworkMonitoringController {

    /**
     * Set only by getInstance, after the constructor has returned.
     */
    public static NetworkMonitoringController instance;
    /**
     * Holds the application context rather than the caller's context, so a passed Activity is not
     * kept alive by the singleton.
     */
    public WeakReference<Context> contextRef;
    public NetworkStateMonitor networkStateMonitor;
    public static M2SdkLogger logger = M2SdkLogger.getLogger();
    public DatabaseHelper database;
    public NetworkDataUtility trafficMonitor;

    /**
     * Buffer drained by saveQueuedRecords, which inserts every element except the last and then
     * keeps only that last one.
     */
    public CopyOnWriteArrayList<MobileNetworkSignalInfo> signalInfos = new
            CopyOnWriteArrayList<>();
    /**
     * May be null; checkToCreateMNSI checks it first and then calls signalStrengthChanged on each
     * listener for each complete record. The copy-on-write list lets that loop run while listeners
     * are added or removed.
     */
    public CopyOnWriteArrayList<NetworkInfoListener> networkInfoListeners;
    /**
     * Best location found so far, replaced by updateLocation. While it is null, checkToCreateMNSI
     * creates no records and storeLocation returns early.
     */
    public LocationEx location;

    /**
     * Wall-clock millis at which the last diagnostic test was started. The initial 0 lets the
     * first qualifying saved record start a test at once.
     */
    public long lastNdtTestTime = 0;

    /**
     * Last saved record for each network type, keyed by info.getNetworkType(); a later save of the
     * same type replaces the entry.
     */
    public SparseArray<MobileNetworkSignalInfo> recentSignalInfos = new SparseArray<>();
    public LocationCollector locationHelper = null;
    public SubscriptionManager subscriptionManager = null;
    /**
     * Cache keyed by subscription id, built lazily by getSubscriberData and rebuilt whenever the
     * set of active subscriptions changes.
     */
    public SparseArray<MNSIDataForSubscriber> subscriberData = null;
    /**
     * Records that passed the completeness check but were not saved; storeLocation retries them
     * with a newer location or drops them after 30 seconds.
     */
    public CopyOnWriteArrayList<MobileNetworkSignalInfo> queuedSignalInfos = new
            CopyOnWriteArrayList<>();

    /**
     * The guard throws when an instance already exists. getInstance avoids this by constructing
     * only while instance is null, and it assigns instance only after the constructor returns.
     */
    public NetworkMonitoringController(Context context) throws Exception {
        if (instance != null)
            throw new Exception("This is a singleton.  Only one instance should be created.");

        // Every later contextRef.get() call depends on this application context.
        contextRef = new WeakReference<>(context.getApplicationContext());

        NetworkDiagnosticRunner.getInstance(contextRef.get());
        networkStateMonitor = NetworkStateMonitor.getInstance();
        database = DatabaseHelper.getInstance(context);
        trafficMonitor = NetworkDataUtility.getInstance(context);
        locationHelper = LocationCollector.getInstance();
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances. If the constructor
     * throws, the error is logged and null is returned, and the next call tries again.
     */
    public static synchronized NetworkMonitoringController getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new NetworkMonitoringController(context);
            } catch (Exception e) {
                logger.e("NetworkMonitoringController", "Error - " + e.getMessage());
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Returns the registered cell to treat as serving. With more than one registered cell the
     * first LTE one wins; otherwise the first registered cell wins. Examples: [NR registered, LTE
     * registered] gives LTE, [NR registered] gives NR, and a null, empty or all-unregistered list
     * gives null.
     */
    public CellInfo pickPrimaryCellInfo(List<CellInfo> allCellInfo) {
        ArrayList<CellInfo> registeredCellInfo = new ArrayList<>();
        CellInfo primaryCellInfo = null;

        if (allCellInfo != null && !allCellInfo.isEmpty()) {

            for (int index = 0; index < allCellInfo.size(); ++index) {
                if (allCellInfo.get(index).isRegistered())
                    registeredCellInfo.add(allCellInfo.get(index));
            }

            // The LTE preference applies only when there is a choice; with a single registered
            // cell, index 0 is used below.
            if (registeredCellInfo.size() > 1) {
                for (CellInfo ci : registeredCellInfo) {
                    if (ci instanceof CellInfoLte) {
                        primaryCellInfo = ci;
                        break;
                    }
                }
            }

            if (primaryCellInfo == null && registeredCellInfo.size() > 0) {
                primaryCellInfo = registeredCellInfo.get(0);
            }
        }

        return primaryCellInfo;
    }

    /**
     * Returns the CellSignalStrength within the given SignalStrength whose technology matches the
     * given CellIdentityBase, if found.
     *
     * @param ci - CellIdentity that matches the SignalStrength we are searching for
     * @param ss - SignalStrength to search
     * @return - SignalStrength that matches the given CellIdentity.
     */
    public CellSignalStrength matchSignalStrength(CellIdentityBase ci, SignalStrength ss) {
        // SignalStrength.getCellSignalStrengths is available only from API level Q, so older
        // devices always get null here.
        if (ci == null || ss == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return null;

        // Returns the first entry whose class matches the identity's technology, in list order. An
        // LTE identity against [Nr, Lte] returns the Lte entry; an identity with no matching entry
        // gives null.
        for (CellSignalStrength css : ss.getCellSignalStrengths()) {
            if (
                    (ci.isCellIdentity(CellIdentityBase.CELL_IDENTITY_GSM) &&
                            css instanceof CellSignalStrengthGsm) ||
                            (ci.isCellIdentity(CellIdentityBase.CELL_IDENTITY_CDMA) &&
                                    css instanceof CellSignalStrengthCdma) ||
                            (ci.isCellIdentity(CellIdentityBase.CELL_IDENTITY_LTE) &&
                                    css instanceof CellSignalStrengthLte) ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                    && ci.isCellIdentity(CellIdentityBase.CELL_IDENTITY_TDSCDMA)
                                    && css instanceof CellSignalStrengthTdscdma) ||
                            (ci.isCellIdentity(CellIdentityBase.CELL_IDENTITY_WCDMA) &&
                                    css instanceof CellSignalStrengthWcdma) ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                    && ci.isCellIdentity(CellIdentityBase.CELL_IDENTITY_NR)
                                    && css instanceof CellSignalStrengthNr)
            ) {
                return css;
            }

        }
        return null;
    }

    /**
     * Wraps the identity of a GSM, TD-SCDMA, CDMA, LTE, WCDMA or NR cell; TD-SCDMA and NR are
     * recognised only from API Q. A null or unrecognised CellInfo fails every instanceof test and
     * yields null.
     */
    public CellIdentityBase toCellIdentityBase(CellInfo ci) {

        if (ci instanceof CellInfoGsm)
            return new CellIdentityBase(((CellInfoGsm) ci).getCellIdentity());
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci instanceof CellInfoTdscdma)
            return new CellIdentityBase(((CellInfoTdscdma) ci).getCellIdentity());
        else if (ci instanceof CellInfoCdma)
            return new CellIdentityBase(((CellInfoCdma) ci).getCellIdentity());
        else if (ci instanceof CellInfoLte)
            return new CellIdentityBase(((CellInfoLte) ci).getCellIdentity());
        else if (ci instanceof CellInfoWcdma)
            return new CellIdentityBase(((CellInfoWcdma) ci).getCellIdentity());
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci instanceof CellInfoNr)
            return new CellIdentityBase(((CellInfoNr) ci).getCellIdentity());

        return null;
    }

    /**
     * Builds a record from a cell and its strength. The GSM, CDMA, LTE and NR branches require the
     * strength to be of the same technology as the cell. The WCDMA branch also copies dBm, ASU,
     * bit error rate, CID, LAC and PSC into the flat fields. When no branch applies, the result is
     * null.
     */
    public MobileNetworkSignalInfo createSignalInfo(CellInfo ci, CellSignalStrength css) {
        if (ci == null || css == null)
            return null;

        MobileNetworkSignalInfo info = null;

        if (ci instanceof CellInfoGsm && css instanceof CellSignalStrengthGsm) {
            return new MobileNetworkSignalInfo(((CellInfoGsm) ci).getCellIdentity(),
                    (CellSignalStrengthGsm) css);
        }

        if (ci instanceof CellInfoCdma && css instanceof CellSignalStrengthCdma) {
            return new MobileNetworkSignalInfo(((CellInfoCdma) ci).getCellIdentity(),
                    (CellSignalStrengthCdma) css);
        }

        if (ci instanceof CellInfoLte && css instanceof CellSignalStrengthLte) {
            return new MobileNetworkSignalInfo(((CellInfoLte) ci).getCellIdentity(),
                    (CellSignalStrengthLte) css);
        }

        if (ci instanceof CellInfoWcdma) {
            // cast to WCDMA cell info to get the cell identity
            CellIdentityWcdma id = ((CellInfoWcdma) ci).getCellIdentity();
            CellSignalStrengthWcdma wcdma = (CellSignalStrengthWcdma) css;
            info = new MobileNetworkSignalInfo(id, wcdma);

            info.wcdmaDbm = wcdma.getDbm();
            info.wcdmaAsu = wcdma.getAsuLevel();
            // The bit error rate is parsed from the toString text, taking everything after "ber="
            // up to the end. "ber=99" at the end gives 99; if any text follows the number,
            // parseInt throws and the field keeps its constructed value.
            String infoStr = wcdma.toString();
            int berStart = infoStr.indexOf("ber=");
            if (berStart != -1) {
                try {
                    info.wcdmaBitErrorRate = Integer.parseInt(infoStr.substring(berStart + 4));
                } catch (NumberFormatException nfe) {
                    //Do nothing
                }
            }
            // Copies the CID, LAC and PSC from the identity into the flat WCDMA fields of the
            // record.
            info.wcdmaCid = id.getCid();
            info.wcdmaLac = id.getLac();
            info.wcdmaPsc = id.getPsc();

            return info;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci instanceof CellInfoNr &&
                css instanceof CellSignalStrengthNr)
            return new MobileNetworkSignalInfo((CellIdentityNr) ((CellInfoNr) ci).getCellIdentity(),
                    (CellSignalStrengthNr) css);

        return info;
    }

    /**
     * Used on the API R-and-up path, where the identity comes from the service state and may carry
     * PCI and TAC values set on the wrapper in createSignalInfos. Technology matching follows
     * createSignalInfo, except that the WCDMA branch here also requires a WCDMA strength. Returns
     * null when nothing matches.
     */
    public MobileNetworkSignalInfo createSignalInfoFromIdentity(CellIdentityBase ci,
                                                                CellSignalStrength css) {
        if (ci == null || css == null)
            return null;

        MobileNetworkSignalInfo info = null;

        if (ci.isCellIdentity(CellIdentityBase.CELL_IDENTITY_GSM) &&
                css instanceof CellSignalStrengthGsm) {
            return new MobileNetworkSignalInfo((CellIdentityGsm) ci.get(),
                    (CellSignalStrengthGsm) css);
        }

        if (ci.isCellIdentity(CellIdentityBase.CELL_IDENTITY_CDMA) &&
                css instanceof CellSignalStrengthCdma) {
            return new MobileNetworkSignalInfo((CellIdentityCdma) ci.get(),
                    (CellSignalStrengthCdma) css);
        }

        if (ci.isCellIdentity(CellIdentityBase.CELL_IDENTITY_LTE) &&
                css instanceof CellSignalStrengthLte) {
            info = new MobileNetworkSignalInfo((CellIdentityLte) ci.get(),
                    (CellSignalStrengthLte) css);

            // A PCI or TAC of 0 is treated as unknown and is filled from the wrapper's getPCI or
            // getTAC. For LTE, both the flat field and the cellTowerInfo copy are updated so they
            // stay equal.
            if (info.ltePci == 0) {
                info.cellTowerInfo.ltePci = ci.getPCI();
                info.ltePci = ci.getPCI();
            }

            if (info.lteTac == 0) {
                info.cellTowerInfo.lteTac = ci.getTAC();
                info.lteTac = ci.getTAC();
            }

            return info;
        }

        if (ci.isCellIdentity(CellIdentityBase.CELL_IDENTITY_WCDMA) &&
                css instanceof CellSignalStrengthWcdma) {
            // cast to WCDMA cell info to get the cell identity
            CellSignalStrengthWcdma wcdma = (CellSignalStrengthWcdma) css;
            info = new MobileNetworkSignalInfo((CellIdentityWcdma) ci.get(), wcdma);

            info.wcdmaDbm = wcdma.getDbm();
            info.wcdmaAsu = wcdma.getAsuLevel();
            String infoStr = wcdma.toString();
            int berStart = infoStr.indexOf("ber=");
            if (berStart != -1) {
                try {
                    info.wcdmaBitErrorRate = Integer.parseInt(infoStr.substring(berStart + 4));
                } catch (NumberFormatException nfe) {
                    //Do nothing
                }
            }
            CellIdentityWcdma id = (CellIdentityWcdma) ci.get();
            info.wcdmaCid = id.getCid();
            info.wcdmaLac = id.getLac();
            info.wcdmaPsc = id.getPsc();

            return info;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci.isCellIdentity(CellIdentityBase.CELL_IDENTITY_NR) &&
                css instanceof CellSignalStrengthNr) {
            info = new MobileNetworkSignalInfo((CellIdentityNr) ci.get(), (CellSignalStrengthNr) css);
            // For NR, only the cellTowerInfo fields are backfilled; the record has no flat NR PCI
            // or TAC field in this code.
            if (info.cellTowerInfo.nrPci == 0) {
                info.cellTowerInfo.nrPci = ci.getPCI();
            }
            if (info.cellTowerInfo.nrTac == 0) {
                info.cellTowerInfo.nrTac = ci.getTAC();
            }

            return info;
        }

        return info;
    }

    /**
     * Lower-case technology label used by checkToCreateMNSI as a duplicate-detection key. TD-SCDMA
     * needs API Q and NR needs API R. Null or unrecognised identities all map to "", so two of
     * them count as the same technology.
     */
    public final String getNetworkTypeName(CellIdentity ci) {
        if (ci instanceof CellIdentityGsm) {
            return "gsm";
        } else if (ci instanceof CellIdentityWcdma) {
            return "wcdma";
        } else if (ci instanceof CellIdentityLte) {
            return "lte";
        } else if (ci instanceof CellIdentityCdma) {
            return "cdma";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci instanceof CellIdentityTdscdma) {
            return "tdscdma";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ci instanceof CellIdentityNr) {
            return "nr";
        }

        return "";
    }

    /**
     * Same mapping for CellInfo objects, used by the cell-info pass of checkToCreateMNSI. An
     * unrecognised type also returns "", so two unknown registered cells collide under one key.
     */
    public final String getCellInfoTypeName(CellInfo ci) {
        if (ci instanceof CellInfoGsm) {
            return "gsm";
        } else if (ci instanceof CellInfoWcdma) {
            return "wcdma";
        } else if (ci instanceof CellInfoLte) {
            return "lte";
        } else if (ci instanceof CellInfoCdma) {
            return "cdma";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci instanceof CellInfoTdscdma) {
            return "tdscdma";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ci instanceof CellInfoNr) {
            return "nr";
        }

        return "";
    }

    /**
     * Builds at most one record for a subscription. With coarse location permission, API Q and
     * below (or simulateError) use the primary cell from newestCellInfo with its own strength.
     * Above Q, the method uses the first registered identity in the service state, backfills
     * PCI/TAC from the primary cell and matches it against newestSignalStrength. Without the
     * permission, it uses only the record taken from the SignalStrength. Returns a one-element
     * list, or null when the record is rejected or any exception occurs.
     */
    public final List<MobileNetworkSignalInfo> createSignalInfos(MNSIDataForSubscriber mnsiData, boolean simulateError) {
        List<MobileNetworkSignalInfo> mnsiList = null;
        MobileNetworkSignalInfo mnsi = null;
        CellIdentityBase prevCellIdentity = null;

        // mnsiData is dereferenced before the try block, so a null argument is not caught below
        // and propagates as a NullPointerException.
        logMessage(mnsiData.simSlot, "createMNSI mnsiDataForSubscriber " + mnsiData.toString());

        try {
            MobileNetworkSignalInfo signalInfo = null;
            // This record, read from the SignalStrength alone, is the whole result when location
            // permission is missing, and it supplies extra LTE/GSM fields on API Q and below.
            if (mnsiData.newestSignalStrength != null)
                signalInfo = SignalStrengthReader.extractSignalInfo(mnsiData.newestSignalStrength);
            ConnectivityManager cm =
                    (ConnectivityManager) SdkController.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                logger.d("NetworkMonitoringController", "Active Network = " + cm.getActiveNetwork());
            }

            // Cell info and cell identities need coarse location permission, so the cell-based
            // paths run only when it is granted.
            if (PermissionChecker.hasCoarseLocation(SdkController.appContext)) {
                CellInfo ci = pickPrimaryCellInfo(mnsiData.newestCellInfo);
                // Branches on API level: up to Q, a cell's identity and its strength both come
                // from the CellInfo list.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                        || simulateError) {
                    prevCellIdentity = toCellIdentityBase(ci);

                    // prevCellIdentity is kept for setSecondaryCellTower below.
                    mnsi = createSignalInfo(ci, getCellSignalStrength(ci));
                } else {
                    // Above Q, the "prev" identity comes from the CellInfo list and the "curr"
                    // identity from the service state. The service-state identity is used for the
                    // record, and the CellInfo identity only fills in its gaps.
                    CellIdentityBase prevCellIdentityBase = toCellIdentityBase(ci);
                    CellIdentityBase currCellIdentityBase = null;

                    // The first registered entry that has an identity wins. If none is found, curr
                    // stays null, createSignalInfoFromIdentity returns null and the whole method
                    // returns null.
                    if (mnsiData.newestServiceState != null) {
                        for (NetworkRegistrationInfo nri : mnsiData.newestServiceState.getNetworkRegistrationInfoList()) {
                            if (nri.isRegistered() && nri.getCellIdentity() != null) {
                                currCellIdentityBase = new CellIdentityBase(nri.getCellIdentity());
                                break;
                            }
                        }
                    }

                    // Backfilling happens only when both identities exist, share a technology and
                    // belong to the same operator. Example: curr LTE with PCI 0 and TAC 0, prev
                    // LTE on the same operator with PCI 123 and TAC 456: the wrapper gets PCI 123
                    // and TAC 456.
                    if (prevCellIdentityBase != null && currCellIdentityBase != null) {

                        if (currCellIdentityBase.isCellIdentity(CellIdentityBase.CELL_IDENTITY_LTE)
                                && prevCellIdentityBase.isCellIdentity(CellIdentityBase.CELL_IDENTITY_LTE)) {
                            CellIdentityLte currCellIdentityLte = (CellIdentityLte) currCellIdentityBase.get();
                            CellIdentityLte prevCellIdentityLte = (CellIdentityLte) prevCellIdentityBase.get();

                            // The values are set on the wrapper through setPCI/setTAC; the
                            // platform CellIdentityLte object itself is not changed.
                            if (currCellIdentityLte.getMobileNetworkOperator().equalsIgnoreCase(prevCellIdentityLte.getMobileNetworkOperator())) {

                                if (currCellIdentityLte.getPci() == 0 && prevCellIdentityLte.getPci() > 0) {
                                    currCellIdentityBase.setPCI(prevCellIdentityLte.getPci());
                                }

                                if (currCellIdentityLte.getTac() == 0 && prevCellIdentityLte.getTac() > 0) {
                                    currCellIdentityBase.setTAC(prevCellIdentityLte.getTac());
                                }
                            }
                        }

                        if (currCellIdentityBase.isCellIdentity(CellIdentityBase.CELL_IDENTITY_NR)
                                && prevCellIdentityBase.isCellIdentity(CellIdentityBase.CELL_IDENTITY_NR)) {
                            CellIdentityNr currCellIdentityNr = (CellIdentityNr) currCellIdentityBase.get();
                            CellIdentityNr prevCellIdentityNr = (CellIdentityNr) prevCellIdentityBase.get();

                            // NR identities are matched by comparing MCC and MNC strings
                            // separately instead of one combined operator string.
                            if (currCellIdentityNr.getMccString().equalsIgnoreCase(prevCellIdentityNr.getMccString())
                                    && currCellIdentityNr.getMncString().equalsIgnoreCase(prevCellIdentityNr.getMncString())) {

                                if (currCellIdentityNr.getPci() == 0 && prevCellIdentityNr.getPci() > 0) {
                                    currCellIdentityBase.setPCI(prevCellIdentityNr.getPci());
                                }

                                if (currCellIdentityNr.getTac() == 0 && prevCellIdentityNr.getTac() > 0) {
                                    currCellIdentityBase.setTAC(prevCellIdentityNr.getTac());
                                }
                            }
                        }
                    }

                    // This branch runs only above API Q, where matchSignalStrength can return a
                    // result.
                    CellSignalStrength cssFromCellInfo = matchSignalStrength(currCellIdentityBase,
                            mnsiData.newestSignalStrength);
                    mnsi = createSignalInfoFromIdentity(currCellIdentityBase, cssFromCellInfo);
                    // The service-state identity replaces the CellInfo one, so the secondary-cell
                    // check is made against the identity the record was built from.
                    prevCellIdentity = currCellIdentityBase;
                }
                // Records an NR secondary serving cell when the serving identity is LTE.
                setSecondaryCellTower(mnsi, prevCellIdentity, mnsiData.newestCellInfo);
                // Below R only the first branch above can have run, so these three fields from the
                // SignalStrength reading are applied on API Q and below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && signalInfo != null && mnsi != null) {
                    mnsi.lteRssnr = signalInfo.lteRssnr;
                    mnsi.lteSignalStrength = signalInfo.lteSignalStrength;
                    mnsi.gsmBitError = signalInfo.gsmBitError;
                }
            } else {
                // Without location permission the record is the SignalStrength reading, with the
                // last stored tower info attached when there is one.
                mnsi = signalInfo;
                if (mnsiData.newestCellTowerInfo != null) {
                    mnsi.cellTowerInfo = mnsiData.newestCellTowerInfo;
                }
            }

            // Rejects records with no dBm or with a positive dBm. Integer.MAX_VALUE, which the
            // platform reports for an unavailable value, is positive and so is rejected. A value
            // such as -95 passes.
            if (mnsi == null || mnsi.dbm == null || (mnsi != null && mnsi.dbm > 0)) {
                return null;
            }

            // Check roaming status
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // When there is no mobile NetworkInfo, roaming keeps the value the record was built
            // with.
            if (networkInfo != null) {
                mnsi.roaming = networkInfo.isRoaming();
            }
            // timeStamp is the reference that saveMNSIRecord compares against locationTimeStamp.
            mnsi.simSlot = mnsiData.simSlot;
            mnsi.timeStamp = System.currentTimeMillis();
            mnsi.timeZone = TimeZoneName.getTimeZoneName();

            //fill GSM/CDMA radio info
            fillTelephonyInfo(mnsi,
                    mnsiData.getTelephonyManagerForSubscriber(contextRef.get()));

            mnsi.isUsingCarrierAggregation =  mnsiData.isUsingCarrierAggregation;
            mnsi.is5GConnected = mnsiData.is5GConnected;
            // On API R and up, checkToCreateMNSI requires newestTelephonyDisplayInfo to be
            // non-null before calling this method, which this dereference relies on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mnsi.overrideNetworkType =
                        mnsiData.newestTelephonyDisplayInfo.getOverrideNetworkType();
            }

            // Location is applied last. Until a location is present, locationTimeStamp stays unset
            // and saveMNSIRecord will not save the record.
            applyLocation(mnsi);

            // The list is created only after every step has succeeded, so an exception anywhere
            // leaves mnsiList null.
            mnsiList = new ArrayList<>();
            mnsiList.add(mnsi);

        } catch (Exception e) {
            String trace = StackTraceFormatter.toStackTraceString(e);
            logger.e("Throughput", "Error: " + e.getLocalizedMessage(), trace);
            e.printStackTrace();
        }
        return mnsiList;
    }


    /**
     * Stores the newest display info for a known subscription. It does not start record creation;
     * the next checkToCreateMNSI reads it. Null info and unknown subscription ids are ignored.
     */
    public void storeDisplayInfo(int subscriberId, TelephonyDisplayInfo telephonyDisplayInfo) {
        if (telephonyDisplayInfo == null)
            return;

        // This call can rebuild the subscriber cache, and a rebuild discards every field stored
        // earlier on the old entries.
        SparseArray<MNSIDataForSubscriber> mnsiSubscriberData = getSubscriberData(SdkController.appContext);
        if (mnsiSubscriberData == null || mnsiSubscriberData.get(subscriberId) == null)
            return;

        logMessage(mnsiSubscriberData.get(subscriberId).simSlot,
                mnsiSubscriberData.get(subscriberId).subscriber + " storeDisplayInfo " + telephonyDisplayInfo.toString());

        mnsiSubscriberData.get(subscriberId).newestTelephonyDisplayInfo = telephonyDisplayInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mnsiSubscriberData.get(subscriberId).processTelephonyDisplayInfo(telephonyDisplayInfo);
        }
    }

    /**
     * Stores the newest tower info and then checks at once whether a record can be created, with
     * the diagnostic test allowed.
     */
    public void storeCellTowerInfo(int subscriberId, CellTowerInfo ctInfo) {
        SparseArray<MNSIDataForSubscriber> mnsiSubscriberData = getSubscriberData(SdkController.appContext);
        if (mnsiSubscriberData == null || mnsiSubscriberData.get(subscriberId) == null)
            return;

        logMessage(mnsiSubscriberData.get(subscriberId).simSlot,
                "storeCellTowerInfo subscriber " + subscriberId + " towerInfo " + ctInfo.toString());

        mnsiSubscriberData.get(subscriberId).newestCellTowerInfo = ctInfo;
        checkToCreateMNSI(mnsiSubscriberData.get(subscriberId).subscriber, true);
    }

    /**
     * Writes to the per-slot log held by MnsiCompletenessChecker as well as the debug logger;
     * saveMNSIRecord clears that slot log.
     */
    public final void logMessage(int simSlot, String message) {
        MnsiCompletenessChecker.appendLog(simSlot, "NetworkMonitoringController " + message);
        logger.d("NetworkMonitoringController", message);
    }

    /**
     * Creates, saves or queues a record once a subscription has enough data. It requires a
     * location, a signal strength and, on R and up, a service state. On Q and below it needs cell
     * info; on R and up it needs display info. A snapshot with two registered cells of the same
     * technology is reported and skipped. Saved records may start a diagnostic test. Every
     * complete record clears the stored signal strength and is sent to the listeners.
     */
    public final void checkToCreateMNSI(int subscriberId, boolean checkForTestRun) {

        boolean canCreateMNSI = false;

        SparseArray<MNSIDataForSubscriber> mnsiSubscriberData = getSubscriberData(SdkController.appContext);
        if (mnsiSubscriberData == null || mnsiSubscriberData.get(subscriberId) == null)
            return;

        logMessage(mnsiSubscriberData.get(subscriberId).simSlot,
                "checkToCreateMNSI subscriber " + subscriberId + " checkForNdtTest " + checkForTestRun);

        MNSIDataForSubscriber mnsiDataForSubscriber = mnsiSubscriberData.get(subscriberId);

        logMessage(mnsiDataForSubscriber.simSlot,
                "isCompleteMNSI MNSIDataForSubscriber " + mnsiDataForSubscriber.toString(location));

        // Example: on an API Q device with a location and a signal strength, the service state is
        // not needed to continue.
        if (location != null
                && mnsiDataForSubscriber.newestSignalStrength != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || mnsiDataForSubscriber.newestServiceState != null)) {

            // Only up to API Q is the cell info refreshed here from getAllCellInfo. On R and up,
            // whatever newestCellInfo was stored earlier is used, and it may be null.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                    && PermissionChecker.hasCoarseLocation(contextRef.get())) {
                mnsiDataForSubscriber.newestCellInfo =
                        mnsiDataForSubscriber.getTelephonyManagerForSubscriber(
                                contextRef.get()).getAllCellInfo();
            }

            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
                    || mnsiDataForSubscriber.newestCellInfo != null)
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    || mnsiDataForSubscriber.newestTelephonyDisplayInfo != null)) {
                // Set to true before the duplicate scan, which can only clear it.
                canCreateMNSI = true;

                /*
                 * Multiple registered cells are reported with a MultipleRegisteredCellInfoEvent.
                 * If two registered cells share the same technology, no record is created.
                 */
                registeredCheck:
                {
                    // The first pass keys registered cells by technology name. For [LTE
                    // registered, LTE registered], the second LTE finds "lte", creation is
                    // blocked, an index-to-text map of all cells is posted and the labelled block
                    // is left. For [LTE registered, NR registered], an event is still posted, but
                    // creation is not blocked.
                    HashMap<String, Object> listOfMultipleETM = new HashMap<>();
                    if (mnsiDataForSubscriber.newestCellInfo != null) {
                        int counterOfRegisteredCellInfo = 0;
                        for (CellInfo cellInfo : mnsiDataForSubscriber.newestCellInfo) {
                            if (cellInfo.isRegistered()) {
                                counterOfRegisteredCellInfo++;

                                if (listOfMultipleETM.containsKey(getCellInfoTypeName(cellInfo))) {
                                    // More than one registered cell of the same technology
                                    canCreateMNSI = false;
                                    listOfMultipleETM = new HashMap<>();
                                    for (int i = 0; i < mnsiDataForSubscriber.newestCellInfo.size(); i++) {
                                        listOfMultipleETM.put(Integer.toString(i), mnsiDataForSubscriber.newestCellInfo.get(i).toString());
                                    }
                                    EventBus.getDefault().post(new MultipleRegisteredCellInfoEvent(listOfMultipleETM));
                                    // Leaving the labelled block also skips the service-state
                                    // pass, so only one event is posted for a blocked snapshot.
                                    break registeredCheck;
                                } else {
                                    listOfMultipleETM.put(getCellInfoTypeName(cellInfo), cellInfo);
                                }
                            }
                        }

                        // Additionally check whether more than 1 registered cell was found
                        if (counterOfRegisteredCellInfo > 1) {
                            // Different technologies registered together are reported here without
                            // clearing canCreateMNSI.
                            listOfMultipleETM = new HashMap<>();
                            for (int i = 0; i < mnsiDataForSubscriber.newestCellInfo.size(); i++) {
                                listOfMultipleETM.put(Integer.toString(i), mnsiDataForSubscriber.newestCellInfo.get(i).toString());
                            }
                            // Post event
                            EventBus.getDefault().post(new MultipleRegisteredCellInfoEvent(listOfMultipleETM));

                        }

                    }

                    // For Android 11
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // The map is reset so keys from the cell-info pass do not collide with
                        // this pass. Only registrations that offer data service are counted, so a
                        // voice-only registration of the same technology is not a duplicate.
                        listOfMultipleETM = new HashMap<>();
                        if (mnsiDataForSubscriber.newestServiceState != null) {
                            int counterOfRegisteredCellInfo = 0;
                            for (NetworkRegistrationInfo regInfo :
                                    mnsiDataForSubscriber.newestServiceState.getNetworkRegistrationInfoList()) {
                                if (regInfo.isRegistered() &&
                                        regInfo.getCellIdentity() != null &&
                                        regInfo.getAvailableServices().contains(NetworkRegistrationInfo.SERVICE_TYPE_DATA)) {
                                    counterOfRegisteredCellInfo++;

                                    // Identities of unrecognised types all map to "", so two of
                                    // them block creation as duplicates.
                                    if (listOfMultipleETM.containsKey(getNetworkTypeName(regInfo.getCellIdentity()))) {
                                        // More than one registered network of the same technology
                                        canCreateMNSI = false;
                                        listOfMultipleETM = new HashMap<>();
                                        for (int i = 0; i < mnsiDataForSubscriber.newestServiceState.getNetworkRegistrationInfoList().size(); i++) {
                                            listOfMultipleETM.put(Integer.toString(i), mnsiDataForSubscriber.newestServiceState.getNetworkRegistrationInfoList().get(i).toString());
                                        }
                                        EventBus.getDefault().post(new MultipleRegisteredCellInfoEvent(listOfMultipleETM));
                                        break registeredCheck;
                                    } else {
                                        listOfMultipleETM.put(getNetworkTypeName(regInfo.getCellIdentity()), regInfo.getCellIdentity());
                                    }
                                }
                            }

                            // Additionally check whether more than 1 registered network was found
                            if (counterOfRegisteredCellInfo > 1) {
                                listOfMultipleETM = new HashMap<>();
                                for (int i = 0; i < mnsiDataForSubscriber.newestServiceState.getNetworkRegistrationInfoList().size(); i++) {
                                    listOfMultipleETM.put(Integer.toString(i), mnsiDataForSubscriber.newestServiceState.getNetworkRegistrationInfoList().get(i).toString());
                                }
                                // Post event
                                EventBus.getDefault().post(new MultipleRegisteredCellInfoEvent(listOfMultipleETM));
                            }
                        }
                    }
                }
            }
        }


        if (canCreateMNSI) {
            // The field subscriberData is the same map that getSubscriberData just returned, so
            // this reads the same entry as mnsiDataForSubscriber.
            List<MobileNetworkSignalInfo> mnsiList = createSignalInfos(subscriberData.get(subscriberId), false);
            if (mnsiList != null) {
                for (MobileNetworkSignalInfo signalInfo : mnsiList) {
                    // A record that fails the completeness check is dropped without queueing, and
                    // the stored signal strength and listeners are left untouched.
                    if (new MnsiCompletenessChecker(contextRef.get()).checkCompleteness(mnsiSubscriberData.get(subscriberId).simSlot, signalInfo)) {
                        // A false result means saving was skipped or the insert failed; either way
                        // the record is queued so storeLocation can retry it with a newer
                        // location.
                        if (!saveMNSIRecord(subscriberId, signalInfo, mnsiSubscriberData.get(subscriberId), false)) {
                            logMessage(signalInfo.simSlot, "queueMSNIForBetterLocation MobileNetworkSignalInfo " + signalInfo.toString());
                            queuedSignalInfos.add(signalInfo);
                        } else {
                            if (checkForTestRun) {
                                logger.d("NetworkMonitoringController", "subscriber " + subscriberId + " checkToCreateMNSI MNSI Saved");
                                logMessage(signalInfo.simSlot, signalInfo.simSlot + " checkToRunNdtTest MobileNetworkSignalInfo " + signalInfo.toString());

                                // A test starts only when at least 300000 ms (five minutes) have
                                // passed since the last one, no test is running, and the record
                                // has network MCC, MNC and tower info.
                                if (System.currentTimeMillis() - lastNdtTestTime >= 300000L &&
                                        !networkStateMonitor.isTestRunning() &&
                                        signalInfo.networkMnc != null &&
                                        signalInfo.networkMcc != null &&
                                        signalInfo.cellTowerInfo != null) {
                                    // The time is recorded before runTest, so the five-minute
                                    // spacing counts from the attempt even if the test does not
                                    // finish.
                                    lastNdtTestTime = System.currentTimeMillis();
                                    NetworkDiagnosticTestConfig newNDTConfig = new
                                            NetworkDiagnosticTestConfig(2048000);
                                    NetworkDiagnosticRunner.getInstance(contextRef.get())
                                            .runTest(newNDTConfig, signalInfo, null, NetworkUtils.getActiveDataNetwork(contextRef.get()));
                                }
                            }
                        }

                        // Cleared after every complete record, saved or queued. The next record
                        // then waits for a fresh SignalStrength, which the check at the top
                        // requires.
                        mnsiSubscriberData.get(subscriberId).newestSignalStrength = null;

                        logger.d("NetworkMonitoringController", "subscriber " + subscriberId + " checkToCreateMNSI Notify Listeners");

                        // Listeners get queued records as well as saved ones.
                        if (networkInfoListeners != null && networkInfoListeners.size() > 0) {
                            logger.d("NetworkMonitoringController", "simslot " + signalInfo.simSlot + " notifyNetworkInfoListeners size " + networkInfoListeners.size());
                            for (NetworkInfoListener networkInfoListener : networkInfoListeners)
                                networkInfoListener.signalStrengthChanged(signalInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the location and copies it onto the record. Synchronized on the instance, so it
     * does not overlap with saveQueuedRecords. With no location, gpsAvailable and every location
     * field keep their previous values.
     */
    public final void applyLocation(MobileNetworkSignalInfo mnsi) {
        synchronized (this) {
            updateLocation();
            if (location != null) {
                mnsi.gpsAvailable = locationHelper.isGpsEnabled(contextRef.get());
            }

            if (location != null) {
                mnsi.locationTimeStamp = location.getTime();
                mnsi.latitude = location.getLatitude();
                mnsi.longitude = location.getLongitude();
                mnsi.accuracy = location.getAccuracy();
                mnsi.locationProvider = location.getProvider();

                // Location Weighting Variables
                mnsi.indoorOutdoorWeight = location.indoorOutdoorWeight;
            }
        }
    }

    /**
     * Fills phone, network and operator details from the subscription's TelephonyManager. A null
     * manager leaves every one of these fields unset. Above API Q, network types are read only
     * with phone-state permission.
     */
    public void fillTelephonyInfo(MobileNetworkSignalInfo mnsi, TelephonyManager manager) {

        if (manager == null)
            return;

        mnsi.phoneType = MobileNetworkSignalInfo.getPhoneTypeString(manager.getPhoneType());

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                || PermissionChecker.hasPhoneState(contextRef.get())) {
            mnsi.setNetworkType(manager.getNetworkType());
        }

        try {
            // From N_MR1 the public getters are called. Older releases look them up by reflection,
            // and any lookup or call failure leaves the fields unset; a SecurityException is also
            // swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                        || PermissionChecker.hasPhoneState(contextRef.get())) {
                    mnsi.setDataNetworkType(manager.getDataNetworkType());
                    mnsi.setVoiceNetworkType(manager.getVoiceNetworkType());
                }
            } else {
                try {
                    Method m = manager.getClass().getMethod("getDataNetworkType");
                    if (null != m) {
                        mnsi.setDataNetworkType((Integer) m.invoke(manager));
                    }
                    m = manager.getClass().getMethod("getVoiceNetworkType");
                    if (null != m) {
                        mnsi.setVoiceNetworkType((Integer) m.invoke(manager));
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
                }
            }
        } catch (SecurityException ignored) {}

        // Store the network operator's MNC/MCC
        mnsi.networkOperatorName = manager.getNetworkOperatorName();
        mnsi.networkCountryIso = manager.getNetworkCountryIso();
        String networkOperator = manager.getNetworkOperator();

        try {
            // The operator string is a three-digit MCC followed by the MNC. "12345" gives MCC 123
            // and MNC 45. A null, short or non-numeric string throws, the warning is logged and
            // both fields keep their old values.
            mnsi.networkMcc = Integer.parseInt(networkOperator.substring(0, 3));
            mnsi.networkMnc = Integer.parseInt(networkOperator.substring(3, networkOperator.length()));
        } catch (Exception e) {
            logger.w("NetworkMonitoringController",
                    "Error getting Network MNC/MCC", networkOperator + " - " + e.getMessage());
        }

        // Store the sim card's MNC/MCC
        mnsi.simOperatorName = manager.getSimOperatorName();
        mnsi.simCountryIso = manager.getSimCountryIso();

        String simOperator = manager.getSimOperator();
        try {
            // Same split for the SIM operator string, with the same logging on failure.
            mnsi.simMcc = Integer.parseInt(simOperator.substring(0, 3));
            mnsi.simMnc = Integer.parseInt(simOperator.substring(3, simOperator.length()));
        } catch (Exception e) {
            logger.w("NetworkMonitoringController",
                    "Error getting Sim MNC/MCC", simOperator + " - " + e.getMessage());
        }

        // Get the MNC/MCC mapped in the android resources
        Configuration config = SdkController.appContext.getResources().getConfiguration();
        // The MCC and MNC from the app's resource configuration are stored as a third source
        // beside the network and SIM values.
        mnsi.resourcesMnc = config.mnc;
        mnsi.resourcesMcc = config.mcc;
    }

    /**
     * Only for an LTE serving identity, from API Q and with more than one reported cell, does this
     * look for NR cells in the secondary serving state. The loop does not stop at the first match,
     * so the last such cell wins. In every other case secondaryCellTowerInfo is not touched.
     */
    public void setSecondaryCellTower(MobileNetworkSignalInfo mnsi, CellIdentityBase currentCellIdentity,
                                      List<CellInfo> newest) {
        // For an LTE serving cell, record an NR secondary serving cell if one is reported
        if (currentCellIdentity != null && currentCellIdentity.isCellIdentity(CellIdentityBase.CELL_IDENTITY_LTE)) {
            if (newest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && newest.size() > 1) {
                for (CellInfo currentCellInfo : newest) {
                    if (currentCellInfo instanceof CellInfoNr && currentCellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING) {
                        mnsi.secondaryCellTowerInfo = new CellTowerInfo((CellIdentityNr) ((CellInfoNr) currentCellInfo).getCellIdentity());
                    }
                }
            }
        }
    }

    /**
     * Returns true only when insertRecord reports success. A record needs a location timestamp. It
     * is saved when overrideTimeCheck is set, or when its network type is above 0 and either its
     * location is under 6000 ms from its timestamp or its antenna differs from the subscriber's
     * previous record. Example: timeStamp 100000 and location time 95000 give 5000 ms, so it is
     * saved; 7000 ms on the same antenna is skipped.
     */
    public final boolean saveMNSIRecord(int subscriberId, MobileNetworkSignalInfo info,
                                        MNSIDataForSubscriber mnsiDataForSubscriber, boolean overrideTimeCheck) {
        boolean saved = false;
        if (info != null && info.locationTimeStamp != null) {
            // Integer.MAX_VALUE serves as the slot when no subscriber data is passed, as in the
            // retries from storeLocation.
            logMessage(mnsiDataForSubscriber != null ? mnsiDataForSubscriber.simSlot : Integer.MAX_VALUE,
                    "saveMNSI info " + info.toString() + " MNSIDataForSubscriber " + (mnsiDataForSubscriber != null ? mnsiDataForSubscriber.toString() : "null"));

            logger.d("NetworkMonitoringController", "updateAndSaveRecord - " + info);
            // Save when the location is recent enough or the serving antenna has changed
            boolean save = overrideTimeCheck || (info.getNetworkType() > 0
                    && (Math.abs(info.timeStamp - info.locationTimeStamp) < 6000L
                    || (mnsiDataForSubscriber != null && !info.isSameAntenna(mnsiDataForSubscriber.prevMnsiRecord))));

            if (save) {
                // The collected-record counter goes up whenever saving is attempted, whatever
                // insertRecord returns.
                saved = database.insertRecord(info);
                MonitoringStats.getInstance(contextRef.get()).incrementStat(MonitoringStats.MonitoringStatKey.MNSI_COLLECTED);

                // For the default SIM, the current traffic delta is written onto the previous
                // record and its row is updated by id. This must happen before prevMnsiRecord is
                // replaced below, or the delta would not reach that record.
                if (mnsiDataForSubscriber != null && mnsiDataForSubscriber.prevMnsiRecord != null && mnsiDataForSubscriber.isDefaultSim) {
                    TrafficCounters trafficCounters = trafficMonitor.getCurrentDelta();
                    mnsiDataForSubscriber.prevMnsiRecord.dataRx = trafficCounters.rxBytes;
                    mnsiDataForSubscriber.prevMnsiRecord.dataTx = trafficCounters.txBytes;
                    DatabaseHelper db = database;
                    MobileNetworkSignalInfo prevRecord = mnsiDataForSubscriber.prevMnsiRecord;
                    // Locks on the DatabaseHelper object, so other code that locks on it does not
                    // write at the same time.
                    synchronized (db) {
                        db.getDatabase().execSQL("UPDATE mobile_signal_info_tbl SET dataRx = " + prevRecord.dataRx
                                + ", dataTx = " + prevRecord.dataTx + " WHERE id = " + prevRecord.id);
                    }
                }

                // The new record becomes the antenna reference for the next call even if its
                // insert failed.
                if (mnsiDataForSubscriber != null)
                    mnsiDataForSubscriber.prevMnsiRecord = info;

                recentSignalInfos.put(info.getNetworkType(), info);
                logger.d("NetworkMonitoringController", "saved record - " + info);
            } else {
                logger.d("NetworkMonitoringController", "skipped record - " + info.getNetworkType()
                        + "," + info.timeStamp + "," + info.locationTimeStamp +
                        "," + Math.abs(info.timeStamp - info.locationTimeStamp) +
                        "," + (Math.abs(info.timeStamp - info.locationTimeStamp) < 6000L) +
                        "," + (mnsiDataForSubscriber != null && !info.isSameAntenna(mnsiDataForSubscriber.prevMnsiRecord)));
            }

            // The slot's completeness log is cleared whenever a record with a location timestamp
            // is considered, whether or not it was saved.
            MnsiCompletenessChecker.clearLog(info.simSlot);
        }

        return saved;
    }

    /**
     * Returns the strength belonging to a GSM, CDMA, LTE, WCDMA or (from API Q) NR cell. Null
     * input and every other type, including TD-SCDMA, give null, and createSignalInfo then returns
     * null as well.
     */
    public CellSignalStrength getCellSignalStrength(CellInfo ci) {
        if (ci == null)
            return null;

        if (ci instanceof CellInfoGsm)
            return ((CellInfoGsm) ci).getCellSignalStrength();
        else if (ci instanceof CellInfoCdma)
            return ((CellInfoCdma) ci).getCellSignalStrength();
        else if (ci instanceof CellInfoLte)
            return ((CellInfoLte) ci).getCellSignalStrength();

        if (ci instanceof CellInfoWcdma) {
            return ((CellInfoWcdma) ci).getCellSignalStrength();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci instanceof CellInfoNr) {
            return ((CellInfoNr) ci).getCellSignalStrength();
        }

        return null;
    }

    /**
     * Returns the cached map when the number of active subscriptions equals the cache size and
     * every active id has an entry; otherwise it rebuilds. Without a manager, permission or
     * subscription list, the active count is taken as 1. Example: a cache of two entries with one
     * active SIM left is rebuilt.
     */
    public SparseArray<MNSIDataForSubscriber> getSubscriberData(Context context) {

        if (subscriberData != null) {
            boolean subscriptionCountDifferent = true;
            if (subscriberData != null) {
                int cachedSubCount = subscriberData.size();
                // The default of 1 matches the single default entry built below when phone-state
                // permission is missing.
                int currentSubCount = 1;
                SubscriptionManager sm = getSubscriptionManager(contextRef.get());
                if (sm != null && PermissionChecker.hasPhoneState(SdkController.appContext)) {
                    SubscriptionInfo[] subInfos = SdkController.getActiveSubscriptions(contextRef.get(), sm);
                    if (subInfos != null) {
                        currentSubCount = subInfos.length;
                    }
                }

                if (cachedSubCount == currentSubCount) {
                    //current subscription data may not have been built with new subscriptions
                    subscriptionCountDifferent = false;
                    // The sizes can match while the ids differ, for example after a SIM swap, so
                    // each current id must be found in the cache.
                    for (int id : getSubscriptionIds()) {
                        if(subscriberData.get(id) == null) {
                            subscriptionCountDifferent = true;
                            break;
                        }
                    }
                }
            }

            if (!subscriptionCountDifferent) {
                return subscriberData;
            }
        }

        // Each rebuild creates fresh MNSIDataForSubscriber objects, so signal strength, cell info,
        // display info and the previous record stored for any subscription are lost.
        subscriberData = new SparseArray<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && PermissionChecker.hasPhoneState(SdkController.appContext)) {
            SubscriptionManager sm = getSubscriptionManager(context);
            // The default subscription is added first. If it is also active, the loop replaces it
            // with an entry carrying that subscription's own slot index.
            subscriberData.put(getDefaultSubscriptionId(),
                    new MNSIDataForSubscriber(getDefaultSubscriptionId(),
                            getDefaultSimSlot()));
            SubscriptionInfo[] activeSubs = SdkController.getActiveSubscriptions(context, sm);
            if (activeSubs != null) {
                for (SubscriptionInfo subInfo : activeSubs) {
                    subscriberData.put(subInfo.getSubscriptionId(), new MNSIDataForSubscriber(subInfo.getSubscriptionId(), subInfo.getSimSlotIndex()));
                }
            }
        } else {
            subscriberData.put(getDefaultSubscriptionId(), new MNSIDataForSubscriber(getDefaultSubscriptionId(), getDefaultSimSlot()));
        }
        // An entry exists under the default id in both branches above, and that entry is marked as
        // the default SIM.
        subscriberData.get(getDefaultSubscriptionId()).isDefaultSim = true;

        return subscriberData;
    }


    /**
     * Called when network monitoring stops: the records still held back are stored.
     */
    public void shutdown() {
        saveQueuedRecords();
    }

    /**
     * Inserts every buffered record except the last one that has no id above 0, then leaves only
     * the last record in the buffer. Example: [a with id 0, b with id 5, c] inserts a, skips b and
     * leaves [c].
     */
    public void saveQueuedRecords() {
        synchronized (this) {
            if (database != null && signalInfos.size() > 0) {
                MobileNetworkSignalInfo lastInfo = signalInfos.get(signalInfos.size() - 1);
                signalInfos.remove(signalInfos.size() - 1);

                for (MobileNetworkSignalInfo signalInfo : signalInfos) {
                    if (signalInfo != null && signalInfo.id <= 0) {
                        database.insertRecord(signalInfo);
                    }
                }
                signalInfos.clear();
                signalInfos.add(lastInfo);
            }
        }
    }

    /**
     * The manager is cached once found. Below LOLLIPOP_MR1 this always returns null, and callers
     * check for null.
     */
    public SubscriptionManager getSubscriptionManager(Context context) {
        if (subscriptionManager == null && Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.LOLLIPOP_MR1) {
            subscriptionManager = (SubscriptionManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            if (subscriptionManager == null) {
                subscriptionManager = SubscriptionManager.from(context.getApplicationContext());
            }
        }

        return subscriptionManager;
    }

    /**
     * Keeps whichever of the newest last-known location and the current one the collector judges
     * better, then persists that choice.
     */
    public final void updateLocation() {
        LocationEx newLocation = locationHelper.getBestLastKnownLocation(contextRef.get());
        location = locationHelper.chooseBetterLocation(newLocation, location);
        locationHelper.saveLocation(contextRef.get(), location, 2);
    }

    /**
     * From API Q, returns the slot of the default subscription. Between LOLLIPOP_MR1 and Q with
     * phone-state permission, N and later match the default id against the active subscriptions,
     * while older releases answer only when exactly one subscription is active. Otherwise
     * Integer.MAX_VALUE.
     */
    public int getDefaultSimSlot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (SubscriptionManager.getDefaultSubscriptionId() != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                int subscriptionId = SubscriptionManager.getDefaultSubscriptionId();
                return SubscriptionManager.getSlotIndex(subscriptionId);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && PermissionChecker.hasPhoneState(SdkController.appContext)) {
            SubscriptionManager sm = getSubscriptionManager(SdkController.appContext);
            if (sm != null) {
                SubscriptionInfo[] subInfos = SdkController.getActiveSubscriptions(contextRef.get(), sm);
                if (subInfos != null) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        int subId = SubscriptionManager.getDefaultSubscriptionId();
                        for (SubscriptionInfo subInfo : subInfos) {
                            if (subInfo.getSubscriptionId() == subId) {
                                return subInfo.getSimSlotIndex();
                            }
                        }
                    } else if (subInfos.length == 1) {
                        return subInfos[0].getSimSlotIndex();
                    }
                }
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * From N, returns the platform default subscription. Between LOLLIPOP_MR1 and N, returns the
     * first active subscription with a valid id. Integer.MAX_VALUE is the fallback, matching the
     * fallback key in getSubscriptionIds.
     */
    public int getDefaultSubscriptionId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int subscriptionId = SubscriptionManager.getDefaultSubscriptionId();
            return subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID ? subscriptionId : Integer.MAX_VALUE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager sm = getSubscriptionManager(contextRef.get());
            if (sm != null && PermissionChecker.hasPhoneState(SdkController.appContext)) {
                SubscriptionInfo[] subInfos = SdkController.getActiveSubscriptions(contextRef.get(), sm);
                if (subInfos != null) {
                    for (SubscriptionInfo subInfo : subInfos) {
                        if (subInfo.getSubscriptionId() != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                            return subInfo.getSubscriptionId();
                        }
                    }
                }
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Returns the ids of all active subscriptions when a manager and phone-state permission are
     * present. Without them, N and later fall back to the default id. When the permission exists
     * but no subscription list comes back, the else branch is skipped and the result is
     * {Integer.MAX_VALUE}.
     */
    public int[] getSubscriptionIds() {

        SubscriptionManager sm = getSubscriptionManager(contextRef.get());
        if (sm != null && PermissionChecker.hasPhoneState(SdkController.appContext)) {
            SubscriptionInfo[] subInfos = SdkController.getActiveSubscriptions(contextRef.get(), sm);
            if (subInfos != null) {
                int[] subscriptionIds = new int[subInfos.length];
                for (int i = 0; i < subInfos.length; i++) {
                    subscriptionIds[i] = subInfos[i].getSubscriptionId();
                }

                return subscriptionIds;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int subId = SubscriptionManager.getDefaultSubscriptionId();
            if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                return new int[]{subId};
            }
        }

        return new int[]{Integer.MAX_VALUE};
    }

    /**
     * Refreshes the location, retries queued records against it, and then runs the creation check
     * for every cached subscription.
     */
    public void storeLocation() {

        // Slot 1 is used for this log line because no subscription is known yet.
        logMessage(1, "storeLocation");

        updateLocation();

        SparseArray<MNSIDataForSubscriber> mnsiSubscriberData = getSubscriberData(SdkController.appContext);
        if (location == null || mnsiSubscriberData == null)
            return;

        for (int i = 0; i < mnsiSubscriberData.size(); i++) {
            if (mnsiSubscriberData.valueAt(i) != null) {
                logMessage(mnsiSubscriberData.valueAt(i).simSlot,
                        mnsiSubscriberData.valueAt(i).subscriber + " storeLocation location " + (location != null ? location.toString() : "null"));
            }
        }

        // Retry queued records with the newer location
        if (queuedSignalInfos.size() > 0 && location != null) {
            List<MobileNetworkSignalInfo> infosProcessed = new ArrayList<>();
            for (MobileNetworkSignalInfo queuedSignalInfo : queuedSignalInfos) {
                logMessage(queuedSignalInfo.simSlot, "checkMSNIQueueForBetterLocation");

                // A queued record takes the new location only when that location is newer than its
                // own, or it had none. It is then saved without subscriber data, so only the 6000
                // ms check applies. Example: timeStamp 100000 and new location 104000 are saved;
                // with no newer location, records older than 30000 ms are dropped unsaved.
                if (queuedSignalInfo.locationTimeStamp == null || location.getTime() > queuedSignalInfo.locationTimeStamp) {
                    queuedSignalInfo.locationTimeStamp = location.getTime();
                    queuedSignalInfo.latitude = location.getLatitude();
                    queuedSignalInfo.longitude = location.getLongitude();
                    queuedSignalInfo.accuracy = location.getAccuracy();
                    queuedSignalInfo.locationProvider = location.getProvider();

                    // Location Weighting Variables
                    queuedSignalInfo.indoorOutdoorWeight = location.indoorOutdoorWeight;

                    if (saveMNSIRecord(queuedSignalInfo.simSlot, queuedSignalInfo, null, false))
                        infosProcessed.add(queuedSignalInfo);
                } else if ((System.currentTimeMillis() - queuedSignalInfo.timeStamp) > 30000L) {
                    infosProcessed.add(queuedSignalInfo);
                }
            }

            if (infosProcessed.size() > 0) {
                // Removal waits until after the loop; the copy-on-write iterator walks a snapshot
                // taken when the loop began.
                queuedSignalInfos.removeAll(infosProcessed);
            }
        }

        // Each subscription is checked by its key with the diagnostic test allowed, so a new
        // location can complete a record that was waiting only for it.
        for (int i = 0; i < mnsiSubscriberData.size(); i++) {
            if (mnsiSubscriberData.valueAt(i) != null) {
                checkToCreateMNSI(mnsiSubscriberData.keyAt(i), true);
            }
        }
    }
}
