/*
 * Tells callers whether a heartbeat is the first today, both for a given key and for the shared
 * "fire-global" key. The HeartBeatStorage behind it is built lazily on first use. getHeartBeatCode
 * folds the two day checks into a code from 1 to 4.
 */
package heartbeat;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import components.LazyProvider;
import providers.InstanceProvider;

public class HeartBeatController implements HeartBeatChecker {
    public static final int DEFAULT_FLAG = 0;
    public InstanceProvider<HeartBeatStorage> provider;

    public HeartBeatController(final Context context, Set<HeartBeatListener> listeners) {
        LazyProvider lazyProvider = new LazyProvider<>(new InstanceProvider<HeartBeatStorage>() {
            @Override
            public HeartBeatStorage get() {
                return new HeartBeatStorage(context);
            }
        });
        new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), HeartBeatThreadFactory.instance);
        this.provider = lazyProvider;
    }

    @Override
    public int getHeartBeatCode(String key) {
        HeartBeatStorage heartBeatStorage;

        long timeMillis = System.currentTimeMillis();
        // Each check stamps its key as a side effect, so a second call on the same day for the
        // same key returns 1.
        boolean keyCheck = this.provider.get().recordIfNewDay(key, timeMillis);
        boolean globalCheck;
        synchronized (heartBeatStorage = this.provider.get()) {
            globalCheck = heartBeatStorage.recordIfNewDay("fire-global", timeMillis);
        }

        // Both keys new today gives 4, only the global key 3, only the given key 2, and neither 1.
        // For example, a second key first seen today, after fire-global was already stamped,
        // yields 2.
        if (keyCheck && globalCheck) {
            return 4;
        } else if (globalCheck) {
            return 3;
        } else if (keyCheck) {
            return 2;
        }
        return 1;
    }
}
