/*
 * Hears the SDK being initialized, started and stopped, plus any other state change.
 */
package com.pelmelix.sdk.interfaces.listener;

import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;

public interface M2SDKLifeCycleListener extends Listener {
    void onM2SdkInitialized();

    void onM2SdkStarted();

    void onM2SdkStopped();

    void onM2SdkStateChanged(M2SdkLifeCycleInfo info);
}
