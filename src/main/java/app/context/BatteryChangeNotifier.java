/*
 * Calls a battery listener's callbacks chosen by the bits of flags, with the same battery info for
 * each.
 */
package app.context;

import com.pelmelix.sdk.interfaces.listener.DeviceBatteryListener;
import com.pelmelix.sdk.vo.DeviceBatteryInfo;

/**
 * Runs one battery listener's callbacks: bit 1 level, bit 2 plugged state, bit 4 status.
 */
public class BatteryChangeNotifier implements Runnable
{
    public final int flags;
    public final DeviceBatteryListener listener;
    public final DeviceBatteryInfo info;

    public BatteryChangeNotifier( int flags, DeviceBatteryListener listener, DeviceBatteryInfo info ) {
        this.flags = flags;
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run()
    {
        // Flags combine: 5 (bits 1 and 4) calls the level callback, then the status callback,
        // always in this fixed order.
        if( (this.flags & 1) != 0 ) {
            this.listener.onBatteryLevelChanged( this.info );
        }
        if( (this.flags & 2) != 0 ) {
            this.listener.onPluggedStateChanged( this.info );
        }
        if( (this.flags & 4) != 0 ) {
            this.listener.onBatteryStatusChanged( this.info );
        }
    }
}
