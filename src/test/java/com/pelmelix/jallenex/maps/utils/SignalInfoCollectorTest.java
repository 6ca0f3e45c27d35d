/*
 * Checks that SignalInfoCollector turns shadowed telephony state into one MobileNetworkSignalInfo
 * for its observers. The test grants permissions, sets the operator, starts updates, sets service
 * state and display info, and then pushes an LTE signal strength. The resulting record carries the
 * RSRP as dbm, the MCC and MNC as numbers, and the SIM slot, and the collector keeps it as the
 * previous record for subscription 1.
 */
package com.pelmelix.jallenex.maps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellSignalStrength;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.NetworkRegistrationInfoTestBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Collections;

import jallenex.SignalMonitorTest;
import listeners.CrowdSourceListener;

@RunWith(RobolectricTestRunner.class)
public class SignalInfoCollectorTest {

    @Before
    public void setUp() {
        SignalMonitorTest.resetSingletons();
        // Clearing the static instance makes getInstance build a new collector for this test's
        // application.
        SignalInfoCollector.instance = null;
    }

    @Test
    public void telephonyReadingsBecomeARecordForTheObservers() {
        Application app = RuntimeEnvironment.getApplication();
        // Phone state and coarse location are granted before the collector starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // resetSingletons gave the device its SIM, subscription 1.
        ShadowTelephonyManager shadowTelephony = shadowOf(app.getSystemService(TelephonyManager.class));
        shadowTelephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowTelephony.setNetworkOperatorName("Op");
        shadowTelephony.setNetworkOperator("26201");

        SignalInfoCollector collector = SignalInfoCollector.getInstance(app);
        ArrayList<MobileNetworkSignalInfo> heard = new ArrayList<>();
        collector.signalObservers.add(new CrowdSourceListener() {
            public void onSignalInfoUpdated(MobileNetworkSignalInfo signalInfo) {
                heard.add(signalInfo);
            }
        });
        collector.startSignalUpdates();
        // The listeners are set up on the collector's handler thread, so its looper is idled
        // before any telephony state is pushed.
        shadowOf(collector.handler.getLooper()).idle();

        // The registration is in the packet-switched domain, over WWAN, in the home network, with
        // an LTE cell identity of MCC 262 and MNC 01.
        NetworkRegistrationInfo registration = NetworkRegistrationInfoTestBuilder.newBuilder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setPci(7).setTac(100).build())
                .build();
        shadowTelephony.setServiceState(ServiceStateBuilder.newBuilder()
                .setNetworkRegistrationInfoList(Collections.singletonList(registration)).build());
        shadowTelephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE));
        CellSignalStrength lte = CellSignalStrengthLteBuilder.newBuilder().setRssi(-60).setRsrp(-95).setRsrq(-10).setRssnr(10).build();
        // Setting the signal strength is what produces the record, and exactly one is expected.
        shadowTelephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(lte)).build());

        assertEquals(1, heard.size());
        MobileNetworkSignalInfo record = heard.get(0);
        // dbm takes the RSRP of -95, not the RSSI of -60.
        assertEquals(Integer.valueOf(-95), record.dbm);
        assertEquals("LTE", record.getNetworkTypeString());
        assertEquals(Integer.valueOf(262), record.networkMcc);
        // The MNC "01" becomes the number 1.
        assertEquals(Integer.valueOf(1), record.networkMnc);
        // Subscription 1 is reported as SIM slot 0.
        assertEquals(0, record.simSlot);
        // The record is also kept as the previous record for subscription 1.
        assertNotNull(collector.getSubscriptionData(app).get(1).prevMnsiRecord);
    }
}
