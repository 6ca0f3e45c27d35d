/*
 * Checks that getBadSignalsByType counts readings whose dBm falls below the threshold for their
 * network type, with each type counted in its own slot of the result array.
 */
package com.pelmelix.sdk.bad_signals;

import static org.junit.Assert.assertArrayEquals;

import android.telephony.TelephonyManager;

import com.pelmelix.sdk.SdkTestSupport;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadSignalUtilitiesTest {

    /**
     * Builds a reading with only the network type, dBm and is5GConnected flag set. A null flag
     * leaves the 5G state unknown.
     */
    private static MobileNetworkSignalInfo reading(int type, int dbm, Boolean endc) {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.setNetworkType(type);
        info.dbm = dbm;
        info.is5GConnected = endc;
        return info;
    }

    @Test
    public void readingsBelowTheirTypesThresholdCountAsBad() {
        SdkTestSupport.freshSdk();
        int[] counts = BadSignalUtilities.getInstance().getBadSignalsByType(Arrays.asList(
                reading(TelephonyManager.NETWORK_TYPE_LTE, -113, null),
                reading(TelephonyManager.NETWORK_TYPE_LTE, -112, null),
                reading(TelephonyManager.NETWORK_TYPE_LTE, -120, true),
                reading(TelephonyManager.NETWORK_TYPE_GSM, -110, null),
                reading(TelephonyManager.NETWORK_TYPE_UMTS, -100, null)), 3);
        // LTE at -113 counts as bad and -112 does not, so the LTE threshold lies between them. The
        // LTE reading flagged is5GConnected is counted in a separate slot, and UMTS at -100 is not
        // bad. The last slot holds the total of 3.
        assertArrayEquals(new int[]{1, 0, 1, 1, 3}, counts);
    }
}
