/*
 * Delivers one data-collection event to a single listener when run. Bit 2 of flags calls
 * onDataCollected with the holder's value and bit 4 calls onDataSaved. When both bits are set,
 * both fire in that order.
 */
package app.context;

import com.pelmelix.sdk.interfaces.listener.DataCollectionListener;
import com.pelmelix.sdk.vo.IntHolder;

public class DataCollectionNotifier implements Runnable
{
    public final int flags;
    public final DataCollectionListener listener;
    public final IntHolder holder;

    public DataCollectionNotifier( int flags, DataCollectionListener listener, IntHolder holder ) {
        this.flags = flags;
        this.listener = listener;
        this.holder = holder;
    }

    @Override
    public void run()
    {
        if( (this.flags & 2) != 0 ) {
            this.listener.onDataCollected( this.holder.value );
        }

        if( (this.flags & 4) != 0 ) {
            this.listener.onDataSaved();
        }
    }
}
