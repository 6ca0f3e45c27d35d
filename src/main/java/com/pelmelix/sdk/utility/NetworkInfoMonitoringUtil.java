/*
 * Runs cellular and Wi-Fi monitoring on one shared high-priority HandlerThread. start posts a
 * single task that registers a connectivity receiver, which sets the traffic sample type to the
 * active network type, and per-subscription phone state listeners. The same task registers an RSSI
 * receiver that records Wi-Fi samples on that thread, then schedules a flush of traffic samples to
 * the database every minute. Phone state listeners are rebuilt whenever the active subscription
 * ids, their count or the location and phone-state permissions change. stop unregisters receivers,
 * listeners and callbacks, does a last flush, shuts the controller down and quits the thread,
 * nulling the static handler so a later start can run again.
 */
package com.pelmelix.sdk.utility;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.context.NetworkMonitoringController;
import app.context.SdkController;

import melrerio.NetworkSignalListener;

import com.pelmelix.sdk.network.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import crash.CrashHandler;

public class NetworkInfoMonitoringUtil {
	public static M2SdkLogger 			logger = M2SdkLogger.getLogger();

	private static NetworkInfoMonitoringUtil 				instance = null;

	/**
	 * One listener per active subscription, or a single default one; rebuilt by
	 * checkPhoneStateListeners and registered with the telephony manager by
	 * setTelephonyManagerListener.
	 */
	public	List<NetworkSignalListener> phoneStateListeners 				= new ArrayList<NetworkSignalListener>();	
	public NetworkMonitoringController 			networkController;
	/**
	 * Unregistered and cleared by stopNetworkInfoMonitoring on API 23 and above.
	 */
	public ConnectivityManager.NetworkCallback defaultNetworkCallback;
	public ConnectivityManager.NetworkCallback secondaryNetworkCallback;

	private SubscriptionManager	subscriptionManager = null;
	private WeakReference<Context> 									contextRef;
	private NetworkDiagnosticRunner diagnosticRunner;

	private TelephonyManager 		telephonyManager;
	private BroadcastReceiver connectivityReceiver, wifiReceiver;
	/**
	 * Non-null while the five-second cell info refresh loop is scheduled; nulling it ends the loop
	 * at its next run.
	 */
	public Runnable						cellRefreshTask = null;
	public NetworkDataUtility 			dataUtility;

	/**
	 * Static, so the thread and its handler are shared across instances; start treats a null
	 * handler as meaning monitoring is not running.
	 */
	private static HandlerThread handlerThread = null;
	private static Handler handler = null;

	private static boolean started = false;

	/**
	 * Returns null when construction throws, after logging the error, so callers must handle a
	 * null result.
	 */
	public static synchronized NetworkInfoMonitoringUtil getInstance(final Context context) {
		if (NetworkInfoMonitoringUtil.instance == null) {
			try {
				NetworkInfoMonitoringUtil.instance = new NetworkInfoMonitoringUtil(context);
			} catch (final Exception e) {
				NetworkInfoMonitoringUtil.logger.e("NetworkInfoMonitoringUtil", "Error - " + e.getMessage());
				e.printStackTrace();
			}
		}
		return NetworkInfoMonitoringUtil.instance;
	}

	/**
	 * Creates and starts a new thread whenever none exists or the previous one has died. The crash
	 * handler is attached before start, so uncaught exceptions on the thread reach it.
	 */
	public static synchronized Handler getHandler() {
		if (NetworkInfoMonitoringUtil.handlerThread == null || !NetworkInfoMonitoringUtil.handlerThread.isAlive()) {
			NetworkInfoMonitoringUtil.handlerThread = new HandlerThread("NetworkInfoUtilThread", Thread.MAX_PRIORITY);
			NetworkInfoMonitoringUtil.handlerThread.setUncaughtExceptionHandler(new CrashHandler());
			NetworkInfoMonitoringUtil.handlerThread.start();
			NetworkInfoMonitoringUtil.handler = new Handler(NetworkInfoMonitoringUtil.handlerThread.getLooper());
		}
		return NetworkInfoMonitoringUtil.handler;

	}

	/**
	 * Builds the listeners once at construction so listenersOutdated has something to compare
	 * against; telephonyManager is still null here, so nothing is unregistered.
	 */
	public NetworkInfoMonitoringUtil(final Context context) throws Exception {
		if (NetworkInfoMonitoringUtil.instance != null) {
			throw new Exception("This is a singleton.  Only one instance should be created.");
		}

		this.contextRef = new WeakReference<Context>(context.getApplicationContext());
		this.networkController = NetworkMonitoringController.getInstance(context);
		this.dataUtility = NetworkDataUtility.getInstance(context);

		checkPhoneStateListeners();
	}

	/**
	 * Each run flushes the controller's traffic samples, then reposts itself on the current
	 * handler 60,000 ms later; stop removes it, and quitting the thread drops any pending run.
	 */
	private Runnable periodicTask = new Runnable() {
		@Override
		public void run() {
			NetworkInfoMonitoringUtil.this.networkController.trafficMonitor.flushSamples(NetworkInfoMonitoringUtil.this.networkController.database);

			NetworkInfoMonitoringUtil.currentHandler().postDelayed(NetworkInfoMonitoringUtil.getPeriodicTask(NetworkInfoMonitoringUtil.this), 1000 * 60);
		}
	};

	/**
	 * The task asks each listener's subscription for a fresh cell info update, then reposts itself
	 * after 5,000 ms while cellRefreshTask is non-null; if the telephony manager is null, it ends
	 * without reposting.
	 */
	private Runnable createCellRefreshTask() {
		this.cellRefreshTask = new Runnable() {
			@SuppressLint("MissingPermission")
			@Override
			public void run() {
				if (NetworkInfoMonitoringUtil.getTelephonyManager(NetworkInfoMonitoringUtil.this) != null) {
					for (final NetworkSignalListener psl:NetworkInfoMonitoringUtil.this.phoneStateListeners) {
						NetworkInfoMonitoringUtil.getTelephonyManager(
								NetworkInfoMonitoringUtil.this)
								.createForSubscriptionId(psl.subscriberId)
								.requestCellInfoUpdate(
										Executors.newCachedThreadPool(),
										new TelephonyManager.CellInfoCallback() {
									@Override
									public void onCellInfo(final List<CellInfo> cellInfo) {

									}
								});
					}

					if (NetworkInfoMonitoringUtil.this.cellRefreshTask != null) {
						NetworkInfoMonitoringUtil.getHandler().postDelayed(NetworkInfoMonitoringUtil.this.cellRefreshTask, 5000);
					}
				}
			}
		};

		return this.cellRefreshTask;
	}

	/**
	 * Drops every pending task, asks the looper to quit and waits up to 5,000 ms for the thread to
	 * end; the statics are then nulled so getHandler builds a new thread next time.
	 */
	private void quitHandlerThread() {
		if (NetworkInfoMonitoringUtil.handler != null) {
			NetworkInfoMonitoringUtil.handler.removeCallbacksAndMessages(null);
		}

		if (NetworkInfoMonitoringUtil.handlerThread != null) {
			try {
				NetworkInfoMonitoringUtil.handlerThread.quit();
				NetworkInfoMonitoringUtil.handlerThread.join(5000);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
		NetworkInfoMonitoringUtil.handlerThread = null;
		NetworkInfoMonitoringUtil.handler = null;
	}

	/**
	 * Returns true only when no handler exists, and the startup work then runs on the handler
	 * thread rather than on the caller; returns false when monitoring is already running.
	 */
	public boolean start(final Context context) {
		synchronized (this) {
			NetworkInfoMonitoringUtil.logger.v("NetworkInfoMonitoringUtil", "start");

			if (NetworkInfoMonitoringUtil.handler == null) {
				NetworkInfoMonitoringUtil.logger.i("NetworkInfoMonitoringUtil","Network Monitoring Started");
				NetworkInfoMonitoringUtil.getHandler().post(new Runnable() {
					@Override
					public void run() {
						// The started flag reflects only the cellular step; Wi-Fi monitoring and
						// the periodic flush are set up even when that step returns false.
						final boolean connectionStatus = NetworkInfoMonitoringUtil.this.startNetworkInfoMonitoring(context);

						NetworkInfoMonitoringUtil.setStarted(connectionStatus);

						NetworkInfoMonitoringUtil.this.startWifiInfoMonitoring();

						// This runs on the handler thread, so currentHandler is the handler just
						// created by getHandler.
						NetworkInfoMonitoringUtil.currentHandler().postDelayed(NetworkInfoMonitoringUtil.getPeriodicTask(NetworkInfoMonitoringUtil.this), 1000 * 60);
					}
				});

				return true;
			}

			return false;
		}
	}	

	/**
	 * Returns false without registering anything when the connectivity service is missing or
	 * reports no mobile network info, as on devices without cellular support.
	 */
	public boolean startNetworkInfoMonitoring(final Context context) {
		synchronized (this) {
			NetworkInfoMonitoringUtil.logger.d("NetworkInfoMonitoringUtil", "startNetworkInfoMonitoring");

			final ConnectivityManager connManager = (ConnectivityManager) SdkController.appContext.getSystemService(Context.CONNECTIVITY_SERVICE); //connectivity manager
			final NetworkInfo connInfo = (connManager != null) ? connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;

			if (connInfo == null) {
				return false;
			}

			this.dataUtility.reset();

			NetworkInfoMonitoringUtil.logger.v("NetworkInfoMonitoringUtil", "Register Connectivity Receiver");

			registerConnectivityChangeReceiver();
			setTelephonyManagerListener(context);

			return true;
		}
	}

	/**
	 * Registers at most once while the field is set; on failure the field is reset to null so a
	 * later call retries.
	 */
	public void registerConnectivityChangeReceiver() {
		NetworkInfoMonitoringUtil.logger.d("NetworkInfoMonitoringUtil", "registerConnectivityChangeReceiver - " + this.connectivityReceiver);

		if (this.connectivityReceiver == null) {
			try {
				this.connectivityReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(final Context context, final Intent intent) {
						final String action = intent.getAction();

						if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
							// Each connectivity change switches the static traffic sample type, so
							// deltas recorded afterwards are filed under the new network type.
							int curNetworkType = NetworkUtils.getActiveDataNetworkType(context);

							NetworkInfoMonitoringUtil.this.dataUtility.setMode(curNetworkType);

							NetworkInfoMonitoringUtil.logger.v("NetworkInfoMonitoringUtil", "CONNECTIVITY CHANGED - " + curNetworkType);
						}
					}
				};

				SdkController.appContext.registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			} catch (final Exception e) {
				NetworkInfoMonitoringUtil.logger.w("NetworkInfoMonitoringUtil", "Error registering connectivity change receiver - " + e.getMessage());
				this.connectivityReceiver = null;
			}
		}
	}

	/**
	 * Passing the static handler makes onReceive, and so recordWifiSample, run on the monitoring
	 * thread; if the handler is null, broadcasts are delivered on the main thread.
	 */
	public boolean startWifiInfoMonitoring() {
		NetworkInfoMonitoringUtil.logger.d("NetworkInfoMonitoringUtil", "startWifiInfoMonitoring - " + this.wifiReceiver);

		synchronized (this) {
			try {
				this.wifiReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(final Context context, final Intent intent) {
						try {
							// Exceptions are logged and swallowed, so one failed sample does not
							// propagate out of onReceive.
							NetworkInfoMonitoringUtil.this.dataUtility.recordWifiSample();
						} catch (final Exception e) {
							NetworkInfoMonitoringUtil.logger.e("NetworkInfoMonitoringUtil", e.getLocalizedMessage());
						}
					}
				};

				// Only RSSI change broadcasts trigger samples, so samples arrive as often as the
				// signal level changes.
				final IntentFilter filter = new IntentFilter("android.net.wifi.RSSI_CHANGED");
				SdkController.appContext.registerReceiver(this.wifiReceiver, filter, null, NetworkInfoMonitoringUtil.handler);

				return true;
			} catch (final Exception e) {
				NetworkInfoMonitoringUtil.logger.w("NetworkInfoMonitoringUtil","Error registering wifi change receiver - "+ e.getMessage());

				this.wifiReceiver = null;

				return false;
			}
		}
	}

	/**
	 * Listeners and receivers are removed before the final flush so no new samples arrive after
	 * it; the flush runs on the calling thread before the handler thread is quit.
	 */
	public void stop() {
		synchronized (this) {
			NetworkInfoMonitoringUtil.logger.v("NetworkInfoMonitoringUtil", "stop");

			stopNetworkInfoMonitoring();
			stopWifiInfoMonitoring();
			if(NetworkInfoMonitoringUtil.handler != null) {
				NetworkInfoMonitoringUtil.handler.removeCallbacks(this.periodicTask);
			}
			this.networkController.trafficMonitor.flushSamples(this.networkController.database);
			this.networkController.shutdown();

			quitHandlerThread();

			if(this.diagnosticRunner != null) {
				this.diagnosticRunner.stop();

				this.diagnosticRunner = null;
			}
			NetworkInfoMonitoringUtil.logger.i("NetworkInfoMonitoringUtil","Network Monitoring Stopped");
		}
	}

	public void stopNetworkInfoMonitoring() {
		synchronized (this) {
			NetworkInfoMonitoringUtil.logger.d("NetworkInfoMonitoringUtil", "stopNetworkInfoMonitoring");

			// The listener loop and the cell refresh cleanup run only after
			// setTelephonyManagerListener has set the telephony manager.
			if (this.telephonyManager != null) {
				//unregister all phone state listeners
				for (final NetworkSignalListener listener:this.phoneStateListeners) {
					NetworkInfoMonitoringUtil.logger.v("phoneStateListener", "LISTEN_NONE", listener.toString());

					this.telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);

					// Nulling cellRefreshTask both cancels a pending run and stops a run in
					// progress from reposting; this happens on the first listener only.
					if (this.cellRefreshTask != null) {
						NetworkInfoMonitoringUtil.getHandler().removeCallbacks(this.cellRefreshTask);

						this.cellRefreshTask = null;
					}
					//unregister
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
							listener.displayInfoCallback != null) {
						this.telephonyManager.unregisterTelephonyCallback(listener.displayInfoCallback);
						listener.displayInfoCallback = null;
					}
				}
			}

			if (this.connectivityReceiver != null) {
				NetworkInfoMonitoringUtil.logger.v("NetworkInfoMonitoringUtil", "registerConnectivityChangeReceiver unregister: " + this.connectivityReceiver);

				try {
					SdkController.appContext.unregisterReceiver(this.connectivityReceiver);
					this.connectivityReceiver = null;
				} catch (final IllegalArgumentException ex) {
					NetworkInfoMonitoringUtil.logger.e("NetworkInfoMonitoringUtil", "Connectivity change receiver not registered");
				}
			}

			// Network callbacks are unregistered when present and then cleared, so a later stop skips them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				final ConnectivityManager connectivityManager =
						(ConnectivityManager) this.contextRef.get().getSystemService(
								Context.CONNECTIVITY_SERVICE);
				if (this.defaultNetworkCallback != null) {
					connectivityManager.unregisterNetworkCallback(
							this.defaultNetworkCallback);
					this.defaultNetworkCallback = null;
				}
				if (this.secondaryNetworkCallback != null) {
					connectivityManager.unregisterNetworkCallback(
							this.secondaryNetworkCallback);
					this.secondaryNetworkCallback = null;
				}
			}
		}
	}

	/**
	 * Returns true only if a receiver existed and was unregistered; returns false when none was
	 * created or it was not registered.
	 */
	public boolean stopWifiInfoMonitoring() {
		synchronized (this) {

			if (this.wifiReceiver != null) {
				try {
					SdkController.appContext.unregisterReceiver(this.wifiReceiver);
				} catch (final IllegalArgumentException ex) {
					return false;
				}
				return true;
			}

			return false;
		}
	}

	/**
	 * Builds one event mask and applies it to every listener: service state, data connection and
	 * signal strengths always, display info only on API 30 with phone-state permission, and cell
	 * location and cell info only with location permission.
	 */
	public void setTelephonyManagerListener(final Context context) {
		synchronized (this) {
			// Example: on API 30 with both permissions the mask holds six flags; with neither
			// permission it holds three.
			int defaultEvent = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;

			// Existing listeners are silenced first, so the new mask replaces their old events
			// rather than adding to them.
			if(this.telephonyManager != null) {
				for (final NetworkSignalListener listener:this.phoneStateListeners) {
					this.telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
					NetworkInfoMonitoringUtil.logger.v("NetworkInfoMonitoringUtil",
							"Turn Off PhoneStateListener LISTEN_NONE",
							listener.subscriberId +
									" LOCATION=" + listener.signalEventsEnabled +
									" READPHONESTATE=" +
									listener.dataEventsEnabled);
				}
			}

			// This may replace the listener list, so the registration loop below works on the
			// current subscriptions.
			checkPhoneStateListeners();

			NetworkInfoMonitoringUtil.logger.v("NetworkInfoMonitoringUtil",
					"setTelephonyManagerListener",
					(this.telephonyManager != null ? this.telephonyManager.toString() : "null"));

			// On API 31 and above, display info instead arrives through the DisplayInfoCallback
			// registered below.
			if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.R) &&
					PermissionUtil.hasReadPhoneStatePermission(context)) {
				defaultEvent = defaultEvent | PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
			}

			if (PermissionUtil.hasLocationPermission(context)) {
				defaultEvent = defaultEvent | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO;
			}

			defaultEvent = defaultEvent | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

			// Fetched only after the silencing loop, so on the first call that loop is skipped and
			// listeners are only registered below.
			this.telephonyManager = (TelephonyManager) SdkController.appContext.getSystemService(Context.TELEPHONY_SERVICE);

			// periodically request cell info updates
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && PermissionUtil.hasLocationPermission(SdkController.appContext)) {
				// Starts the refresh loop only if it is not already running, so repeated calls do
				// not stack loops.
				if (this.cellRefreshTask == null) {
					NetworkInfoMonitoringUtil.getHandler().post(this.createCellRefreshTask());
				}
			}

			for (final NetworkSignalListener listener:this.phoneStateListeners) {
				NetworkInfoMonitoringUtil.logger.v("NetworkInfoMonitoringUtil", "Events " + defaultEvent, listener.toString() + "\n" + Thread.currentThread().toString() );

				// Recording the permission state used for this registration lets listenersOutdated
				// detect a later permission change.
				listener.signalEventsEnabled = PermissionUtil.hasLocationPermission(context);
				listener.dataEventsEnabled = PermissionUtil.hasReadPhoneStatePermission(context);
				NetworkInfoMonitoringUtil.logger.v("NetworkInfoMonitoringUtil",
						"Turn On PhoneStateListener",
						listener.subscriberId +
								" LOCATION=" + listener.signalEventsEnabled +
								" READPHONESTATE=" +
								listener.dataEventsEnabled);
				try {
					// On API 24 and above each listener is bound to its own subscription; below
					// that, all listeners use the default telephony manager.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						this.telephonyManager.createForSubscriptionId(listener.subscriberId).listen(listener, defaultEvent);
					} else {
						this.telephonyManager.listen(listener, defaultEvent);
					}
				} catch (final SecurityException e) {
					NetworkInfoMonitoringUtil.logger.e("NetworkInfoMonitoringUtil", "Error setting Telephony Manager Listener", e);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

					if (PermissionUtil.hasReadPhoneStatePermission(SdkController.appContext) &&
							listener.displayInfoCallback == null) {
						try {
							// The callback is assigned inside the call, so its reference is kept
							// for unregistering in stopNetworkInfoMonitoring; the null check above
							// prevents registering it twice.
							this.telephonyManager.createForSubscriptionId(listener.subscriberId).
									registerTelephonyCallback(listener.executor,
											listener.displayInfoCallback = listener.new DisplayInfoCallback());
						} catch(SecurityException securityException)
						{
							securityException.printStackTrace();
						}
					}
				}
			}
		}
	}

	public void checkPhoneStateListeners() {
		synchronized (this) {
			NetworkInfoMonitoringUtil.logger.d("NetworkInfoMonitoringUtil","Check PhoneStateListener");

			// Does nothing unless listenersOutdated reports a change; then the old listeners are
			// silenced and replaced.
			if (this.listenersOutdated()) {
				final SubscriptionManager subManager = this.getSubscriptionManager(this.contextRef.get());

				//unregister them
				if(this.telephonyManager != null) {
					for (final NetworkSignalListener listener:this.phoneStateListeners) {
						this.telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
					}
				}
				
				NetworkInfoMonitoringUtil.logger.d("NetworkInfoMonitoringUtil", "PhoneStateListener incomplete unregister and create new ones");

				this.phoneStateListeners.clear();

				// Without a subscription manager, as below API 22, a single listener for the
				// controller's default subscription and SIM slot is used.
				if (subManager == null) {
					final NetworkSignalListener phoneStateListener =
							new NetworkSignalListener(
									this.contextRef.get(),	this.networkController.getDefaultSubscriptionId(),
									this.networkController.getDefaultSimSlot());

					this.phoneStateListeners.add(phoneStateListener);
				} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) &&
						PermissionUtil.hasReadPhoneStatePermission(SdkController.appContext)) {
					// With phone-state permission, one listener is created per active
					// subscription; a null array leaves the list empty.
					final SubscriptionInfo[] array =
							SdkController.getActiveSubscriptions(this.contextRef.get(), subManager);

					if (array != null) {
						for (final SubscriptionInfo subInfo:array) {
							final NetworkSignalListener listener = new NetworkSignalListener(this.contextRef.get(), subInfo.getSubscriptionId(), subInfo.getSimSlotIndex());
							this.phoneStateListeners.add(listener);
						}
					}
				} else {
					// Without the permission, the same single default listener is used.
					final NetworkSignalListener listener = new NetworkSignalListener(this.contextRef.get(), this.networkController.getDefaultSubscriptionId(), this.networkController.getDefaultSimSlot());
					this.phoneStateListeners.add(listener);
				}
			}
		}
	}

	/**
	 * Cached after the first lookup, falling back to SubscriptionManager.from when the system
	 * service lookup returns null; below API 22 nothing is looked up, and null is returned unless
	 * already cached.
	 */
	public SubscriptionManager getSubscriptionManager(final Context context) {
		if (this.subscriptionManager == null &&
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)) {
			this.subscriptionManager =
					(SubscriptionManager) context.getApplicationContext()
							.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

			if (this.subscriptionManager == null) {
				this.subscriptionManager =
						SubscriptionManager.from(context.getApplicationContext());
			}
		}

		return this.subscriptionManager;
	}


	/**
	 * Example: two active SIMs give 2, while a missing manager, missing permission or null array
	 * count as 1, matching the single default listener.
	 */
	private int getSubscriptionCount() {
		final SubscriptionManager subManager = this.getSubscriptionManager(this.contextRef.get());

		if ((subManager != null) &&
				PermissionUtil.hasReadPhoneStatePermission(SdkController.appContext)) {
			final SubscriptionInfo[] array = SdkController.getActiveSubscriptions(this.contextRef.get(), subManager);

			if (array != null) {
				return array.length;
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	/**
	 * Checks the listener count against the subscription count first, then each listener's
	 * recorded permission flags, then the sorted subscription ids. Example: listener ids {2,1} and
	 * controller ids {3,1} sort to [1,2] and [1,3], so a change is reported.
	 */
	private boolean listenersOutdated() {
		if(this.phoneStateListeners.size() != getSubscriptionCount()) {
			return true;
		} else {
			final int[] currentSubIds = this.networkController.getSubscriptionIds();
			final int[] existingListeners = new int[currentSubIds.length];

			for (int index = 0; index < this.phoneStateListeners.size(); index++) {
				existingListeners[index] = this.phoneStateListeners.get(index).subscriberId;

				if(this.phoneStateListeners.get(index).signalEventsEnabled != PermissionUtil.hasLocationPermission(this.contextRef.get())) {
					return true;
				}

				if(this.phoneStateListeners.get(index).dataEventsEnabled != PermissionUtil.hasReadPhoneStatePermission(this.contextRef.get())) {
					return true;
				}

			}

			// Sorting both arrays makes the comparison independent of listener and subscription
			// order.
			Arrays.sort(currentSubIds);
			Arrays.sort(existingListeners);

			for (int index = 0; index < currentSubIds.length; index++) {
				if(currentSubIds[index] != existingListeners[index]) {
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Static accessors used by the anonymous runnables and the posted start task to reach instance
	 * and shared state.
	 */
	public static TelephonyManager getTelephonyManager(final NetworkInfoMonitoringUtil service) {
		return service.telephonyManager;
	}

	public static Runnable getPeriodicTask(final NetworkInfoMonitoringUtil networkInfoMonitoringUtil) {
		return networkInfoMonitoringUtil.periodicTask;
	}

	public static Handler currentHandler() {
		return NetworkInfoMonitoringUtil.handler;
	}

	/**
	 * Records whether the cellular part of start succeeded.
	 */
	public static void setStarted(final boolean b) {
		NetworkInfoMonitoringUtil.started = b;
	}
}
