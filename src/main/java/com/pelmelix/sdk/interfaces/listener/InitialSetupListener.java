/*
 * Follows initial setup from its start, through updates, to completion or error, with each call
 * carrying a notification.
 */
package com.pelmelix.sdk.interfaces.listener;

import com.pelmelix.sdk.vo.InitialSetupNotification;

public interface InitialSetupListener extends Listener {
    void onInitialSetupStarted(InitialSetupNotification notification);

    void onInitialSetupUpdated(InitialSetupNotification notification);

    void onInitialSetupCompleted(InitialSetupNotification notification);

    void onInitialSetupError(InitialSetupNotification notification);
}
