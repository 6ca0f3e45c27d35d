package bridge;

import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;

/**
 * Events go out either as a whole Bundle or as one key and value; openChannel attaches a Listener
 * and returns a Subscription.
 */
public interface EventSink {
    @KeepForSdk
    public interface Listener {
    }

    @KeepForSdk
    public interface Subscription {
    }

    @KeepForSdk
    void sendBundleEvent(String event, String key, Bundle params);

    @KeepForSdk
    void sendEvent(String event, String key, Object value);

    @KeepForSdk
    Subscription openChannel(String event, Listener listener);
}
