/*
 * Static entry point to a monitoring SDK whose state lives in M2SDKModel, SdkController and the
 * shared appMonitorAgent and monStats fields. initialize queues an InitializeTask on
 * IntentServiceHelper's handler thread and returns at once. While the model is still OFF,
 * startDataCollection reposts itself onto that same thread, so it runs after initialization. It
 * then sets STARTING and either runs the agent's initial setup, which calls it again when setup
 * completes, or starts monitoring. stopDataCollection reverses the agent flags and sets STOPPED.
 */
package com.pelmelix.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import monitor.service.InitializeTask;
import monitor.service.IntentServiceHelper;

import com.pelmelix.sdk.interfaces.listener.InitialSetupListener;
import com.pelmelix.sdk.interfaces.listener.Listener;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.AnalyticsSettings;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.PermissionChecker;
import com.pelmelix.sdk.vo.DeviceInfo;
import com.pelmelix.sdk.vo.InitialSetupNotification;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;

import app.context.SdkController;

import api.ApiRootProvider;

public class M2Sdk {
  private static String TAG = "M2Sdk";
  /**
   * Not assigned in this class. Every method here that checks it for null treats a null agent as
   * not monitoring, not running or unable to take settings.
   */
  public static SdkAgent appMonitorAgent;
  /**
   * startDataCollection uses this without a null check once the state checks pass, so it must be
   * set before a start gets that far.
   */
  public static MonitoringStats monStats;

  public static boolean initialize(Context context, String appKey) {
    M2SdkLogger.setContext(context);
    M2SdkLogger.getLogger().d(TAG, "Initialize");
    SdkController.setAppContext(context);

    AnalyticsSettings settings = AnalyticsSettings.getInstance(context);

    IntentServiceHelper.logger
        .d("b", "Initialize: " + appKey);

    // The queued task is given the application context, so it does not hold the caller's context,
    // which may be an Activity.
    Context appContext = context.getApplicationContext();

    IntentServiceHelper.getHandler()
        .post(new InitializeTask(appContext, appKey));

    // Returns true as soon as the task is queued, before initialization has run.
    return true;
  }

  public void onReceiveResult(int resultCode, Bundle resultData) {
  }


  /**
   * Marks the permissions as updated and, when monitoring is automatic, starts data collection
   * through the controller.
   *
   * @param context The context of the app.
   */
  public static void permissionsUpdated(Context context) {
    PermissionChecker.refreshPermissions(context);
    M2SDKModel model = M2SDKModel.getInstance();
    model.permissionsUpdated = true;

    try {
      SdkController controller = SdkController.getInstance();
      // Collection starts here only in automatic mode. Controller exceptions are printed and
      // swallowed, so permissionsUpdated stays set either way.
      if (controller.isMonitoringAutomatic()) {
        controller.startDataCollection(context);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String getCurrentState() {
    M2SDKModel model = M2SDKModel.getInstance();
    return model.getCurrentState();
  }

  public static boolean isSubmittingData() {
    // Reads the in-memory model flag, not the stored submit_data preference that getSubmitData
    // reads.
    return M2SDKModel.getInstance().submitData;
  }

  public static int getDeviceId() {
    return M2SDKModel.getInstance().getDeviceId();
  }

  public static String getUuid(Context context) {
    DeviceInfo deviceinfo = new DeviceInfo();
    deviceinfo.load(context);
    return deviceinfo.getDeviceGuid();
  }

  public static String getApiRoot() {
    return M2SDKModel.SDK_API_ROOT;
  }

  public static void setApiRoot(String apiRoot) {
    ApiRootProvider.apiRoot = apiRoot;
    // The model takes the value back from ApiRootProvider.getApiRoot rather than from the
    // argument, so getApiRoot returns whatever the provider reports.
    M2SDKModel.SDK_API_ROOT = ApiRootProvider.getApiRoot();
  }

  public static void restartSDK(Context context) {
    // Needs appMonitorAgent to be set. The start that follows goes through all of
    // startDataCollection's state checks.
    appMonitorAgent.restart();
    startDataCollection(context);
  }

  public static String getVersion() {
    return M2SDKModel.SDK_VERSION;
  }


  public static boolean getSubmitData() {
    try {
      SdkController controller = SdkController.getInstance();
      SharedPreferences preferences = controller.getPreferences();
      // Defaults to true when the preference is unset or when the controller cannot be reached.
      return preferences.getBoolean("submit_data", true);
    } catch (Exception e) {
      e.printStackTrace();
      return true;
    }
  }

  public static void setSubmitData(boolean value) {
    try {
      SdkController controller = SdkController.getInstance();
      controller.setSubmitData(value);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean isMonitoring() {
    if (M2Sdk.appMonitorAgent != null) {
      return M2Sdk.appMonitorAgent.isMonitoring();
    } else {
      return false;
    }
  }

  public static boolean isPersistentMonitoringMode() {
    if (M2Sdk.appMonitorAgent != null) {
      // Reports the agent's running flag, not the automatic-monitoring flag that
      // setPersistentMonitoringMode writes.
      return M2Sdk.appMonitorAgent.isRunning();
    } else {
      return false;
    }
  }

  public static void setPersistentMonitoringMode(boolean isOn) {
    M2SdkLogger logger = M2SdkLogger.getLogger();
    logger.v(TAG, "Set persistent monitoring - " + isOn);


    if (M2Sdk.appMonitorAgent != null) {
      // With no agent yet, the setting is dropped rather than stored.
      M2Sdk.appMonitorAgent.setAutomaticMonitoring(isOn);
    }
  }

  public static boolean getOptOutDataCollection() {
    M2SdkLogger.getLogger().v(TAG, "App monitor agent: " + M2Sdk.appMonitorAgent);

    if (M2Sdk.appMonitorAgent != null) {
      return M2Sdk.appMonitorAgent.isOptedOut();
    } else {
      // Before initialization (a boot broadcast) the stored choice still holds.
      return SdkController.isOptedOut();
    }
  }

  public static void registerListener(Listener listener) {
    try {
      SdkController controller = SdkController.getInstance();
      controller.addListener(listener);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void unregisterListener(Listener listener) {
    try {
      SdkController controller = SdkController.getInstance();
      controller.removeListener(listener);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void startDataCollection(final Context context) {
    M2SdkLogger logger = M2SdkLogger.getLogger();
    logger.v(TAG, "startDataCollection");
    // Determine current state and configuration
    M2SDKModel model = M2SDKModel.getInstance();

    // initialize() queues its task on the IntentServiceHelper thread: a start asked for before it
    // has run follows it there, so the app's start right after initialize is not lost.
    if (model.getCurrentState().equals(M2SdkLifeCycleInfo.STATE_OFF)
        && Looper.myLooper() != IntentServiceHelper.getHandler().getLooper()) {
      IntentServiceHelper.getHandler().post(new Runnable() {
        @Override
        public void run() {
          startDataCollection(context);
        }
      });
      return;
    }

    // Ensure the SDK is in a proper state
    if (!model.getCurrentState().equals(M2SdkLifeCycleInfo.STATE_STOPPED) &&
        !model.getCurrentState().equals(M2SdkLifeCycleInfo.STATE_INITIALIZED) &&
        !model.getCurrentState().equals(M2SdkLifeCycleInfo.STATE_SETUP)) {
      // the state is incorrect for start monitoring, ignoring
      return;
    }

    // Enabling automatic mode and clearing opt-out here means a start undoes an earlier
    // stopDataCollection.
    if (appMonitorAgent != null) {
      appMonitorAgent.setAutomaticMonitoring(true);
      appMonitorAgent.setOptOutDataCollection(false);
    }

    // ensure data submission is enabled
    setSubmitData(true);

    // STARTING is set before the agent check. With a null agent the model drops back to OFF, so a
    // later call is reposted onto the handler thread again.
    model.setCurrentState(M2SdkLifeCycleInfo.STATE_STARTING);
    monStats.incrementStat(MonitoringStats.MonitoringStatKey.START);
    monStats.setEnabled(true);
    // Verify the SDK is valid
    if (appMonitorAgent == null) {
      logger.i(TAG, "App monitor agent is null");
      model.setCurrentState(M2SdkLifeCycleInfo.STATE_OFF);
    } else {
      if (appMonitorAgent.isMonitoring()) {
        logger.i(TAG, "Start Monitoring called but the SDK is already monitoring - return");
        // The state is set to START_MONITORING and no second start is made.
        model.setCurrentState(M2SdkLifeCycleInfo.STATE_START_MONITORING);

        return;
      }

      // Ensure the initial SDK setup has been completed
      if (!appMonitorAgent.isInitialSetupComplete()) {
        model.setCurrentState(M2SdkLifeCycleInfo.STATE_SETUP);
        logger.i(TAG, "Initial Setup");

        // Initial setup hasn't been completed yet - setup listener and wait
        InitialSetupListener setupListener = new InitialSetupListener() {

          M2SdkLogger logger = M2SdkLogger.getLogger();

          @Override
          public void onInitialSetupStarted(InitialSetupNotification notification) {
            logger.v(getTag(), "Initial setup started");
          }

          @Override public void onInitialSetupUpdated(InitialSetupNotification notification) {
            logger.v(getTag(), "Initial setup  " + notification.percentage);
          }

          @Override public void onInitialSetupError(InitialSetupNotification notification) {
          }

          @Override public void onInitialSetupCompleted(InitialSetupNotification notification) {
            logger.v(getTag(), "Initial Setup Complete... start Monitoring");
            // unregister once setup has completed
            unregisterListener(this);
            // The state is SETUP at this point, which the state check accepts, so this call
            // reaches startMonitoring unless the agent still reports setup as incomplete.
            M2Sdk.startDataCollection(context);
          }
        };
        appMonitorAgent.startInitialSetup(context, setupListener);
      } else {
        logger.i(TAG, "Initial Setup - Confirmed");
        // Everything is setup so start monitoring
        appMonitorAgent.startMonitoring(context);
      }
    }
  }

  public static void stopDataCollection() {
    M2SdkLogger.getLogger().v(TAG, "stopDataCollection");
    if(monStats != null) {
      monStats.incrementStat(MonitoringStats.MonitoringStatKey.STOP);
      monStats.setEnabled(false);
      monStats.cancelAlarms();
    }
    if (appMonitorAgent != null) {
      appMonitorAgent.setAutomaticMonitoring(false);
      // Mirrors startDataCollection: automatic mode goes off and opt-out goes on, so
      // getOptOutDataCollection reports true while the agent exists.
      appMonitorAgent.setOptOutDataCollection(true);
      appMonitorAgent.pauseMonitoring();
    }
    // Stopping data collection also disables data submission.
    setSubmitData(false);
    // STOPPED is one of the states from which startDataCollection may start again.
    M2SDKModel.getInstance().setCurrentState(M2SdkLifeCycleInfo.STATE_STOPPED);
  }

  /**
   * Uploads the collected data through the app monitor agent.
   *
   * @param context the context passed to the agent.
   */
  public static void transmitData(Context context) {
    // Needs appMonitorAgent to be set; copyDatabase has the same requirement.
    appMonitorAgent.uploadData(context);
  }

  public static void setControllerContext(Context context) {
    SdkController.setAppContext(context);
  }

  public static String copyDatabase(String databaseName) {
    return appMonitorAgent.copyDatabase(databaseName);
  }

  /**
   * Lets the anonymous setup listener log under this class's tag.
   */
  public static String getTag() {
    return M2Sdk.TAG;
  }
}
