package com.pelmelix.sdk.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import api.ApiRootProvider;
import app.context.ApiKeyVerifier;
import app.context.SdkController;
import device.DeviceInfoRow;

import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.vo.DeviceBatteryInfo;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;
import com.pelmelix.sdk.vo.SdkSettings;
import com.pelmelix.sdk.vo.SignalNotifier;
import com.pelmelix.sdk.vo.SignalSample;
import com.pelmelix.sdk.vo.SignalState;

import java.util.Objects;
import java.util.Observable;

/**
 * Process-wide SDK state, shared through getInstance. As an Observable it also pushes update
 * objects to registered observers. Identifiers and flags are persisted in the "ServerIds"
 * preferences file.
 */
public class M2SDKModel extends Observable {
    public static final String SDK_VERSION = "8.2.0.34";
    public static final int SDK_VERSION_CODE = 274;
    /**
     * Some methods pass the literal "ServerIds" instead of this field. Both must name the same
     * preferences file, or values written by one will not be seen by the other.
     */
    private final String PREFS_NAME = "ServerIds";

    /**
     * SDK Root URL
     */
    public static String SDK_API_ROOT = ApiRootProvider.getApiRoot();

    /**
     * SDK API key
     */
    private String M2SDK_API_KEY = "";

    /**
     * SDK device ID
     */
    private int deviceID = -3;

    /**
     * SDK settings and monitoring status
     */
    public SdkSettings sdkSettings = new SdkSettings();
    /**
     * Plain field with no synchronization, so a reader on another thread is not guaranteed to see
     * a change at once.
     */
    private boolean _monitoring = false;

    /**
     * Data transmission counter
     */
    public int dataTransmitCounter = 0;
    /**
     * Device component statistics
     */
    public SignalState deviceComponentStats = new SignalState();
    /**
     * Device battery statistics
     */
    public SignalSample deviceBatteryStats = new SignalSample();
    /**
     * Store if we're currently connected to Wifi
     */
    public boolean isWifiConnected = false;

    /**
     * Total Storage Space
     */
    public long totalStorageSpace = 0;
    /**
     * Free Storage Space
     */
    public long freeStorageSpace = 0;
    /**
     * Time of last Storage Check
     */
    public long timeOfLastStorageCheck = 0;

    /**
     * Average Charge Rate
     */
    public double avgChargeRate = 0;
    /**
     * Average Drain Rate
     */
    public double avgDrainRate = 0;

    /**
     * Current Charge Rate
     */
    public double curChargeRate = 0;
    /**
     * Current Drain Rate
     */
    public double curDrainRate = 0;

    /**
     * Represents current percentage of battery left between 0-100
     */
    public int curBatteryPercentage = 0;
    /**
     * Average Battery Usage Delta
     */
    public double avgBatteryDelta = 0;
    /**
     * Stores if charging or not. 0 = charging, 1 = powerDraining
     */
    public byte currentChargingState = -1;
    /**
     * Stores info about the device's battery (ex: charge states)
     */
    public DeviceBatteryInfo deviceBatteryInfo = new DeviceBatteryInfo();

    /**
     * Values for currentChargingState
     */
    public static final int CHARGING = 0;
    /**
     * currentChargingState starts at -1, which is neither CHARGING nor DRAINING.
     */
    public static final int DRAINING = 1;

    public DeviceInfoRow device;
    /**
     * Last Known Location
     */
    public Location location = null;

    /**
     * Whether data submission is enabled, read from preferences
     */
    public boolean submitData = true;

    /**
     * Flag to indicate whether permissions have been updated or not.
     */
    public boolean permissionsUpdated = false;

    /**
     * Current lifecycle state.
     */
    private String currentState = M2SdkLifeCycleInfo.STATE_OFF;

    /**
     * Data collection statistics
     */
    public SignalNotifier dataCollectionStatisticsInfo;

    /**
     * Stores the company id
     */
    public int company_id;

    public boolean isOtherSDKInstanceMonitoring = false;

    private boolean isAPIKeyValid = true;

    /**
     * Default company id
     */
    private static final int COMPANY_ID_DEFAULT_BUCKET = 1;

    /**
     * The running-instance query and its reply share this action. The COMMUNICATION_TYPE extra
     * carries FLAG_IS_INSTANCE_RUNNING or FLAG_IS_RUNNING_RESPONSE to tell them apart.
     */
    public static final String SDK_INSTANCES_COMMUNICATION = "com.pelmelix.broadcast.m2appmonitor.sdk.sdkinstancecommunication";
    public static final int FLAG_IS_INSTANCE_RUNNING = 12300;
    public static final int FLAG_IS_RUNNING_RESPONSE = 12301;

    public static final String COMMUNICATION_TYPE = "communication_type_flag";
    public static final String RUNNING_RESPONSE = "running_response";

    /**
     * Update broadcast action and update flags
     */
    public static final String UPDATES_RECIEVE = "com.pelmelix.broadcast.m2appmonitor.sdk.update";
    /**
     * Update codes sent under the UPDATE_FLAG key, numbered 0x00 to 0x12 without gaps.
     */
    public static final int UPDATE_INVALID = 0x00;
    public static final int UPDATE_UI = 0x01;
    public static final int UPDATE_NOTIFICATIONS = 0x02;
    public static final int UPDATE_SUMMARY = 0x03;
    public static final int UPDATE_REMOVE_APP_FROM_LIST = 0x04;
    public static final int UPDATE_INSERT_APP_IN_LIST = 0x05;
    public static final int UPDATE_UPDATE_APP_IN_LIST = 0x06;
    public static final int UPDATE_BACKGROUND_APPS_LIST = 0x07;
    public static final int UPDATE_FINISHED_TRANSMIT_SERVICE = 0x08;
    public static final int UPDATE_DATABASE_APP_REMOVED = 0x09;
    public static final int UPDATE_MONITORING_STATUS = 0X0A;
    public static final int UPDATE_REPORT_LISTS = 0x0B;
    public static final int UPDATE_FINISHED_APP_CATEGORIES = 0x0C;
    public static final int UPDATE_FINISH_SPLASH_SCREEN = 0x0D;
    public static final int UPDATE_BATTERY_CHANGED = 0x0E;
    public static final int UPDATE_BATTERY_PERCENT_CHANGE = 0x0F;
    public static final int UPDATE_DATA_COLLECTED = 0x10;
    public static final int UPDATE_BATTERY_ALERT = 0x11;
    public static final int UPDATE_APPS_CATEGORIZED = 0x12;
    public static final int ON_GOING_NOTIFICATION_ID = 1;
    public static final String UPDATE_FLAG = "update_flag";

    private static final String TAG = "M2SDKModel";
    private static M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * Static Instance Holder
     */
    public static class InstanceHolder {
        /**
         * The holder idiom creates the instance on the first getInstance call. Class
         * initialization makes that creation happen once even when threads race. The tag argument
         * only serves to reach the public constructor and is passed as null.
         */
        public static final M2SDKModel instance = new M2SDKModel(null);
    }

    /**
     * Returns the M2SdkModel singleton instance
     *
     * @return M2SdkModel instance
     */
    public static M2SDKModel getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Runs once. If SdkController.appContext is still null at that moment, company_id stays at the
     * default bucket 1 and submitData stays true. They change only when setCompanyId or
     * updateSubmitData is called.
     */
    private M2SDKModel() {
        logger.d(TAG, "M2SDKModel Constructor");

        dataCollectionStatisticsInfo = SignalNotifier.getInstance();
        company_id = getCompanyId();
        updateSubmitData();
    }

    public M2SDKModel(ConstructorTag tag) {
        this();
    }

    /**
     * Leaves submitData unchanged when there is no application context. An absent preference reads
     * as true.
     */
    public void updateSubmitData() {
        Context appContext = SdkController.appContext;
        if (appContext != null) {
            submitData = appContext.getSharedPreferences("com.pelmelix.m2appinsight.sdk.preferences", Context.MODE_PRIVATE).getBoolean("submit_data", true);
        }
    }

    /**
     * Always reports the api key as valid
     */
    public boolean isAPIKeyValid() {
        return true;
    }

    /**
     * Sets the boolean value for check if api key is verified or nt
     *
     * @param apikeyIsValid value to set
     */
    public void setAPIKeyValid(boolean apikeyIsValid) {
        this.isAPIKeyValid = apikeyIsValid;
    }

    /**
     * Sets api key and starts its verification on a background thread
     *
     * @param apiKey APIKey to set
     */
    public void setAPIKey(String apiKey) {
        M2SDK_API_KEY = apiKey;
        // requireNonNull turns a missing controller into an exception that is caught here, so the
        // key is still stored but no verification thread starts. When the thread does start it
        // runs asynchronously, and its result is not known when this returns.
        try {
            //if the controller is not initiated then we have a null pointer instance
            Objects.requireNonNull(SdkController.getInstance());
            Thread apiKeyThread = new Thread(new ApiKeyVerifier());
            apiKeyThread.setName("VerifyApiKey");
            apiKeyThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if the provided is same as last used api key
     *
     * @param apiKey APIKey to check
     * @return true if new api key
     */
    public boolean checkForNewAPIKey(String apiKey) {
        // The comparison ignores case, so a key differing only in letter case counts as the same
        // key. Requires a non-null appContext and apiKey.
        String previousAPIKey = SdkController.appContext.getSharedPreferences("ServerIds", Context.MODE_PRIVATE).getString("currently_used_api_key", "");
        return !apiKey.equalsIgnoreCase(previousAPIKey);
    }


    /**
     * Returns the current SDK API key
     *
     * @return current sdk api key
     */
    public String getAPIKey() {
        return M2SDK_API_KEY;
    }

    /**
     * Sets the current api key flag to current preferences
     *
     * @param apiKey currently used API key
     */
    public void setCurrentlyUsedAPIKey(String apiKey) {
        SharedPreferences settings = SdkController.appContext.getSharedPreferences("ServerIds", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("currently_used_api_key", apiKey);
        edit.apply();
    }

    /**
     * Get device id from preferences
     *
     * @return device id
     */
    public int getDeviceId() {
        // -3 means both "not loaded yet" and "nothing stored", so while no id is persisted the
        // preferences are read again on every call.
        if (deviceID == -3 && SdkController.appContext != null) {
            SharedPreferences settings = SdkController.appContext.getSharedPreferences("ServerIds", Context.MODE_PRIVATE);
            deviceID = settings.getInt("device_id", -3);
        }
        return deviceID;
    }

    /**
     * Sets device id to current preferences
     *
     * @param p_deviceId device id to set
     */
    public void setDeviceId(int p_deviceId) {
        // Writes only on change. apply() persists asynchronously while the field is updated at
        // once.
        if (deviceID != p_deviceId) {
            SharedPreferences settings = SdkController.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("device_id", p_deviceId);
            editor.apply();

            deviceID = p_deviceId;
        }
    }


    /**
     * Gets company id from current preferences
     *
     * @return company id
     */
    public int getCompanyId() {
        // Reads the preferences on every call and does not refresh company_id. Without a context
        // or a stored value the result is 1.
        int comp_id = COMPANY_ID_DEFAULT_BUCKET;
        Context appContext = SdkController.appContext;
        if (appContext != null) {
            SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            comp_id = settings.getInt("company_id", COMPANY_ID_DEFAULT_BUCKET);
        }
        return comp_id;
    }

    /**
     * Sets company id to current preferences
     *
     * @param p_company_id - Company ID to store
     */
    public void setCompanyId(int p_company_id) {

        // Needs a non-null appContext. The field is set after apply(), which returns before the
        // write reaches disk.
        SharedPreferences settings = SdkController.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("company_id", p_company_id);
        editor.apply();
        company_id = p_company_id;
    }

    /**
     * Gets current state of the model
     *
     * @return current state string
     */
    public String getCurrentState() {
        return currentState;
    }

    /**
     * Change state from one to another
     *
     * @param state - M2SDKModel Subsystem current state
     */
    public void setCurrentState(String state) {
        logger.i(TAG, "Change State " + currentState + " -> " + state);
        // The event pairs the previous and the new state, so it must be built before currentState
        // is overwritten. The state changes even if notifying the controller throws.
        M2SdkLifeCycleInfo stateInfo = new M2SdkLifeCycleInfo(currentState, state);
        currentState = state;
        try {
            SdkController.getInstance().notifyLifeCycle(8, stateInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns if the app mon is monitoring data or not
     *
     * @return current monitoring status
     */
    public boolean isMonitoring() {
        return _monitoring;
    }

    /**
     * Set the m2app monitor monitoring status
     *
     * @param monitoring - The status to assign
     */
    public void setMonitoring(boolean monitoring) {
        this._monitoring = monitoring;
    }

    /**
     * Sets crowdsource sharing status to shared preferences
     *
     * @param sharingEnabled value specifies if sharing enabled
     */
    public void setNCICrowdsourceSharing(boolean sharingEnabled) {
        SharedPreferences settings = SdkController.appContext.getSharedPreferences("ServerIds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("NCICrowdsourceSharing", sharingEnabled);
        editor.apply();
    }

    /**
     * Returns if the crowdsource sharing is enabled or not
     *
     * @return boolean value indicating crowdsource data sharing
     */
    public boolean isCrowdsourceSharingEnabled() {
        SharedPreferences settings = SdkController.appContext.getSharedPreferences("ServerIds", Context.MODE_PRIVATE);
        // Sharing counts as enabled until a value has been stored.
        return settings.getBoolean("NCICrowdsourceSharing", true);
    }

    public Long getEarliestDataSubmitDate() {
        try {
            SharedPreferences settings = SdkController.getInstance().getPreferences();
            // The key spelling must match wherever the date is written. A missing value or any
            // failure yields 0.
            return settings.getLong("earleiest_data_submit_date", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (long) 0;
    }


    /**
     * Communication with other instances
     */

    public void isInstanceRunningOnDevice() {
        // Same action as sendInstanceRunningResponse; only the COMMUNICATION_TYPE value differs.
        Intent communicate = new Intent();
        communicate.setAction(SDK_INSTANCES_COMMUNICATION);
        communicate.putExtra(COMMUNICATION_TYPE, FLAG_IS_INSTANCE_RUNNING);
        SdkController.appContext.sendBroadcast(communicate);
    }

    public void setOtherSDKInstanceMonitoring(boolean isOtherSDKInstanceMonitoring) {
        this.isOtherSDKInstanceMonitoring = isOtherSDKInstanceMonitoring;
    }

    public boolean isOtherSDKInstanceMonitoring() {
        return isOtherSDKInstanceMonitoring;
    }

    public void sendInstanceRunningResponse() {
        Intent communicate = new Intent();
        communicate.setAction(SDK_INSTANCES_COMMUNICATION);
        communicate.putExtra(COMMUNICATION_TYPE, FLAG_IS_RUNNING_RESPONSE);
        SdkController.appContext.sendBroadcast(communicate);
    }

    /**
     * Notifies observers about an update
     *
     * @param data data to notify
     */
    public void notifyObserversWithData(Object data) {
        // Observable.notifyObservers does nothing unless setChanged was called first, and it
        // clears the changed flag again after delivery.
        setChanged();
        notifyObservers(data);
    }

    /**
     * Notifies observers about an update on the main thread
     *
     * @param data data to notify
     */
    public void notifyObserversWithDataOnUIThread(final Object data) {

        // On the main thread, observers run before this returns. From any other thread they run
        // later on the main looper, so callers cannot rely on them having run.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            setChanged();
            notifyObservers(data);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each posted call sets the changed flag itself because an earlier delivery
                    // may already have cleared it.
                    setChanged();
                    notifyObservers(data);
                }
            });
        }
    }

}
