/*
 * Thin wrapper over the app's WorkManager for cancelling unique work.
 */
package work;

import android.content.Context;

import androidx.work.WorkManager;

/**
 * Cancels the app's unique background work by name.
 */
public class WorkScheduler {
    public final WorkManager workManager;

    public WorkScheduler(Context context) {
        workManager = WorkManager.getInstance(context);
    }

    /**
     * Builds a new wrapper on every call; WorkManager.getInstance returns the process-wide
     * manager, so all wrappers act on the same work.
     */
    public static WorkScheduler getInstance(Context context) {
        return new WorkScheduler(context);
    }

    public void cancel(String uniqueWorkName) {
        workManager.cancelUniqueWork(uniqueWorkName);
    }
}
