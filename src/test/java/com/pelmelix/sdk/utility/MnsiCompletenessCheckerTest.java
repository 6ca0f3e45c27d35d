/*
 * Checks that MnsiCompletenessChecker rejects incomplete mobile signal records and sends one error
 * report per rejection to the stub server. The first test covers an LTE record that lacks only its
 * cell id. The second covers a record that has no cell tower info at all.
 */
package com.pelmelix.sdk.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.pelmelix.sdk.SdkTestSupport;
import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.vo.CellTowerInfo;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MnsiCompletenessCheckerTest {

    @Test
    public void anLteRecordWithoutItsCellIdIsReportedAndACompleteOnePasses() {
        Application app = SdkTestSupport.freshSdk();
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        info.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        info.dbm = info.lteDbm = -90;
        info.latitude = 52.5;
        info.longitude = 13.4;
        info.cellTowerInfo = new CellTowerInfo();
        info.cellTowerInfo.ltePci = 17;
        // received returns the list of errorReport requests the stub server has seen. Its size is
        // taken first because reports from earlier work may already be in it.
        List<ApiRequestMessage> reports = StubServer.start().received("errorReport");
        int before = reports.size();

        assertFalse(new MnsiCompletenessChecker(app).checkCompleteness(0, info));
        assertEquals(before + 1, reports.size());
        // The report for the missing LTE cell id contains the tag "4GcID".
        assertTrue(reports.get(before).error_report.contains("4GcID"));

        info.cellTowerInfo.ci = 0x12345;
        assertTrue(new MnsiCompletenessChecker(app).checkCompleteness(0, info));
        // A record that passes the check adds no report, so the list still holds only the one from
        // the failed check.
        assertEquals(before + 1, reports.size());
    }

    @Test
    public void aRecordWithoutCellTowerInfoIsReportedUnderItsOwnTag() {
        Application app = SdkTestSupport.freshSdk();
        List<ApiRequestMessage> reports = StubServer.start().received("errorReport");
        int before = reports.size();

        assertFalse(new MnsiCompletenessChecker(app).checkCompleteness(0, new MobileNetworkSignalInfo()));
        assertEquals(before + 1, reports.size());
        assertEquals("missing_cellTowerInfo_mnsi_checker", reports.get(before).error_report);
    }
}
