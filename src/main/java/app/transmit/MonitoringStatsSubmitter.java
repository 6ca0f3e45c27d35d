/*
 * Holds the endpoint, model and logger used for stats submission. parseResponse turns a null
 * response, or one without a success flag, into a failed response with details, so callers can
 * read success without null checks.
 */
package app.transmit;

import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.M2SdkLogger;

/**
 * Where and whether MonitoringStats posts its stored reports: the SDK API root's monitoringStats
 * route, while data submission is on.
 */
public class MonitoringStatsSubmitter {
    public final M2SDKModel config = M2SDKModel.getInstance();
    public final String url = M2SDKModel.SDK_API_ROOT + "monitoringStats";
    public final M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * HttpUrlConnectionUtils gives null for a bad status or an unreadable answer: that is a
     * failed submission.
     */
    public ApiResponseMessage parseResponse(ApiResponseMessage response) {
        // A response whose success is false is returned unchanged.
        if (response == null || response.success == null) {
            return new ApiResponseMessage.Builder().success(Boolean.FALSE).details("No valid response").build();
        }
        return response;
    }
}
