/*
 * Sends one error report. It builds a request with the device id, mode, creation time and report
 * text, posts it, and logs a warning when the answer is missing or unsuccessful. Failures are
 * logged and never thrown to the caller.
 */
package app.transmit;

import android.content.Context;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.network.HttpUrlConnectionUtils;
import com.pelmelix.sdk.utility.M2SdkLogger;

import java.io.IOException;
import java.net.URL;

/**
 * Posts one error report to the SDK API root's errorReport route, while data submission is on.
 * Failures are only logged below ERROR, so that they raise no further report.
 */
public class ErrorReportSubmitter {
    public void submitErrorReport(Context context, String report) {
        M2SDKModel model = M2SDKModel.getInstance();
        // A null context, or data submission turned off, returns before any request is built.
        if (context == null || !model.submitData) {
            return;
        }
        try {
            ApiRequestMessage message = HttpUrlConnectionUtils.newRequestBuilder(context)
                    .device_id(model.getDeviceId())
                    .persistent_mode(M2Sdk.isPersistentMonitoringMode())
                    .message_create_time(System.currentTimeMillis())
                    .error_report(report)
                    .build();
            ApiResponseMessage response = HttpUrlConnectionUtils.postMessage(new URL(M2SDKModel.SDK_API_ROOT + "errorReport"), message);
            if (response == null || !Boolean.TRUE.equals(response.success)) {
                M2SdkLogger.getLogger().w("ErrorReportSubmitter", "Error report not accepted",
                        response == null ? null : response.details);
            }
        } catch (IOException | RuntimeException e) {
            M2SdkLogger.getLogger().w("ErrorReportSubmitter", "Error report failed", String.valueOf(e));
        }
    }
}
