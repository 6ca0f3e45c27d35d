/*
 * Single callback that receives each updated mobile signal record, one object per call.
 */
package listeners;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

/** An observer of SignalInfoCollector's live signal records. */
public interface CrowdSourceListener {
    void onSignalInfoUpdated(MobileNetworkSignalInfo signalInfo);
}
