/*
 * Tests two NetworkUtils helpers against Robolectric's connectivity shadows: how the active
 * network's transport maps to a ConnectivityManager type code, and how NetworkInfo objects are
 * compared.
 */
package com.pelmelix.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void bluetoothTetheringGivesTheBluetoothTypeCode() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities bluetooth = ShadowNetworkCapabilities.newInstance();
        shadowOf(bluetooth).addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), bluetooth);
        assertEquals(ConnectivityManager.TYPE_BLUETOOTH, NetworkUtils.getActiveDataNetworkType(app));
    }

    @Test
    public void networkInfosWithoutExtraInfoOrReasonCompare() {
        NetworkInfo first = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true);
        NetworkInfo second = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true);
        assertTrue(new NetworkUtils().networkInfosAreEqual(first, second));
    }
}
