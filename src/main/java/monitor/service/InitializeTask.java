/*
 * Meant to run on a background handler, it stores the stats and the agent in M2Sdk's static
 * fields. Only when the agent exists does it count the initialization, advance the model's state
 * and tell the lifecycle listeners. The state changes only from OFF; any later state is left as it
 * is.
 */
package monitor.service;

import android.content.Context;

import app.context.SdkController;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.SdkAgent;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;

/**
 * Builds the SDK agent for the app's key, hands it and the monitoring stats to M2Sdk and moves
 * the SDK to INITIALIZED.
 */
public class InitializeTask implements Runnable {
    private final Context context;
    private final String apiKey;

    public InitializeTask(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    @Override
    public void run() {
        M2Sdk.monStats = MonitoringStats.getInstance(context);
        M2Sdk.appMonitorAgent = SdkAgent.getInstance(context, apiKey);
        // A null agent ends the run before the stat, the state change and the notification, so the
        // SDK keeps its current state, though monStats is already set.
        if (M2Sdk.appMonitorAgent == null) {
            IntentServiceHelper.logger.e("InitializeTask", "SDK agent could not be created");
            return;
        }
        M2Sdk.monStats.incrementStat(MonitoringStats.MonitoringStatKey.INITIALIZE);
        M2SDKModel model = M2SDKModel.getInstance();
        if (model.getCurrentState().equals(M2SdkLifeCycleInfo.STATE_OFF)) {
            model.setCurrentState(M2SdkLifeCycleInfo.STATE_INITIALIZED);
        }
        SdkController controller = SdkController.getInstance(context);
        if (controller != null) {
            // Flag 1 makes LifeCycleNotifier call onM2SdkInitialized.
            controller.notifyLifeCycle(1, null);
        }
    }
}
