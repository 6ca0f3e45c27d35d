/*
 * Wraps one no-signal callback so it can be posted to a handler or executor and runs there.
 */
package app.context;

import com.pelmelix.sdk.interfaces.listener.NoSignalCollectionListener;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;

/**
 * Hands one no-signal record to one no-signal listener on the thread it is posted to.
 */
public class NoSignalCollectedNotifier implements Runnable
{
    public final NoSignalCollectionListener listener;
    public final NoNetworkSignalInfo info;

    public NoSignalCollectedNotifier( NoSignalCollectionListener listener, NoNetworkSignalInfo info ) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run()
    {
        this.listener.onNoSignalCollected( this.info );
    }
}
