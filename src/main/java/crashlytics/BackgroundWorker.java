/*
 * Learns which thread runs its executor by submitting a first task that stores
 * Thread.currentThread; checkRunningOnThread compares against that, which only means something if
 * the executor has a single thread.
 */
package crashlytics;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * The one background thread that crash-report work runs on.
 */
public class BackgroundWorker {
    public final ExecutorService executorService;
    private volatile Thread workerThread;

    public BackgroundWorker(ExecutorService executorService) {
        this.executorService = executorService;
        // Runs asynchronously; until this first task has run, workerThread is null and
        // checkRunningOnThread throws on every thread.
        executorService.submit(() -> workerThread = Thread.currentThread());
    }

    /** Throws unless called on the worker thread. */
    public void checkRunningOnThread() {
        if (Thread.currentThread() != workerThread) {
            throw new IllegalStateException("Not running on the background worker thread");
        }
    }

    public <T> Future<T> submit(Callable<T> callable) {
        return executorService.submit(callable);
    }
}
