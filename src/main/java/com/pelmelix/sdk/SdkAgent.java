package com.pelmelix.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import monitor.service.MonitorService;

import com.pelmelix.sdk.interfaces.listener.InitialSetupListener;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.AgentKeys;
import com.pelmelix.sdk.utility.AnalyticsSettings;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.MonitoringStats.MonitoringStatKey;

import app.transmit.DataTransmitter;

import java.io.IOException;
import java.lang.ref.WeakReference;

import app.context.SdkController;

import app.export.DatabaseHelper;

import crash.CrashHandler;

/**
 * SDK API. Designed as a singleton.
 */
public class SdkAgent {
    private static SdkAgent instance;
    private M2SDKModel model;
    private SdkController controller;
    private M2SdkLogger logger = M2SdkLogger.getLogger();
    private String apiKey;
    private DatabaseHelper database;
    private HandlerThread thread;
    private Handler handler;

    /**
     * Counters for controller resets and the initial setup.
     */
    private MonitoringStats monitoringStats;

    /**
     * Singleton instance of the API. An error will be logged if the API couldn't be created.
     *
     * @return instance of the API
     */
    public static SdkAgent getInstance(Context context, String mApiKey) {
        // Not synchronized. Context and key are used only by the call that creates the instance;
        // later calls ignore them. If creation fails, this returns null and the next call tries
        // again.
        if (instance == null) {
            try {
                instance = new SdkAgent(context, mApiKey);
            } catch (Exception e) {
                M2SdkLogger.getLogger().e("M2SdkAgent", "M2SdkAgent creation failed", e);
                e.printStackTrace();
                AnalyticsSettings.getInstance().recordEvent(AgentKeys.creationFailedKey, null, e);
            }
        }
        return instance;
    }

    /**
     * SDK API. Should be called from the app that you are measuring. will be called once.
     *
     * @param mApiKey    API key of the app
     */
    private SdkAgent(Context context, String mApiKey) throws Exception {
        // The static field is assigned only after this constructor returns, so it is still null
        // while the first instance is being built.
        if (instance == null) {
            //only set the context if we're creating the first instance
            SdkController.setAppContext(context);
        } else {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }
        this.apiKey = mApiKey;
        //Note this is a singleton, so we're assured this is the first instance unless someone creates multiple instances before the singleton is returned.
        this.monitoringStats = MonitoringStats.getInstance(context);
        initialize();
    }

    /**
     * @throws Exception if the controller can't be set up, even after resetting the database
     */
    private void initialize() throws Exception {
        this.logger.v("M2SdkAgent", "init");

        //Setup sub singletons
        this.database = DatabaseHelper.getInstance();
        this.model = M2SDKModel.getInstance();
        this.controller = SdkController.getInstance();
        this.logger.i("M2SdkAgent", "Initialize database handler, sdk model and sdk controller in Agent success.");

        boolean needsDoubleSetup = false;
        // The controller gets two attempts. After the first failure the "appMonitor" database and
        // its helper are discarded and the settings reloaded. A second failure throws, so
        // getInstance returns null.
        if (!this.controller.setUpController()) {
            this.monitoringStats.incrementStat(MonitoringStatKey.RESET_CONTROLLER);

            this.logger.d("M2SdkAgent", "Problem setting up the controller");

            //force the deletion and clean up of the database
            this.controller.saveDeviceUuid();
            // Close and drop the helper singleton before deleting the file, so the next
            // DatabaseHelper.getInstance() builds a fresh helper.
            this.database.close();
            DatabaseHelper.clearInstance();
            SdkController.appContext.deleteDatabase("appMonitor");

            //force re-reading the settings
            this.model.sdkSettings.reload(SdkController.appContext);

            //mark the initial setup as not done before trying the controller again
            this.controller.setInitialSetupComplete(false);
            AnalyticsSettings.getInstance().recordEvent(AgentKeys.controllerFailedKey, null, null);
            needsDoubleSetup = true;
        }

        if (needsDoubleSetup && !this.controller.setUpController()) {
            //only if the controller actually attempted the reset and failed the second time do we record this.
            this.monitoringStats.incrementStat(MonitoringStatKey.RESET_CONTROLLER_FAILED);
            AnalyticsSettings.getInstance().recordEvent(AgentKeys.controllerFailed2Key, null, null);

            this.logger.i("M2SdkAgent", "Failed to create controller.");
            throw new Exception("Error setting up the controller for the 2nd time.");
        }

        //the key is set only once the initialization has succeeded
        this.model.setAPIKey(this.apiKey);
        AnalyticsSettings.getInstance().recordEvent(AgentKeys.keySetKey, null, null);
        this.logger.v("M2SdkAgent", "SDK Agent Setup Success");


        //start the looper _after_ all the initialization has been run.
        thread = new HandlerThread("SdkAgent");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        // Replaces the process-wide default handler. Every restart() installs a new CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    /**
     * Opt out of data collection.
     *
     * @param optOut true if the user wants to opt out of data collection
     */
    public void setOptOutDataCollection(boolean optOut) {
        this.logger.d("M2SdkAgent", "Set opt out data collection: " + optOut);
        SdkController.logger.d("M2SDKController", "Set opt out data collection: " + optOut);
        // Written asynchronously by apply(). A read right afterwards in this process already sees
        // the new value.
        SharedPreferences.Editor editor = SdkController.appContext.getSharedPreferences("EulaSettings", Context.MODE_PRIVATE).edit();
        editor.putBoolean("optOutDataCollection", optOut);
        editor.apply();
    }

    /**
     * @return true if the initial setup service is complete
     */
    public boolean isInitialSetupComplete() {
        // Defaults to false until the service has stored a value.
        return SdkController.appContext.getSharedPreferences("InitialScoreing", Context.MODE_PRIVATE).getBoolean("InitialSetupServiceComplete", false);
    }

    /**
     * @return true if monitoring
     */
    public boolean isMonitoring() {
        return model.isMonitoring();
    }

    /**
     * @return true if SDK is up and running
     */
    public boolean isRunning() {
        return controller.isMonitoringAutomatic();
    }

    /**
     * Stop monitoring on the agent's handler thread.
     */
    public void pauseMonitoring() {
        // Runs asynchronously. The controller is looked up when the task runs, so a restart that
        // happens in between is picked up.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SdkAgent.getController(SdkAgent.this).stopMonitoring();
            }
        });
    }

    /**
     * Source of truth for resetting the SDK.
     */
    public void restart() {
        // Order matters. Stop the old controller, drop the database and controller singletons, and
        // quit the thread; only then can initialize() rebuild all three. A failure is recorded,
        // not thrown.
        this.controller.stopMonitoring();

        //No restart should run without an up-to-date DB handler
        DatabaseHelper.getInstance().close();
        DatabaseHelper.clearInstance();

        //drop the stale controller so that initialize() gets a new one
        SdkController.instance = null;
        shutdown();
        try {
            initialize();
            AnalyticsSettings.getInstance().recordEvent(AgentKeys.sdkResetKey, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsSettings.getInstance().recordEvent(AgentKeys.sdkResetFailedKey, null, e);
        }

    }

    /**
     * Shutdown the looper to get it to expire.
     */
    public void shutdown() {
        // Tasks still queued are discarded, not run. The join waits at most 5000 ms for the thread
        // to end.
        handler.removeCallbacksAndMessages(null);
        try {
            thread.quit();
            thread.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            AnalyticsSettings.getInstance().recordEvent(AgentKeys.clearHandlerFailedKey, null, e);
        }
    }

    /**
     * @return true if the user has opted out of data collection
     */
    public boolean isOptedOut() {
        this.logger.d("M2SdkAgent", "Get opt out data collection");
        return SdkController.isOptedOut();
    }

    /**
     * upload the data.
     *
     * @param context The context of the service
     */
    public void uploadData(Context context) {
        // Replaces the controller's application context on every call, not only at creation.
        SdkController.setAppContext(context);

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the controller can't be obtained, the outer catch records the failure. A
                    // failed transmit is only printed.
                    SdkController.getInstance();
                    try {
                        DataTransmitter.getInstance(SdkController.appContext).scheduleTransmit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsSettings.getInstance().recordEvent(AgentKeys.controllerTransmitFailedKey, null, e);
                }
            }
        });
    }

    /**
     * Start the initial setup service in the controller
     */
    public void startInitialSetup(final Context context, InitialSetupListener listener) {
        // The listener is registered on the caller's thread, before the setup work is queued.
        controller.addListener(listener);

        //shunt off the work to the looper
        handler.post(new Runnable() {
            @Override
            public void run() {
                SdkController controller = getController(SdkAgent.this);
                controller.tracker.incrementStat(MonitoringStatKey.INITIAL_SETUP_START);
                // Binding is done in-process through MonitorService's handler. isBound stops the
                // client list and messengers from being set up twice.
                if (!controller.isBound) {
                    SdkController.logger.v("M2SDKController", "Bind to Initial Setup Service");
                    if (controller.replyMessenger == null) {
                        controller.replyMessenger = new Messenger(controller.new IncomingHandler());
                    }
                    Messenger replyMessenger = controller.replyMessenger;
                    if (!MonitorService.clients.contains(replyMessenger)) {
                        MonitorService.clients.add(replyMessenger);
                    }
                    MonitorService.ServiceHandler serviceHandler = (MonitorService.ServiceHandler) MonitorService.getHandler();
                    Context applicationContext = context.getApplicationContext();
                    // Holds the application context, not the caller's context.
                    serviceHandler.contextRef = new WeakReference<>(applicationContext);
                    controller.serviceMessenger = new Messenger(serviceHandler);
                    controller.isBound = true;
                }
                SdkController.logger.v("M2SDKController", "Send Message to Service: 103");
                if (controller.isBound && controller.serviceMessenger != null) {
                    try {
                        Message message = Message.obtain(null, 103, null);
                        // The reply messenger may be null even when the controller was already
                        // bound, so create it here if needed.
                        if (controller.replyMessenger == null) {
                            controller.replyMessenger = new Messenger(controller.new IncomingHandler());
                        }
                        message.replyTo = controller.replyMessenger;
                        controller.serviceMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        SdkController.logger.e("M2SDKController", "Message error: ", e);
                    }
                }
            }
        });
    }

    /**
     * Start monitoring.
     */
    public void startMonitoring(final Context context) {
        //shunt off the work to the looper
        handler.post(new Runnable() {
            @Override
            public void run() {
                SdkController controller = SdkAgent.getController(SdkAgent.this);
                controller.startDataCollection(context);
            }
        });
    }

    /**
     * Start or stop automatic monitoring.
     *
     * @param mIsMonitoringAutomatic true if monitoring is set to automatic
     */
    public void setAutomaticMonitoring(boolean mIsMonitoringAutomatic) {
        this.logger.d("M2SdkAgent", "Set automatic monitoring: " + mIsMonitoringAutomatic);
        SharedPreferences.Editor editor = SdkController.appContext.getSharedPreferences("EulaSettings", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isMonitoringAutomatic", mIsMonitoringAutomatic);
        editor.apply();
    }

    /**
     * @param inFileName
     * @return String copied from the internal database, or "" if the copy failed
     */
    public String copyDatabase(String inFileName) {
        try {
            // Only IOException is caught. Any other exception reaches the caller.
            return controller.backupDatabase(inFileName);
        } catch (IOException e) {
            //Only case is a failure to copy the file.
            //Return "" instead of null
            e.printStackTrace();
            AnalyticsSettings.getInstance().recordEvent(AgentKeys.copyFailedKey, null, e);
        }
        return "";
    }

    /**
     * Gives the posted runnables access to the agent's controller.
     * @param agent
     * @return the controller of the agent
     */
    public static SdkController getController(SdkAgent agent) {
        // Static, so the posted runnables read the agent's current controller when they run.
        return agent.controller;
    }
}
