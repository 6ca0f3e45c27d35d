/*
 * Turns flag bits into lifecycle callbacks on one listener when SdkController.notifyLifeCycle
 * posts it to the main looper: 1 initialized, 2 started, 4 stopped, 8 state changed with info.
 * SdkController sends 2 on start and 4 on stop, both with null info. Unlike the setup notifier,
 * exceptions from a callback are not caught here.
 */
package app.context;

import com.pelmelix.sdk.interfaces.listener.M2SDKLifeCycleListener;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;

public class LifeCycleNotifier implements Runnable
{
    public final int flags;
    public final M2SDKLifeCycleListener listener;
    public final M2SdkLifeCycleInfo info;

    public LifeCycleNotifier( int flags, M2SDKLifeCycleListener listener, M2SdkLifeCycleInfo info ) {
        this.flags = flags;
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run()
    {
        if( (this.flags & 1) != 0 ) {
            this.listener.onM2SdkInitialized();
        }
        if( (this.flags & 2) != 0 ) {
            this.listener.onM2SdkStarted();
        }
        if( (this.flags & 4) != 0 ) {
            this.listener.onM2SdkStopped();
        }
        if( (this.flags & 8) != 0 ) {
            this.listener.onM2SdkStateChanged( this.info );
        }
    }
}
