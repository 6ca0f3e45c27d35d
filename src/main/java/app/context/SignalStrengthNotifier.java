/*
 * Wraps one signal-strength callback so it can be posted to a handler or executor and runs there.
 */
package app.context;

import com.pelmelix.sdk.interfaces.listener.NetworkInfoListener;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

/**
 * Hands one signal record to one network listener on the thread it is posted to.
 */
public class SignalStrengthNotifier implements Runnable
{
    public final NetworkInfoListener listener;
    public final MobileNetworkSignalInfo info;

    public SignalStrengthNotifier( NetworkInfoListener listener, MobileNetworkSignalInfo info ) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run()
    {
        this.listener.signalStrengthChanged( this.info );
    }
}
