/*
 * Collects two kinds of network usage data into shared state until a caller drains it.
 * recordWifiSample runs only while Wi-Fi is connected. It builds a WifiNetworkInfo from the
 * connection info, the matching scan result, the best known location and the Wi-Fi bytes moved
 * since the previous sample, then appends it to samples; flushSamples later writes that list to a
 * DatabaseHelper and empties it. recordTraffic turns cumulative transmit and receive totals into
 * deltas, keeps running totals and baselines in static TrafficCounter fields, and files each valid
 * delta under the sample type last set by setMode. getCurrentDelta records fresh totals, then
 * drains and sums the type 0 list.
 */
package com.pelmelix.sdk.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.SparseArray;

import app.context.SdkController;

import app.export.DatabaseHelper;

import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.TrafficCounter;
import com.pelmelix.sdk.vo.TrafficCounters;
import com.pelmelix.sdk.vo.WifiNetworkInfo;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkDataUtility {
	public static M2SdkLogger		logger					= M2SdkLogger.getLogger();

	/**
	 * Single shared instance; the constructor refuses to run once it is set, so getInstance is the
	 * way to obtain one.
	 */
	private static NetworkDataUtility		instance		= null;
	public WeakReference<Context>			contextRef;

	private LocationCollector					locationUtil	= null;

	/**
	 * Valid traffic deltas per sample type, appended by recordTraffic and summed then emptied by
	 * collectDeltas; static, so shared across the process.
	 */
	private static SparseArray<ArrayList<TrafficCounters>>	deltasByType;
	/**
	 * A negative delta held back until a later delta is large enough to absorb it; null when none
	 * is pending.
	 */
	private static TrafficCounters lastDelta;

	public TrafficCounter counters;

	/**
	 * Wi-Fi samples awaiting flushSamples; copy-on-write, so the flush loop iterates a snapshot of
	 * the list.
	 */
	public CopyOnWriteArrayList<WifiNetworkInfo> samples	= new CopyOnWriteArrayList<WifiNetworkInfo>();
	/**
	 * Wi-Fi byte totals at the previous sample, the baseline for the next sample's rxBytes and
	 * txBytes.
	 */
	private long									lastRx, lastTx;
	public LocationEx lastLocation = null;

	/**
	 * Returns null when construction throws, for example on a null context, after logging the
	 * error, so callers must handle a null result.
	 */
	public static synchronized NetworkDataUtility getInstance(final Context context) {
		if (NetworkDataUtility.instance == null) {
			try {
				NetworkDataUtility.instance = new NetworkDataUtility(context);
			} catch (final Exception e) {
				NetworkDataUtility.logger.e("NetworkDataUtility", "Error - " + e.getMessage());
				e.printStackTrace();
			}
		}
		return NetworkDataUtility.instance;
	}

	static {
		NetworkDataUtility.deltasByType = new SparseArray<ArrayList<TrafficCounters>>();
	}

	public NetworkDataUtility(final Context context) throws Exception {
		if (NetworkDataUtility.instance != null) {
			throw new Exception("This is a singleton.  Only one instance should be created.");
		}
		// Only a weak reference to the application context is kept, not the passed context.
		this.contextRef = new WeakReference<Context>(context.getApplicationContext());

		this.locationUtil = LocationCollector.getInstance();
		this.counters = new TrafficCounter();
	}

	/**
	 * Delegates to TrafficCounter.refresh; NetworkInfoMonitoringUtil calls it when cellular
	 * monitoring starts.
	 */
	public void reset() {
		this.counters.refresh();
	}

	/**
	 * Synchronized on the instance like flushSamples, so a sample cannot be added between a
	 * flush's inserts and its clear.
	 */
	public synchronized void recordWifiSample() {
		long now;
		long mobileRx = 0;
		long mobileTx = 0;

		final ConnectivityManager connManager = (ConnectivityManager) SdkController.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);//connectivity manager

		final NetworkInfo connInfo = (connManager != null) ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;//current network info

		// Returns without a sample when the connectivity service or its Wi-Fi network info is
		// missing.
		if (connInfo == null) {
			return;
		}

		if(connInfo.isConnected()) {//if this does not return true, then not on WiFi					

			final WifiManager wifi = (WifiManager) SdkController.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInfo = (wifi != null) ? wifi.getConnectionInfo() : null; //current wifi info

			// An empty SSID is treated like no connection, and no sample is kept.
			if(wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {// if we get null here, something is wrong

				final List<ScanResult> scans = wifi.getScanResults(); //scan results

				final WifiNetworkInfo wifiSample = new WifiNetworkInfo();

				//convert IP address to a human-readable string
				final ByteBuffer b = ByteBuffer.allocate(4);
				b.order(ByteOrder.LITTLE_ENDIAN);
				b.putInt(wifiInfo.getIpAddress());

				try {
					wifiSample.ipAddress = InetAddress.getByAddress(b.array()).getHostAddress();
				}catch(final Exception e) {
					// If the conversion fails, the raw integer is stored as text instead.
					wifiSample.ipAddress = String.valueOf(wifiInfo.getIpAddress());
				}

				wifiSample.linkSpeed = wifiInfo.getLinkSpeed();//current link speed 
				wifiSample.rssi = wifiInfo.getRssi(); //current signal strength

				for(final ScanResult scanResult : scans) {
					// getSSID returns the name wrapped in double quotes, hence contains rather
					// than equals; the BSSID must also match. If several results match, the last
					// one wins, and with no match ssid and frequency keep their defaults.
					if(wifiInfo.getSSID().contains(scanResult.SSID)&&scanResult.BSSID.equals(wifiInfo.getBSSID())){
						wifiSample.ssid=scanResult.SSID;//the wifi names are the same, now collect scan info
						wifiSample.frequency=scanResult.frequency;
					}
				}

				// lastLocation keeps whichever of the fresh and previous fixes
				// chooseBetterLocation picks, but the sample's location fields come from the fresh
				// fix only, and only when both are non-null.
				final LocationEx location = this.locationUtil.getBestLastKnownLocation(this.contextRef.get());
				this.lastLocation = this.locationUtil.chooseBetterLocation(location, this.lastLocation);
				if (this.lastLocation != null && location != null){
					wifiSample.locationTime=location.getTime();
					wifiSample.latitude=location.getLatitude();
					wifiSample.longitude=location.getLongitude();
					wifiSample.accuracy=location.getAccuracy();
					wifiSample.provider=location.getProvider();
				}

				now = System.currentTimeMillis();
				wifiSample.timestamp = now;

				mobileRx = TrafficStats.getMobileRxBytes();
				mobileTx = TrafficStats.getMobileTxBytes();

				// Wi-Fi bytes are estimated as device totals minus mobile totals; for example,
				// total rx 9,000,000 and mobile rx 2,000,000 give 7,000,000.
				final long totalWifiRx = TrafficStats.getTotalRxBytes() - mobileRx;
				final long totalWifiTx = TrafficStats.getTotalTxBytes() - mobileTx;

				// A sample added to an empty list, including the first one after a flush, leaves
				// rxBytes and txBytes at their defaults and only sets the baseline. Otherwise, a
				// previous total of 7,000,000 and a current one of 7,400,000 give rxBytes 400,000.
				if (this.samples.size() != 0) {
					wifiSample.rxBytes = totalWifiRx - this.lastRx;
					wifiSample.txBytes = totalWifiTx - this.lastTx;
				}

				this.lastRx = totalWifiRx;
				this.lastTx = totalWifiTx;

				this.samples.add(wifiSample);
			}
		}

	}

	/**
	 * Static, so it changes the sample type under which every later recordTraffic delta is filed,
	 * for all callers.
	 */
	public void setMode(final int mode) {
		TrafficCounter.sampleType = mode;
	}

	//Returns a TrafficCounters with sample type set and byte counts set to the delta
	public synchronized TrafficCounters recordTraffic(final long total_tx_bytes, final long total_rx_bytes) {

		// Deltas are taken against the stored totals before any branch runs. On the first call,
		// with the totals still 0, the returned deltas therefore equal the full totals even though
		// nothing is filed.
		final TrafficCounters deltas = new TrafficCounters(TrafficCounter.sampleType, total_tx_bytes - TrafficCounter.totalTxBytes, total_rx_bytes - TrafficCounter.totalRxBytes);

		if (TrafficCounter.totalRxBytes == 0 || TrafficCounter.totalTxBytes == 0) {
			// no previous totals, so nothing to record
			// only keep the new totals if both are valid
			if (total_rx_bytes > 0 && total_tx_bytes > 0) {
				TrafficCounter.totalTxBytes = total_tx_bytes;
				TrafficCounter.totalRxBytes = total_rx_bytes;
			}
		}
		else if(total_rx_bytes < 0 || total_tx_bytes < 0 ) {
			//negative totals are invalid, reset them
			TrafficCounter.totalTxBytes = 0;
			TrafficCounter.totalRxBytes = 0;
		}
		else if(deltas.txBytes < 0 || deltas.rxBytes <0) {
			//we have negative byte counts
			//so, record the deltas for later
			NetworkDataUtility.lastDelta = deltas;
			// The lower totals become the new baseline, so the next delta is measured from them;
			// for example, stored tx 1000 and new tx 300 hold a delta of -700.
			TrafficCounter.totalTxBytes = total_tx_bytes;
			TrafficCounter.totalRxBytes = total_rx_bytes;
		}
		else {
			//we have valid delta totals
			//if a negative delta was saved and the current deltas exceed its magnitude,
			//  add it to the current one and forget it
			if(NetworkDataUtility.lastDelta != null
					&& deltas.txBytes > Math.abs(NetworkDataUtility.lastDelta.txBytes) && deltas.rxBytes > Math.abs(NetworkDataUtility.lastDelta.rxBytes)) {

				// Example: a held tx delta of -700 and a current tx delta of 900 (above 700) give
				// a filed delta of 200; the rx pair must pass the same test, or the held delta
				// stays pending.
				deltas.txBytes += NetworkDataUtility.lastDelta.txBytes;
				deltas.rxBytes += NetworkDataUtility.lastDelta.rxBytes;
				NetworkDataUtility.lastDelta = null;	
			}

			// Record traffic
			TrafficCounter.txBaseline += deltas.txBytes;
			TrafficCounter.rxBaseline += deltas.rxBytes;

			// Only type 0 deltas also accumulate into txDelta and rxDelta, on top of the
			// baselines.
			if (TrafficCounter.sampleType == 0) {
				TrafficCounter.txDelta += deltas.txBytes;
				TrafficCounter.rxDelta += deltas.rxBytes;
			}

			//get the list of deltas for the current sample type
			ArrayList<TrafficCounters> trafficDeltas = NetworkDataUtility.deltasByType.get(deltas.sampleType);
			if(trafficDeltas == null) {
				trafficDeltas = new ArrayList<TrafficCounters>();
				NetworkDataUtility.deltasByType.put(deltas.sampleType, trafficDeltas);
			}

			//add this delta to the list of deltas for the current sample type
			trafficDeltas.add(deltas);

			TrafficCounter.totalTxBytes = total_tx_bytes;
			TrafficCounter.totalRxBytes = total_rx_bytes;
		}

		// Return the deltas
		return deltas;
	}

	/**
	 * Records fresh totals from TrafficStatsReader first, so the latest traffic is included, then
	 * drains only the type 0 list and leaves other types' deltas queued.
	 */
	public TrafficCounters getCurrentDelta() {
		final int sampleType = 0;
		final TrafficStatsReader tsr = TrafficStatsReader.getInstance();
		recordTraffic(tsr.getTotalTxBytes(), tsr.getTotalRxBytes());
		return collectDeltas(sampleType);
	}

	/**
	 * Sums and empties one type's list; for example, deltas (100,50) and (20,5) return (120,55)
	 * and leave the list empty. A type with no list yields zeros.
	 */
	private synchronized TrafficCounters collectDeltas(final int sampleType) {
		final ArrayList<TrafficCounters> trafficDeltas = NetworkDataUtility.deltasByType.get(sampleType);//shortcut
		final TrafficCounters combinedDelta = new TrafficCounters(sampleType, 0, 0);

		if(trafficDeltas != null) {
			for(int i = 0; i < trafficDeltas.size(); i++) {
				combinedDelta.txBytes += trafficDeltas.get(i).txBytes;
				combinedDelta.rxBytes += trafficDeltas.get(i).rxBytes;
			}
		}

		if (trafficDeltas != null) {
			trafficDeltas.clear();
		}

		return combinedDelta;
	}

	/**
	 * A null database leaves the samples queued for a later flush; otherwise every sample is
	 * inserted and then the list is cleared.
	 */
	public void flushSamples(final DatabaseHelper database){
		synchronized (this) {
			if (database != null) {
				for (final WifiNetworkInfo sample:this.samples) {

					database.insertWifiNetworkInfo(sample);
				}

				this.samples.clear();
			}
		}
	}
}
