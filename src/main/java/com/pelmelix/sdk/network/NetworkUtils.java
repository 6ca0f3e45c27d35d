/*
 * Static helpers that read the platform connectivity and telephony services and set up HTTPS
 * connections. getActiveDataNetworkCapabilities builds on getActiveDataNetwork, and
 * getActiveDataNetworkType picks its own path by API level. getMobileNetworkSignalInfo walks the
 * registered cells, builds a MobileNetworkSignalInfo from the last one it recognises, then adds a
 * timestamp, the time zone, telephony fields filled by NetworkMonitoringController and the best
 * last known location from LocationCollector. The TLS helpers give a connection an SSLContext and
 * a hostname verifier that both fall back to the platform defaults. The only static state is the
 * log tag and logger used by the logging calls.
 */
package com.pelmelix.sdk.network;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.context.NetworkMonitoringController;

import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Network functions
 *
 */
public class NetworkUtils {

    private static String TAG = "NetworkUtils";
    private static M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * Get Active Data Network
     *
     * @param p_context application context
     * @return active data network
     */
    public static Network getActiveDataNetwork(Context p_context) {

        // getSystemService can return null, so every path below is guarded and null is the answer
        // when there is no manager.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                p_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            // Up to API 22 the manager has no getActiveNetwork, so the active Network is found by
            // matching the text form of each network's NetworkInfo against the active NetworkInfo,
            // and the first match in getAllNetworks order wins.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Network[] networks = connectivityManager.getAllNetworks();
                NetworkInfo activeNI = connectivityManager.getActiveNetworkInfo();

                if (activeNI != null) {
                    logger.d(TAG, "Active NI: " + activeNI.toString());
                    for (Network nw : networks) {
                        if (activeNI.toString().equals(connectivityManager.getNetworkInfo(nw).toString())) {
                            return nw;
                        }
                    }
                }
                // Reached both when there is no active NetworkInfo and when no network's text
                // matches it, so null covers both cases.
                logger.d(TAG, "Active NI: NULL");
                return null;
            } else {
                // From API 23 the platform answers directly; the result is null when no network is
                // the default.
                return connectivityManager.getActiveNetwork();
            }
        }

        return null;
    }

    /**
     * Get Active Data Network Capabilities
     *
     * @param p_context application context
     * @return capabilities of the active data network
     */
    public static NetworkCapabilities getActiveDataNetworkCapabilities(Context p_context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                p_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            // The Network is looked up again here rather than passed in, so this inherits the
            // API-level handling above.
            Network activeNW = getActiveDataNetwork(p_context);
            if (activeNW != null) {
                // The manager returns null capabilities for a network it no longer knows, so
                // callers must handle null even when a network was found.
                return connectivityManager.getNetworkCapabilities(activeNW);
            }
        }

        return null;
    }

    /**
     * Get Active Data Network Type
     *
     * @param p_context application context
     * @return Network Type from ActiveDataNetwork
     */

    public static int getActiveDataNetworkType(Context p_context) {
        // Below API 28 this returns a ConnectivityManager TYPE_* value. From 28 on, cellular and
        // Wi-Fi return TRANSPORT_CELLULAR (0) and TRANSPORT_WIFI (1), which equal TYPE_MOBILE and
        // TYPE_WIFI. Bluetooth, Ethernet, VPN, Wi-Fi Aware and LoWPAN return the legacy numbers 7, 9
        // and 17. -1 means no active network or no recognized transport.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                p_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager != null) {
            // Below API 23 the legacy type of the active NetworkInfo is returned as is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo activeNI = connectivityManager.getActiveNetworkInfo();
                if (activeNI != null) {
                    logger.d(TAG, "getActiveDataNetwork < 23 - " +
                            activeNI.getTypeName() + ", " + activeNI.getType() + ", " +
                            activeNI.getExtraInfo() + ", " + activeNI.isConnected());
                    return activeNI.getType();
                }
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                // API 23 to 27 reach the same legacy type through the active Network's
                // NetworkInfo.
                Network activeNW = connectivityManager.getActiveNetwork();
                if (activeNW != null) {
                    NetworkInfo activeNI = connectivityManager.getNetworkInfo(activeNW);
                    if (activeNI != null) {
                        logger.d(TAG, "getActiveDataNetwork (24-27) - Active NI - " +
                                activeNI.getTypeName() + ", " + activeNI.getType() + ", " +
                                activeNI.getExtraInfo() + ", " + activeNI.isConnected());

                        return activeNI.getType();
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Network activeNW = connectivityManager.getActiveNetwork();
                if (activeNW != null) {
                    NetworkCapabilities activeNC = connectivityManager.getNetworkCapabilities(activeNW);
                    if (activeNC != null) {
                        logger.d(TAG, "getActiveDataNetwork (28+) - Active NC - " + activeNC);

                        // The order of these checks decides the answer for a network with several
                        // transports: a VPN that also reports cellular or Wi-Fi returns cellular
                        // or Wi-Fi, since those are tested first.
                        if (activeNC.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            return NetworkCapabilities.TRANSPORT_CELLULAR;
                        } else if (activeNC.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return NetworkCapabilities.TRANSPORT_WIFI;
                        } else if (activeNC.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                            return ConnectivityManager.TYPE_BLUETOOTH;
                        } else if (activeNC.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            return ConnectivityManager.TYPE_ETHERNET;
                        } else if (activeNC.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            return ConnectivityManager.TYPE_VPN;
                        } else if (activeNC.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                            //Wifi_Aware is reported as ethernet
                            return ConnectivityManager.TYPE_ETHERNET;
                        } else if (activeNC.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                            //LOWPAN is reported as ethernet
                            return ConnectivityManager.TYPE_ETHERNET;
                        }
                    }
                }
            }
        }

        // Also the answer when the active network or its info or capabilities is null, or when
        // none of the listed transports is present.
        return -1;
    }

    /**
     * Returns null when there is no telephony manager, no cell list, or no registered cell of the
     * four handled kinds. Each registered cell replaces the previous result, so the last one in
     * list order wins: a registered LTE cell followed by a registered WCDMA cell yields the WCDMA
     * record.
     */
    public static MobileNetworkSignalInfo getMobileNetworkSignalInfo(Context p_context) {
        TelephonyManager telephonyManager = (TelephonyManager) p_context
                .getSystemService(Context.TELEPHONY_SERVICE);
        MobileNetworkSignalInfo mobileNetworkInfo = null;
        if (telephonyManager != null) {

            List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
            if (cellInfoList != null && !cellInfoList.isEmpty()) {
                for (int i = 0; i < cellInfoList.size(); i++) {
                    CellInfo cellInfo = cellInfoList.get(i);
                    // Unregistered neighbour cells are skipped, so they never overwrite the
                    // result.
                    if (!cellInfo.isRegistered()) {
                        continue;
                    }
                    // Only cells the device is registered to are used.

                    if (cellInfo instanceof CellInfoGsm) {
                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                        mobileNetworkInfo = new MobileNetworkSignalInfo(cellInfoGsm);
                    } else if (cellInfo instanceof CellInfoCdma) {
                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                        mobileNetworkInfo = new MobileNetworkSignalInfo(cellInfoCdma);
                        cellInfoCdma.getCellSignalStrength();
                    } else if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                        mobileNetworkInfo = new MobileNetworkSignalInfo(cellInfoLte);
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                        mobileNetworkInfo = new MobileNetworkSignalInfo(cellInfoWcdma);
                        // Only the WCDMA branch copies signal and identity values into separate
                        // fields here; the other kinds rely on what their constructor reads from
                        // the cell.
                        CellSignalStrengthWcdma signalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                        mobileNetworkInfo.wcdmaDbm = signalStrengthWcdma.getDbm();
                        mobileNetworkInfo.wcdmaAsu = signalStrengthWcdma.getAsuLevel();
                        // The bit error rate is parsed from the "ber=" part of the signal strength's text.
                        String signalText = signalStrengthWcdma.toString();
                        // The four characters of "ber=" are skipped so parsing starts at the
                        // number; for text ending in "ber=99" the rate becomes 99.
                        int berIndex = signalText.indexOf("ber=");
                        if (berIndex != -1) {
                            try {
                                // parseInt takes the whole rest of the text, so any text after the
                                // number makes it throw and the rate is left as the constructor
                                // set it.
                                mobileNetworkInfo.wcdmaBitErrorRate = Integer.parseInt(signalText.substring(berIndex + 4));
                            } catch (NumberFormatException e) {
                                // No parsable error rate is given
                            }
                        }
                        CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
                        mobileNetworkInfo.wcdmaCid = cellIdentityWcdma.getCid();
                        mobileNetworkInfo.wcdmaLac = cellIdentityWcdma.getLac();
                        mobileNetworkInfo.wcdmaPsc = cellIdentityWcdma.getPsc();
                    }
                }
            }
            // Time, telephony and location data are added only when some cell produced a record.
            if (mobileNetworkInfo != null) {
                // Wall-clock time in milliseconds, taken after the cell scan.
                mobileNetworkInfo.timeStamp = System.currentTimeMillis();
                // The short name of the form in force now, daylight-saving or standard.
                mobileNetworkInfo.timeZone = TimeZone.getDefault().getDisplayName(
                        TimeZone.getDefault().inDaylightTime(new Date()), TimeZone.SHORT);

                // The same telephony manager is handed over so the controller fills its fields
                // from the same service the cells came from.
                NetworkMonitoringController.getInstance(p_context)
                        .fillTelephonyInfo(mobileNetworkInfo, telephonyManager);

                Location location = LocationCollector.getInstance().
                        getBestLastKnownLocation(p_context);

                // With no known location the location fields keep the values the constructor gave
                // them.
                if (location != null) {
                    mobileNetworkInfo.locationTimeStamp = location.getTime();
                    mobileNetworkInfo.latitude = location.getLatitude();
                    mobileNetworkInfo.longitude = location.getLongitude();
                    mobileNetworkInfo.accuracy = location.getAccuracy();
                    mobileNetworkInfo.locationProvider = location.getProvider();
                }
            }
        }
        return mobileNetworkInfo;
    }

    /**
     * Unlike the other helpers this is an instance method; both arguments must be non-null, and
     * TextUtils.equals treats two null extra-info or reason strings as equal.
     */
    public boolean networkInfosAreEqual(NetworkInfo info1, NetworkInfo info2) {
        return (info1.getType() == info2.getType() &&
                info1.getSubtype() == info2.getSubtype() &&
                TextUtils.equals(info1.getExtraInfo(), info2.getExtraInfo()) &&
                TextUtils.equals(info1.getReason(), info2.getReason()) &&
                info1.getState() == info2.getState() &&
                info1.isAvailable() == info2.isAvailable() &&
                info1.isConnected() == info2.isConnected());

    }

    /**
     * Validate server certificates with the platform's default trust managers
     *
     * @param connection URL connection to configure
     */
    public static void useDefaultTrustManagers(HttpsURLConnection connection) {
        // Install a TLS context backed by the platform's default trust managers
        try {
            // Passing null key and trust managers to init makes the context use the default ones,
            // so server certificates are checked against the platform's trusted roots.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            connection.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default verifier is fetched on each verify call, so a later change to
     * HttpsURLConnection's default is picked up by this instance.
     */
    public static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER =
            new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
}
