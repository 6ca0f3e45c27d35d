/*
 * Builds a snapshot of one cell from either a legacy CellLocation or a typed CellIdentity, and
 * stamps it with the wall-clock time. Each constructor fills only the fields of its radio type and
 * leaves the rest null, so null means the value was not reported. Legacy CDMA and GSM locations go
 * through an instanceof dispatch in the CellLocation constructor to a private loader. copy and
 * toString cover only a subset: the time stamp, CDMA fields, cid/lac and the NR fields.
 */
package com.pelmelix.sdk.vo;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public class CellTowerInfo {

    public Integer baseStationId = null;
    public Double baseStationLatitude = null;
    public Double baseStationLongitude = null;
    public Integer networkId = null;
    public Integer systemId = null;

    // GSM
    public Integer cid = null;
    public Integer lac = null;

    public Integer arfcn = null;
    public Integer bsic = null;

    // LTE
    public Integer earfcn = null;
    public Integer ci = null;
    public Integer ltePci = null;
    public Integer lteTac = null;

    // WCDMA
    public Integer psc = null;
    public Integer uarfcn = null;

    /**
     * The NR cell identity is a Long because its getter returns a 64-bit value.
     */
    public Long nci = null;
    public Integer nrarfcn = null;
    public Integer nrPci = null;
    public Integer nrTac = null;

    /**
     * Wall-clock milliseconds at construction; it stays null for the no-argument constructor, and
     * copy carries it over.
     */
    public Long timeStamp;

    /**
     * Casts to CdmaCellLocation and copies its ids. If the cast fails, it logs and returns with
     * every field still null. The CellLocation constructor calls it only after an instanceof
     * check.
     */
    private void loadCdmaLocation(CellLocation location) {
        // CDMA
        CdmaCellLocation loc = null;
        try {
            loc = (CdmaCellLocation) location;
        } catch (ClassCastException cce) {
            cce.printStackTrace();
            return;
        }

        baseStationId = loc.getBaseStationId();

        // The code treats Integer.MAX_VALUE as unavailable, so the coordinate stays null instead
        // of becoming a huge number of degrees.
        if (loc.getBaseStationLongitude() == Integer.MAX_VALUE) {
            baseStationLongitude = null;
        }
        else {
            // Raw values count quarter arc-seconds, 14400 per degree: for example, 576000 becomes
            // 40.0 and -1065600 becomes -74.0.
            baseStationLongitude = loc.getBaseStationLongitude() / 14400.0;
        }

        if (loc.getBaseStationLatitude() == Integer.MAX_VALUE) {
            baseStationLatitude = null;
        }
        else {
            baseStationLatitude = loc.getBaseStationLatitude() / 14400.0;
        }

        networkId = loc.getNetworkId();
        systemId = loc.getSystemId();
    }

    private void loadGsmLocation(CellLocation location) {
        // GSM
        GsmCellLocation loc = null;
        try {
            loc = (GsmCellLocation) location;
        } catch (ClassCastException cce) {
            cce.printStackTrace();
            return;
        }

        cid = loc.getCid();
        lac = loc.getLac();
    }

    @Override
    public String toString() {
        // Writes space-separated fields: time stamp, cid, lac, network id, system id, base station
        // id, latitude, longitude, then the four NR fields. Null fields print as null, and LTE,
        // WCDMA, arfcn and bsic values are not included.
        StringBuilder sb = new StringBuilder("CellTowerInfo: ");
        sb.append(timeStamp + " ");
        sb.append(cid + " ");
        sb.append(lac + " ");
        sb.append(networkId + " ");
        sb.append(systemId + " ");
        sb.append(baseStationId + " ");
        sb.append(baseStationLatitude + " ");
        sb.append(baseStationLongitude + " ");
        sb.append(nci + " ");
        sb.append(nrarfcn + " ");
        sb.append(nrPci + " ");
        sb.append(nrTac);
        return sb.toString();
    }

    public CellTowerInfo() {

    }

    /**
     * Builds a new instance with the same time stamp, CDMA, cid/lac and NR values; the other radio
     * fields stay null in the copy. The boxed values are immutable, so both objects can share
     * them.
     */
    public CellTowerInfo copy() {
        CellTowerInfo cloneCT = new CellTowerInfo();
        cloneCT.timeStamp = timeStamp;
        cloneCT.baseStationId = baseStationId;
        cloneCT.baseStationLatitude = baseStationLatitude;
        cloneCT.baseStationLongitude = baseStationLongitude;
        cloneCT.networkId = networkId;
        cloneCT.systemId = systemId;
        cloneCT.cid = cid;
        cloneCT.lac = lac;
        cloneCT.nrPci = nrPci;
        cloneCT.nci = nci;
        cloneCT.nrarfcn = nrarfcn;
        cloneCT.nrTac = nrTac;

        return cloneCT;
    }

    /**
     * Stamps the time, then picks the loader by runtime type; any other CellLocation subtype, or
     * null, leaves only timeStamp set.
     */
    public CellTowerInfo(CellLocation location) {

        timeStamp = System.currentTimeMillis();

        if (location instanceof CdmaCellLocation) {
            loadCdmaLocation(location);
        } else if (location instanceof GsmCellLocation) {
            loadGsmLocation(location);
        }
    }

    @TargetApi(17)
    public CellTowerInfo(CellIdentityCdma cellIdentityCdma){
        timeStamp = System.currentTimeMillis();

        baseStationId = cellIdentityCdma.getBasestationId();
        if(cellIdentityCdma.getLatitude() != Integer.MAX_VALUE){
            baseStationLatitude = cellIdentityCdma.getLatitude() / 14400.0;
        }
        if(cellIdentityCdma.getLongitude() != Integer.MAX_VALUE){
            baseStationLongitude = cellIdentityCdma.getLongitude() / 14400.0;
        }
        networkId = cellIdentityCdma.getNetworkId();
        systemId = cellIdentityCdma.getSystemId();
    }

    @TargetApi(17)
    public CellTowerInfo(CellIdentityGsm cellIdentityGsm){
        timeStamp = System.currentTimeMillis();

        cid = cellIdentityGsm.getCid();
        lac = cellIdentityGsm.getLac();

        // The ARFCN and BSIC getters exist only from Android N; on older releases these fields
        // stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            arfcn = cellIdentityGsm.getArfcn();
            bsic = cellIdentityGsm.getBsic();
        }
    }

    @TargetApi(17)
    public CellTowerInfo(CellIdentityLte cellIdentityLte){
        timeStamp = System.currentTimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            earfcn = cellIdentityLte.getEarfcn();
        }
        ci = cellIdentityLte.getCi();
        ltePci = cellIdentityLte.getPci();
        lteTac = cellIdentityLte.getTac();

        // The cell identity and tracking area code are also stored as cid and lac, so toString and
        // copy, which read only those, show LTE cells too.
        cid = cellIdentityLte.getCi();
        lac = cellIdentityLte.getTac();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int bw = cellIdentityLte.getBandwidth();
        }
    }

    @TargetApi(18)
    public CellTowerInfo(CellIdentityWcdma cellIdentityWcdma){
        timeStamp = System.currentTimeMillis();

        cid = cellIdentityWcdma.getCid();
        lac = cellIdentityWcdma.getLac();
        psc = cellIdentityWcdma.getPsc();

        // As with GSM, UARFCN is read only from Android N and otherwise stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uarfcn = cellIdentityWcdma.getUarfcn();
        }
    }

    @TargetApi(29)
    public CellTowerInfo(CellIdentityNr cellIdentityNr){
        // Only the NR fields are filled; every legacy, LTE and WCDMA field stays null.
        timeStamp = System.currentTimeMillis();

        nci = cellIdentityNr.getNci();
        nrarfcn = cellIdentityNr.getNrarfcn();
        nrPci = cellIdentityNr.getPci();
        nrTac = cellIdentityNr.getTac();
    }

}
