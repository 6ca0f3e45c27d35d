/*
 * Runs as a task that posts a request with the device id and creation time to the verifyApiKey
 * route and reads the response's success flag. It stores the result as the model's key validity,
 * and only a success promotes the model's API key to currently used.
 */
package app.context;

import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.network.HttpUrlConnectionUtils;
import com.pelmelix.sdk.utility.M2SdkLogger;

import java.io.IOException;
import java.net.URL;

/**
 * Asks the SDK API root's verifyApiKey route whether the model's API key is valid, and stores the
 * answer in the model. Only an accepted key becomes the currently used key.
 */
public class ApiKeyVerifier implements Runnable {
    @Override
    public void run() {
        M2SDKModel model = M2SDKModel.getInstance();
        boolean valid = false;
        try {
            ApiRequestMessage message = HttpUrlConnectionUtils.newRequestBuilder(SdkController.appContext)
                    .device_id(model.getDeviceId())
                    .message_create_time(System.currentTimeMillis())
                    .build();
            ApiResponseMessage response = HttpUrlConnectionUtils.postMessage(new URL(M2SDKModel.SDK_API_ROOT + "verifyApiKey"), message);
            // A null response or a success that is false or null counts as refused.
            valid = response != null && Boolean.TRUE.equals(response.success);
            if (!valid) {
                M2SdkLogger.getLogger().w("ApiKeyVerifier", "API key refused", response == null ? null : response.details);
            }
        } catch (IOException | RuntimeException e) {
            M2SdkLogger.getLogger().w("ApiKeyVerifier", "API key verification failed", String.valueOf(e));
        }
        // Always written, so an earlier valid result is overwritten by a later failure.
        model.setAPIKeyValid(valid);
        if (valid) {
            model.setCurrentlyUsedAPIKey(model.getAPIKey());
        }
    }
}
