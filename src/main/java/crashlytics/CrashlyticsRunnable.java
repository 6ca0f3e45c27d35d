/*
 * Wraps checkAndSendReports as a Runnable so an executor can run it; the returned Task is
 * discarded, so callers of run never see whether the check succeeded.
 */
package crashlytics;

import settings.SettingsRequest;

public class CrashlyticsRunnable implements Runnable {
    public final CrashlyticsController controller;
    public final SettingsRequest request;

    public CrashlyticsRunnable(CrashlyticsController crashlyticsController, SettingsRequest settingsRequest) {
        this.controller = crashlyticsController;
        this.request = settingsRequest;
    }

    @Override
    public void run() {
        CrashlyticsController.checkAndSendReports(this.controller, this.request);
    }
}
