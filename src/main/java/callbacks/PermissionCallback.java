/*
 * Has a single method, so it can be given as a lambda. The Bundle carries the outcome.
 */
package callbacks;

import android.os.Bundle;

/**
 * Told by the permission wizard when it opened the app's settings instead of asking; the Bundle's
 * "MESSAGE_HANDLE" names the permission.
 */
public interface PermissionCallback {
    void onResult(Bundle result);
}
