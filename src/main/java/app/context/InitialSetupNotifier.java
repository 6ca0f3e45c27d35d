/*
 * Delivers initial-setup events to one listener when run, after SdkController posts it to the main
 * looper. Bits 1, 2, 4 and 8 of flags select the started, updated, completed and error callbacks,
 * tested in that order, so one run can fire several of them with the same notification.
 */
package app.context;

import android.util.AndroidRuntimeException;

import com.pelmelix.sdk.interfaces.listener.InitialSetupListener;
import com.pelmelix.sdk.vo.InitialSetupNotification;

public class InitialSetupNotifier implements Runnable
{
    public final int flags;
    public final InitialSetupListener listener;
    public final InitialSetupNotification notification;

    public InitialSetupNotifier( int flags, InitialSetupListener listener, InitialSetupNotification notification ) {
        this.flags = flags;
        this.listener = listener;
        this.notification = notification;
    }

    @Override
    public void run()
    {
        if( (this.flags & 1) != 0 ) {
            // Each callback is wrapped on its own, so an AndroidRuntimeException from one is
            // printed and the remaining flagged callbacks still run; other exception types
            // propagate out of run.
            try {
                this.listener.onInitialSetupStarted( this.notification );
            }
            catch( AndroidRuntimeException ex ) {
                ex.printStackTrace();
            }
        }

        if( (this.flags & 2) != 0 ) {
            try {
                this.listener.onInitialSetupUpdated( this.notification );
            }
            catch( AndroidRuntimeException ex ) {
                ex.printStackTrace();
            }
        }

        if( (this.flags & 4) != 0 ) {
            try {
                this.listener.onInitialSetupCompleted( this.notification );
            }
            catch( AndroidRuntimeException ex ) {
                ex.printStackTrace();
            }
        }

        if( (this.flags & 8) != 0 ) {
            try {
                this.listener.onInitialSetupError( this.notification );
            }
            catch( AndroidRuntimeException ex ) {
                ex.printStackTrace();
            }
        }

    }
}
