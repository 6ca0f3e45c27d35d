/*
 * A WorkManager worker that does nothing when run and always reports success, so each run of this
 * work completes at once.
 */
package com.pelmelix.signaltracker.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyFirebaseWorker extends Worker {

    public MyFirebaseWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        return Result.success();
    }
}
