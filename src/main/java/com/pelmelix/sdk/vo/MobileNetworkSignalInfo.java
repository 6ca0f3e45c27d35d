/*
 * Holds one mobile signal reading, built either from a platform CellInfo per radio technology or
 * from a mobile_signal_info_tbl row. Each technology constructor fills the technology-neutral
 * fields (dbm, asu, rsrp, rsrq, ecio) as well as its own prefixed fields, and turns unavailable
 * readings into null. Table columns map to fields by reflection through fieldPath, with some
 * columns living in the primary or secondary CellTowerInfo. getColumnValue serves export and
 * toCsvString, and setColumnValue fills a blank record from a cursor, one column at a time.
 */
package com.pelmelix.sdk.vo;

import android.database.Cursor;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import app.export.TableColumns;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * One mobile signal record: a row of mobile_signal_info_tbl. Boxed fields are null when unknown.
 */
public class MobileNetworkSignalInfo {
    public long id;
    public int transmitted;
    public Long timeStamp;
    public String timeZone;
    public String phoneType;

    public CellTowerInfo cellTowerInfo;
    public CellTowerInfo secondaryCellTowerInfo;

    /**
     * Technology-neutral copies, set by whichever technology constructor ran, next to that
     * technology's own fields.
     */
    public Integer dbm, asu, ecio, rsrp, rsrq, bitErrorRate, wcdmaBitErrorRate;
    public Long locationTimeStamp;
    public String locationProvider;
    public Double latitude, longitude;
    public Float accuracy;
    public String networkOperatorName, networkCountryIso;
    public Integer networkMnc, networkMcc;
    public String simOperatorName, simCountryIso;
    public Integer simMnc, simMcc, resourcesMnc, resourcesMcc;
    public Boolean registered;

    public Integer lteSignalStrength, lteRsrp, lteRsrq, lteRssnr, lteCqi, lteDbm, lteAsu;
    public Integer cdmaDbm, cdmaAsu, cdmaEcio, evdoDbm, evdoAsu, evdoEcio, evdoSnr;
    public Integer gsmDbm, gsmAsu, gsmBitError, tdscdmaDbm, tdscdmaAsu;
    public Boolean gpsAvailable;
    public Integer ltePci, lteTac, lteTimingAdvance;
    public Integer wcdmaDbm, wcdmaAsu, wcdmaCid, wcdmaLac, wcdmaPsc;
    public Boolean roaming;
    public Integer networkType, dataNetworkType, voiceNetworkType;
    public Long dataRx, dataTx;
    public Float indoorOutdoorWeight;
    public Integer nrAsuLevel, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrDbm, nrLevel, nrSsRsrp, nrSsRsrq, nrSsSinr;
    public Boolean isUsingCarrierAggregation, is5GConnected, isPrimaryConnection;
    public Integer overrideNetworkType;
    /**
     * Primitive, so a row without a slot leaves 0.
     */
    public int simSlot;

    /**
     * Starting point when reading a row back; every boxed field stays null until setColumnValue
     * sets it.
     */
    public MobileNetworkSignalInfo() {
    }

    /**
     * The CellInfo constructors delegate to the identity-plus-strength ones and then add the
     * registration flag, which those leave null.
     */
    public MobileNetworkSignalInfo(CellInfoGsm cellInfo) {
        this(cellInfo.getCellIdentity(), cellInfo.getCellSignalStrength());
        registered = cellInfo.isRegistered();
    }

    public MobileNetworkSignalInfo(CellInfoCdma cellInfo) {
        this(cellInfo.getCellIdentity(), cellInfo.getCellSignalStrength());
        registered = cellInfo.isRegistered();
    }

    public MobileNetworkSignalInfo(CellInfoLte cellInfo) {
        this(cellInfo.getCellIdentity(), cellInfo.getCellSignalStrength());
        registered = cellInfo.isRegistered();
    }

    public MobileNetworkSignalInfo(CellInfoWcdma cellInfo) {
        this(cellInfo.getCellIdentity(), cellInfo.getCellSignalStrength());
        registered = cellInfo.isRegistered();
    }

    /**
     * GSM fills dbm, asu and bitErrorRate together with their gsm copies; the same Integer goes
     * into both.
     */
    public MobileNetworkSignalInfo(CellIdentityGsm identity, CellSignalStrengthGsm strength) {
        cellTowerInfo = new CellTowerInfo(identity);
        dbm = gsmDbm = valid(strength.getDbm());
        asu = gsmAsu = valid(strength.getAsuLevel());
        bitErrorRate = gsmBitError = valid(strength.getBitErrorRate());
    }

    /**
     * Here dbm comes from getDbm while cdmaDbm has its own reading; only ecio is shared with
     * cdmaEcio, and evdoAsu stays null.
     */
    public MobileNetworkSignalInfo(CellIdentityCdma identity, CellSignalStrengthCdma strength) {
        cellTowerInfo = new CellTowerInfo(identity);
        dbm = valid(strength.getDbm());
        asu = cdmaAsu = valid(strength.getAsuLevel());
        cdmaDbm = valid(strength.getCdmaDbm());
        ecio = cdmaEcio = valid(strength.getCdmaEcio());
        evdoDbm = valid(strength.getEvdoDbm());
        evdoEcio = valid(strength.getEvdoEcio());
        evdoSnr = valid(strength.getEvdoSnr());
    }

    /**
     * rsrp and rsrq serve both the generic and the lte fields.
     */
    public MobileNetworkSignalInfo(CellIdentityLte identity, CellSignalStrengthLte strength) {
        cellTowerInfo = new CellTowerInfo(identity);
        dbm = lteDbm = valid(strength.getDbm());
        asu = lteAsu = valid(strength.getAsuLevel());
        rsrp = lteRsrp = valid(strength.getRsrp());
        rsrq = lteRsrq = valid(strength.getRsrq());
        lteRssnr = valid(strength.getRssnr());
        lteCqi = valid(strength.getCqi());
        lteTimingAdvance = valid(strength.getTimingAdvance());
        // getRssi exists only from Android Q (API 29) on, so on older devices lteSignalStrength
        // stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            lteSignalStrength = valid(strength.getRssi());
        }
        // PCI and TAC are stored as the identity returns them, without the UNAVAILABLE check.
        ltePci = identity.getPci();
        lteTac = identity.getTac();
    }

    /**
     * Besides signal, the WCDMA cell id, area code and scrambling code also pass through valid.
     */
    public MobileNetworkSignalInfo(CellIdentityWcdma identity, CellSignalStrengthWcdma strength) {
        cellTowerInfo = new CellTowerInfo(identity);
        dbm = wcdmaDbm = valid(strength.getDbm());
        asu = wcdmaAsu = valid(strength.getAsuLevel());
        wcdmaCid = valid(identity.getCid());
        wcdmaLac = valid(identity.getLac());
        wcdmaPsc = valid(identity.getPsc());
    }

    /**
     * CellIdentityNr exists only from API 29 on, so this constructor must only be called there.
     * The SS values fill the generic rsrp and rsrq, while the CSI values get only their own
     * fields.
     */
    public MobileNetworkSignalInfo(CellIdentityNr identity, CellSignalStrengthNr strength) {
        cellTowerInfo = new CellTowerInfo(identity);
        dbm = nrDbm = valid(strength.getDbm());
        asu = nrAsuLevel = valid(strength.getAsuLevel());
        // Stored without the UNAVAILABLE check.
        nrLevel = strength.getLevel();
        nrCsiRsrp = valid(strength.getCsiRsrp());
        nrCsiRsrq = valid(strength.getCsiRsrq());
        nrCsiSinr = valid(strength.getCsiSinr());
        rsrp = nrSsRsrp = valid(strength.getSsRsrp());
        rsrq = nrSsRsrq = valid(strength.getSsRsrq());
        nrSsSinr = valid(strength.getSsSinr());
    }

    /** CellInfo.UNAVAILABLE (Integer.MAX_VALUE) means no value. */
    private static Integer valid(int value) {
        // E.g. -95 boxes to -95, while Integer.MAX_VALUE becomes null, so the field reads as
        // unknown rather than as a huge number.
        return value == CellInfo.UNAVAILABLE ? null : value;
    }

    /**
     * Takes a primitive, so once this is called networkType is never null, unlike the data and
     * voice setters.
     */
    public void setNetworkType(int type) {
        networkType = type;
    }

    public void setDataNetworkType(Integer type) {
        dataNetworkType = type;
    }

    public void setVoiceNetworkType(Integer type) {
        voiceNetworkType = type;
    }

    public int getNetworkType() {
        // A null type maps to 0, which getNetworkTypeString names "UNKNOWN".
        return networkType == null ? 0 : networkType;
    }

    public int getVoiceNetworkType() {
        return voiceNetworkType == null ? 0 : voiceNetworkType;
    }

    public String getNetworkTypeString() {
        return getNetworkTypeString(getNetworkType());
    }

    public String getVoiceNetworkTypeString() {
        return getNetworkTypeString(getVoiceNetworkType());
    }

    /** Names of the TelephonyManager NETWORK_TYPE_* codes, as the signal views compare them. */
    private static final String[] NETWORK_TYPE_NAMES = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA",
            "EVDO_O", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD",
            "HSPAP", "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR"};

    public static String getNetworkTypeString(int type) {
        // The code is the array index: 13 gives "LTE" and 20 gives "NR", while -1 or 21 fall back
        // to "UNKNOWN" instead of throwing.
        return type >= 0 && type < NETWORK_TYPE_NAMES.length ? NETWORK_TYPE_NAMES[type] : "UNKNOWN";
    }

    public static String getPhoneTypeString(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM: return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA: return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP: return "SIP";
            // PHONE_TYPE_NONE and any other code both give "NONE".
            default: return "NONE";
        }
    }

    /** True when both records name the same serving cell. */
    public boolean isSameAntenna(MobileNetworkSignalInfo other) {
        // A record without tower info never matches, not even itself.
        if (other == null || cellTowerInfo == null || other.cellTowerInfo == null) {
            return false;
        }
        CellTowerInfo a = cellTowerInfo, b = other.cellTowerInfo;
        // Every id must match, and two nulls count as equal, so two towers lacking all ids are
        // reported as the same cell.
        return Objects.equals(a.cid, b.cid) && Objects.equals(a.lac, b.lac) && Objects.equals(a.ci, b.ci)
                && Objects.equals(a.ltePci, b.ltePci) && Objects.equals(a.psc, b.psc)
                && Objects.equals(a.baseStationId, b.baseStationId) && Objects.equals(a.nci, b.nci)
                && Objects.equals(a.nrPci, b.nrPci);
    }

    /** Columns stored outside this class's own fields: path into the tower infos, or computed. */
    private static String fieldPath(String column) {
        // null marks a computed column that has no field, so setColumnValue skips it. A dotted
        // path points one level into a tower info, e.g. "lteCi" gives "cellTowerInfo.ci". Renamed
        // columns map to differently cased fields, and any other column is taken as a public field
        // of this class.
        switch (column) {
            case "networkTypeString": return null;
            case "baseStationId": case "baseStationLatitude": case "baseStationLongitude":
            case "networkId": case "systemId": case "cid": case "lac": case "nrPci": case "nrTac":
                return "cellTowerInfo." + column;
            case "cellTowerInfoTimeStamp": return "cellTowerInfo.timeStamp";
            case "gsmArfcn": return "cellTowerInfo.arfcn";
            case "gsmBsic": return "cellTowerInfo.bsic";
            case "lteEarfcn": return "cellTowerInfo.earfcn";
            case "lteCi": return "cellTowerInfo.ci";
            case "wcdmaUarfcn": return "cellTowerInfo.uarfcn";
            case "nrNci": return "cellTowerInfo.nci";
            case "nrArfcn": return "cellTowerInfo.nrarfcn";
            case "secondaryCellNrNci": return "secondaryCellTowerInfo.nci";
            case "dataRX": return "dataRx";
            case "dataTX": return "dataTx";
            case "is5gConnected": return "is5GConnected";
            case "simslot": return "simSlot";
            default: return column;
        }
    }

    /** The value stored in the given column of the record's table. */
    public Object getColumnValue(String column) {
        // Handled before fieldPath, because fieldPath returns null for this column and the indexOf
        // below would then throw.
        if ("networkTypeString".equals(column)) {
            return getNetworkTypeString();
        }
        try {
            Object owner = this;
            String path = fieldPath(column);
            // Splits at most one level, e.g. "secondaryCellNrNci" reads the field
            // secondaryCellTowerInfo, then nci on that object.
            int dot = path.indexOf('.');
            if (dot > 0) {
                owner = getClass().getField(path.substring(0, dot)).get(this);
                path = path.substring(dot + 1);
            }
            // A missing tower info gives null. A column with no public field throws
            // NoSuchFieldException, which is caught so it also gives null.
            return owner == null ? null : owner.getClass().getField(path).get(owner);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Sets the field of the given column from a cursor, by the field's type. */
    public void setColumnValue(String column, Cursor cursor, int index) {
        String path = fieldPath(column);
        // A NULL cell leaves the field untouched: null for boxed fields, the default for
        // primitives.
        if (path == null || cursor.isNull(index)) {
            return;
        }
        try {
            Object owner = this;
            int dot = path.indexOf('.');
            if (dot > 0) {
                Field towerField = getClass().getField(path.substring(0, dot));
                // The first column of a tower creates its CellTowerInfo, so a row's tower columns
                // all land in one object whatever their order.
                if (towerField.get(this) == null) {
                    towerField.set(this, new CellTowerInfo());
                }
                owner = towerField.get(this);
                path = path.substring(dot + 1);
            }
            Field field = owner.getClass().getField(path);
            Class<?> type = field.getType();
            Object value;
            // The cursor getter is chosen by the field's declared type. Integer becomes Boolean as
            // nonzero, so 1 reads true and 0 false. Any type not listed is read as a String.
            if (type == Integer.class || type == int.class) {
                value = cursor.getInt(index);
            } else if (type == Long.class || type == long.class) {
                value = cursor.getLong(index);
            } else if (type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == Float.class) {
                value = cursor.getFloat(index);
            } else if (type == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else {
                value = cursor.getString(index);
            }
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            // a column without a field stays unset
        }
    }

    /** One CSV row: the table's columns in order, then lteENodeB and lteLCID. */
    public static String toCsvString(MobileNetworkSignalInfo info) {
        // Strings are wrapped in double quotes and nulls print as null. Every column, the last
        // included, is followed by a comma, so the two derived fields come next.
        StringBuilder sb = new StringBuilder();
        for (String column : TableColumns.mobileSignalColumns) {
            Object value = info.getColumnValue(column);
            sb.append(value instanceof String ? "\"" + value + "\"" : value).append(',');
        }
        // The LTE cell identity splits into eNodeB and cell id, e.g. ci 1715004 (0x1A2B3C) gives
        // eNodeB 6699 (ci >> 8) and LCID 60 (ci & 0xFF). Without a ci, both print "null".
        Integer ci = info.cellTowerInfo != null ? info.cellTowerInfo.ci : null;
        sb.append(ci != null ? String.valueOf(ci >> 8) : "null").append(',');
        sb.append(ci != null ? String.valueOf(ci & 0xFF) : "null");
        return sb.toString();
    }

    @Override
    public String toString() {
        // A short summary for logs that leaves out most fields.
        return "MNSI{id=" + id + ", time=" + timeStamp + ", type=" + getNetworkTypeString() + ", dbm=" + dbm
                + ", slot=" + simSlot + ", lat=" + latitude + ", lon=" + longitude + ", cell=" + cellTowerInfo + "}";
    }
}
