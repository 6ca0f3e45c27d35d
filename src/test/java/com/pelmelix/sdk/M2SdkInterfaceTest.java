/*
 * Checks the SDK's query and export calls against rows written straight through DatabaseHelper.
 * Before each test the database file is deleted. Three signal rows are then inserted: slot 0 at
 * times 1000 and 5000, and slot 1 at 2000. One no-signal row is added in slot 1 at time 3000. The
 * first test filters these rows by time, slot, bounding box, network type and earliest time. The
 * second exports chosen tables to a zip and reads every entry back as CSV lines.
 */
package com.pelmelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.export.DatabaseHelper;

import com.pelmelix.sdk.vo.CellTowerInfo;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M2SdkInterfaceTest {
    private DatabaseHelper database;

    @Before
    public void storeRows() {
        Application app = SdkTestSupport.freshSdk();
        // Deleting the file before getInstance gives each test an empty database, so every count
        // below covers only the rows inserted here.
        app.deleteDatabase(DatabaseHelper.DATABASE_NAME);
        database = DatabaseHelper.getInstance(app);
        database.insertRecord(signal(0, 1_000L, 52.52, 13.40, 13, -95));
        database.insertRecord(signal(1, 2_000L, 48.14, 11.58, 20, -101));
        database.insertRecord(signal(0, 5_000L, 48.15, 11.57, 13, -80));
        NoNetworkSignalInfo noSignal = new NoNetworkSignalInfo();
        noSignal.simSlot = 1;
        noSignal.timeStamp = 3_000L;
        noSignal.timeZoneOffset = 3_600_000L;
        noSignal.latitude = 52.5;
        noSignal.longitude = 13.4;
        database.saveNoNetworkSignalInfo(noSignal);
    }

    /**
     * Builds a signal row whose location time equals its reading time and whose cell id is fixed,
     * so columns derived from the cell id can be checked in the export.
     */
    private static MobileNetworkSignalInfo signal(int slot, long time, double lat, double lon, int type, int dbm) {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.simSlot = slot;
        info.timeStamp = time;
        info.locationTimeStamp = time;
        info.latitude = lat;
        info.longitude = lon;
        info.setNetworkType(type);
        info.dbm = dbm;
        info.cellTowerInfo = new CellTowerInfo();
        info.cellTowerInfo.ci = 0x1234_56;
        return info;
    }

    @Test
    public void queriesReturnTheStoredRowsThatMatchTheirFilters() {
        assertEquals(3, M2SdkInterface.getMobileSignalEntries(0, 10_000).size());
        // Slot 0 between 1500 and 10000 leaves only the reading at 5000 with -80 dBm. The row at
        // 1000 is before the window, and the row at 2000 is in slot 1.
        ArrayList<MobileNetworkSignalInfo> slotZero = M2SdkInterface.getMobileSignalEntries(0, 1_500, 10_000);
        assertEquals(1, slotZero.size());
        assertEquals(Integer.valueOf(-80), slotZero.get(0).dbm);
        assertEquals(Integer.valueOf(0x1234_56), slotZero.get(0).cellTowerInfo.ci);
        // An unknown SIM slot means every slot.
        assertEquals(3, M2SdkInterface.getMobileSignalEntries(Integer.MAX_VALUE, 0, 10_000).size());

        // Longitudes 11 to 12 and latitudes 48 to 49 hold the rows at 2000 and 5000. The lowercase
        // "lte" filter keeps only the row whose type string is "LTE", the one at 5000.
        List<MobileNetworkSignalInfo> munichLte =
                M2SdkInterface.getMobileSignalInfoEntries(11f, 48f, 12f, 49f, "lte", null, null, null);
        assertEquals(1, munichLte.size());
        assertEquals(5_000L, (long) munichLte.get(0).timeStamp);
        assertEquals("LTE", munichLte.get(0).getNetworkTypeString());
        // Slot 1 inside a box around all three positions matches only the reading at 2000.
        assertEquals(1, M2SdkInterface.getMobileSignalInfoEntries(0f, 0f, 90f, 90f, null, 1, null, null).size());

        ArrayList<NoNetworkSignalInfo> noSignal = M2SdkInterface.getNoSignalEntries(1, 0, 10_000);
        assertEquals(1, noSignal.size());
        assertEquals(Long.valueOf(3_600_000L), noSignal.get(0).timeZoneOffset);
        // The only no-signal row is in slot 1, so slot 0 yields none.
        assertEquals(0, M2SdkInterface.getNoSignalEntries(0, 0, 10_000).size());

        // The earliest run date is the smallest signal timestamp, 1000. Once the signal table is
        // emptied it returns -1, even though the no-signal row remains.
        assertEquals(1_000L, M2SdkInterface.getEarliestRunDate());
        database.getWritableDatabase().delete("mobile_signal_info_tbl", null, null);
        assertEquals(-1L, M2SdkInterface.getEarliestRunDate());
    }

    @Test
    public void exportZipHoldsOneCsvPerAskedTableWithItsRows() throws Exception {
        assertEquals(Arrays.asList("MNSI", "Wifi", "No Signal", "Location", "NDT"), M2SdkInterface.getExportableTableNames());
        // An empty table list produces no zip at all, and the call returns null.
        assertNull(M2SdkInterface.exportRawDataToZipFile(0, 10_000, new ArrayList<>()));

        // The 0 to 4000 window keeps the signal rows at 1000 and 2000 and the no-signal row at
        // 3000.
        File zip = M2SdkInterface.exportRawDataToZipFile(0, 4_000, Arrays.asList("MNSI", "No Signal"));
        Map<String, List<String>> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                List<String> lines = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
                entries.put(entry.getName(), lines);
            }
        }
        // The two asked tables plus a metadata entry make three files.
        assertEquals(3, entries.size());
        List<String> mnsi = entries.get("MNSI.csv");
        // The file holds a header and two rows, since the reading at 5000 is outside the window.
        assertEquals(3, mnsi.size());
        assertTrue(mnsi.get(0).startsWith("id,transmitted,timeStamp,"));
        assertTrue(mnsi.get(0).endsWith(",lteENodeB,lteLCID"));
        // Every data row has as many comma-separated fields as the header.
        assertEquals(mnsi.get(0).split(",").length, mnsi.get(1).split(",").length);
        // The last two columns come from the cell id: 0x123456 shifted right by 8, and its low
        // byte 0x56.
        assertTrue(mnsi.get(1).endsWith("," + (0x1234_56 >> 8) + "," + 0x56));
        assertEquals(2, entries.get("No Signal.csv").size());
        assertTrue(entries.get("metadata.csv").get(0).startsWith("App Name,Device Type,UUID"));
    }
}
