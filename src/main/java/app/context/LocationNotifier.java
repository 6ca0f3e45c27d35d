/*
 * Forwards a location event to one listener when run. Bit 1 of flags passes the holder's location
 * to onLocationCollected and bit 2 passes its intValue to onLocationsSaved. When both bits are
 * set, both fire in that order.
 */
package app.context;

import com.pelmelix.sdk.interfaces.listener.LocationCollectionListener;
import com.pelmelix.sdk.vo.LocationHolder;

public class LocationNotifier implements Runnable
{
    public final int flags;
    public final LocationCollectionListener listener;
    public final LocationHolder holder;

    public LocationNotifier( int flags, LocationCollectionListener listener, LocationHolder holder ) {
        this.flags = flags;
        this.listener = listener;
        this.holder = holder;
    }

    @Override
    public void run()
    {
        if( (this.flags & 1) != 0 ) {
            this.listener.onLocationCollected( this.holder.location );
        }

        if( (this.flags & 2) != 0 ) {
            this.listener.onLocationsSaved( this.holder.intValue );
        }
    }
}
