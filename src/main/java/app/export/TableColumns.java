/*
 * Catalogs table names and column names for the local database, plus enums whose ordinals serve as
 * cursor column indices. Each String[] lists a table's columns in order; where an enum sits beside
 * an array, a constant's ordinal is the position of the matching name, so reading COL_X.ordinal()
 * from a SELECT * cursor gets that field. Adding, removing or reordering an entry means changing
 * the paired array or enum and the table's real column order together.
 */
package app.export;

public class TableColumns {
  /**
   * Pairs each stored table name with a short label; TABLE_LOCATION's "location_tbl" is the same
   * literal LocationDao writes into its queries.
   */
  public enum TableName {
    TABLE_MOBILE_SIGNAL_INFO("mobile_signal_info_tbl", "MNSI"),
    TABLE_WIFI_INFO("wifi_info_tbl", "Wifi"),
    TABLE_NO_SIGNAL("no_signal_tbl", "No Signal"),
    TABLE_LOCATION("location_tbl", "Location"),
    TABLE_NETWORK_DIAGNOSTICS("network_diagnostics_tbl", "NDT");

    public String tableName;
    public String label;
    TableName(String tableName, String label) {
      this.tableName = tableName;
      this.label = label;
    }
  }

  /**
   * No enum is paired with this array, so code reaching these columns by position must count by
   * hand: "id" is 0 and "duration" is 10, eleven names in all.
   */
  public static final String[] usageStatsColumns = {
    "id", // NON-NLS

    "battery_drained",  // NON-NLS
    "battery_collect_duration", // NON-NLS

    "avg_cpu", // NON-NLS
    "cpu_counter", // NON-NLS

    "avg_memory", // NON-NLS
    "memory_counter", // NON-NLS

    "data_total", // NON-NLS
    "data_wifi", // NON-NLS
    "data_mobile", // NON-NLS

    "duration"  // NON-NLS
  };

  /**
   * Eleven names, with "id" at 0 and "m2_uuid" last at 10; as with the other arrays, the position
   * of a name is its column index.
   */
  public static final String[] settingsColumns = {
    "id", // NON-NLS

    "monthly_allowance",  // NON-NLS
    "estimated_data_usage", // NON-NLS
    "billing_start_date",   // NON-NLS
    "pay_period_duration",  // NON-NLS

    "max_memory", // NON-NLS
    "num_cores",  // NON-NLS

    "collect_data",  // NON-NLS
    "notification_bar", // NON-NLS

    "device_type",      // NON-NLS
    "m2_uuid"   // NON-NLS
  };

  /**
   * Ten names: "transmitted" sits at index 7, and "temperature" and "voltage" close the list at 8
   * and 9.
   */
  public static final String[] batteryColumns = {
    "id", // NON-NLS
    "charge_reading", // NON-NLS
    "drain_reading",  // NON-NLS
    "time_in_seconds",  // NON-NLS
    "charging_or_draining", // NON-NLS
    "battery_percentage", // NON-NLS
    "date_time",  // NON-NLS
    "transmitted",  // NON-NLS
    "temperature",
    "voltage"
  };

  /**
   * Ninety-six names, one for each MobileSignalColumn constant, in the same order; e.g. "latitude"
   * at 23 matches COL_LATITUDE.
   */
  public static final String[] mobileSignalColumns = {
    "id", // NON-NLS
    "transmitted", // NON-NLS
    "timeStamp", // NON-NLS
    "timeZone",   // NON-NLS
    "phoneType",  // NON-NLS
    "networkTypeString",  // NON-NLS

    "baseStationId",  // NON-NLS
    "baseStationLatitude",  // NON-NLS
    "baseStationLongitude", // NON-NLS
    "networkId",  // NON-NLS
    "systemId",  // NON-NLS

    "cid", // NON-NLS
    "lac", // NON-NLS

    "cellTowerInfoTimeStamp", // NON-NLS
    "dbm",  // NON-NLS
    "asu",  // NON-NLS
    "ecio", // NON-NLS

    "rsrp", // NON-NLS
    "rsrq", // NON-NLS
    "bitErrorRate", // NON-NLS
    "wcdmaBitErrorRate", // NON-NLS
    "locationTimeStamp", // NON-NLS
    "locationProvider", // NON-NLS
    "latitude", // NON-NLS
    "longitude",  // NON-NLS
    "accuracy", // NON-NLS
    "networkOperatorName",  // NON-NLS
    "networkCountryIso",  // NON-NLS
    "networkMnc",  // NON-NLS
    "networkMcc",  // NON-NLS
    "simOperatorName",  // NON-NLS
    "simCountryIso",  // NON-NLS
    "simMnc",  // NON-NLS
    "simMcc",   // NON-NLS
    "resourcesMnc",  // NON-NLS
    "resourcesMcc",  // NON-NLS
    "registered",   // NON-NLS

    "lteSignalStrength",  // NON-NLS
    "lteRsrp",  // NON-NLS
    "lteRsrq",  // NON-NLS
    "lteRssnr",  // NON-NLS
    "lteCqi",  // NON-NLS
    "lteDbm",  // NON-NLS
    "lteAsu",  // NON-NLS
    "cdmaDbm",  // NON-NLS
    "cdmaAsu",  // NON-NLS
    "cdmaEcio",  // NON-NLS
    "evdoDbm",  // NON-NLS
    "evdoAsu",  // NON-NLS
    "evdoEcio",  // NON-NLS
    "evdoSnr",  // NON-NLS
    "gsmDbm",  // NON-NLS
    "gsmAsu",  // NON-NLS
    "gsmBitError",  // NON-NLS
    "tdscdmaDbm",  // NON-NLS
    "tdscdmaAsu",  // NON-NLS
    "gpsAvailable",  // NON-NLS

    "lteCi",  // NON-NLS
    "ltePci",  // NON-NLS
    "lteTac",   // NON-NLS

    "wcdmaDbm",  // NON-NLS
    "wcdmaAsu",  // NON-NLS
    "wcdmaCid",  // NON-NLS
    "wcdmaLac",  // NON-NLS
    "wcdmaPsc",  // NON-NLS

    "roaming",  // NON-NLS

    "networkType",  // NON-NLS
    "dataNetworkType",  // NON-NLS
    "voiceNetworkType",  // NON-NLS

    "gsmArfcn", // NON-NLS
    "gsmBsic",  // NON-NLS

    "lteEarfcn",  // NON-NLS
    "lteTimingAdvance", // NON-NLS

    "wcdmaUarfcn",  // NON-NLS

    "dataRX",  // NON-NLS
    "dataTX",  // NON-NLS

    "indoorOutdoorWeight",  // NON-NLS

    "nrNci", // NON-NLS
    "nrArfcn", // NON-NLS
    "nrPci",  // NON-NLS
    "nrTac",  // NON-NLS
    "nrAsuLevel", // NON-NLS
    "nrCsiRsrp", // NON-NLS
    "nrCsiRsrq", // NON-NLS
    "nrCsiSinr", // NON-NLS
    "nrDbm",   // NON-NLS
    "nrLevel", // NON-NLS
    "nrSsRsrp", // NON-NLS
    "nrSsRsrq", // NON-NLS
    "nrSsSinr",  // NON-NLS
    "isUsingCarrierAggregation", // NON-NLS
    "secondaryCellNrNci", // NON-NLS
    "is5gConnected", // NON-NLS
    "overrideNetworkType", // NON-NLS
    "simslot", // NON-NLS
    "isPrimaryConnection" // NON-NLS

  };

  /**
   * Ordinals index columns of mobileSignalColumns one to one. The trailing numbers stop at 89, but
   * counting goes on: COL_IS_USING_CARRIER_AGGREGATION is 90 and COL_IS_PRIMARY_CONNECTION is 95.
   */
  public enum MobileSignalColumn {
    COL_ID,  //0
    COL_TRANSMITTED, //1
    COL_TIMESTAMP, //2
    COL_TIMEZONE, //3
    COL_PHONETYPE, //4
    COL_NETWORKTYPESTRING, //5
    COL_BASESTATIONID, //6
    COL_BASESTATIONLATITUDE, //7
    COL_BASESTATIONLONGITUDE, //8
    COL_NETWORKID, //9
    COL_SYSTEMID, //10
    COL_CID, //11
    COL_LAC, //12
    COL_CELLTOWERINFOTIMESTAMP, //13
    COL_DBM, //14
    COL_ASU, //15
    COL_ECIO, //16
    COL_RSRP, //17
    COL_RSRQ, //18
    COL_BITERRORRATE, //19
    COL_WCDMABITERRORRATE, //20
    COL_LOCATIONTIMESTAMP, //21
    COL_LOCATIONPROVIDER, //22
    COL_LATITUDE, //23
    COL_LONGITUDE, //24
    COL_ACCURACY, //25
    COL_NETWORKOPERATORNAME, //26
    COL_NETWORKCOUNTRYISO, //27
    COL_NETWORKMNC, //28
    COL_NETWORKMCC, //29
    COL_SIMOPERATORNAME, //30
    COL_SIMCOUNTRYISO, //31
    COL_SIMMNC, //32
    COL_SIMMCC, //33
    COL_RESOURCESMNC, //34
    COL_RESOURCESMCC, //35
    COL_REGISTERED, //36
    COL_LTESIGNALSTRENGTH, //37
    COL_LTERSRP, //38
    COL_LTERSRQ, //39
    COL_LTERSSNR, //40
    COL_LTECQI, //41
    COL_LTEDBM, //42
    COL_LTEASU, //43
    COL_CDMADBM, //44
    COL_CDMAASU, //45
    COL_CDMAECIO, //46
    COL_EVDODBM, //47
    COL_EVDOASU, //48
    COL_EVDOECIO, //49
    COL_EVDOSNR, //50
    COL_GSMDBM, //51
    COL_GSMASU, //52
    COL_GSMBITERROR, //53
    COL_TDSCDMADBM, //54
    COL_TDSCDMAASU, //55
    COL_GPSAVAILABLE, //56
    COL_LTECI, //57
    COL_LTEPCI, //58
    COL_LTETAC, //59

    COL_WCDMADBM, //60
    COL_WCDMAASU, //61
    COL_WCDMACID, //62
    COL_WCDMALAC, //63
    COL_WCDMAPSC, //64

    COL_ROAMING, //65

    COL_NETWORK_TYPE, //66
    COL_DATA_NETWORK_TYPE, //67
    COL_VOICE_NETWORK_TYPE, //68

    COL_GSM_ARFCN, //69
    COL_GSM_BSIC, //70

    COL_LTE_EARFCN,  //71
    COL_LTE_TIMING_ADVANCE, //72

    COL_WCDMA_UARFCN, //73

    COL_DATARX, // 74
    COL_DATATX, // 75

    COL_INDOOR_OUTDOOR_WEIGHT, // 76

    COL_NR_NCI,  //77
    COL_NR_ARFCN, //78
    COL_NR_PCI, //79
    COL_NR_TAC, //80
    COL_NR_ASU_LEVEL, //81
    COL_NR_CSI_RSRP, //82
    COL_NR_CSI_RSRQ, //83
    COL_NR_CSI_SINR, //84
    COL_NR_DBM, //85
    COL_NR_LEVEL, //86
    COL_NR_SS_RSRP, //87
    COL_NR_SS_RSRQ, //88
    COL_NR_SS_SINR, //89
    /**
     * From here the ordinals run 90 to 95 without annotations, matching
     * "isUsingCarrierAggregation" through "isPrimaryConnection"; e.g. COL_SIMSLOT is 94.
     */
    COL_IS_USING_CARRIER_AGGREGATION,
    COL_SECONDARY_CELL_NR_NCI,
    COL_IS_5G_CONNECTED,
    COL_OVERRIDE_NETWORK_TYPE,
    COL_SIMSLOT,
    COL_IS_PRIMARY_CONNECTION
  }

  /**
   * Fourteen names at indices 0 to 13; this table spells its stamp "time_stamp" in snake case,
   * unlike "timeStamp" in the mobile and cell arrays, so string column lookups must use this
   * spelling.
   */
  public static final String[] wifiColumns = {
    "id", // NON-NLS
    "time_stamp", // NON-NLS
    "ssid", // NON-NLS
    "ip_address", // NON-NLS
    "connection_speed",  // NON-NLS
    "connected_wifi_band_frequency",  // NON-NLS
    "signal_strength_dbm",  // NON-NLS
    "locationTimeStamp", // NON-NLS
    "locationProvider", // NON-NLS
    "latitude", // NON-NLS
    "longitude",  // NON-NLS
    "accuracy", // NON-NLS
    "dataRx", // NON-NLS
    "dataTx"  // NON-NLS
  };

  /**
   * COL_ID through COL_DATA_TX (ordinals 0 to 13) follow wifiColumns in order. COL_TRANSMITTED
   * takes ordinal 14, so a read with it needs a query that puts that field fifteenth.
   */
  public enum WifiColumn {
    COL_ID,
    COL_TIME_STAMP,
    COL_SSID,
    COL_IP_ADDRESS,
    COL_CONNECTION_SPEED,
    COL_CONNECTED_WIFI_BAND_FREQUENCY,
    COL_SIGNAL_STRENGTH_DBM,
    COL_LOCATION_TIME_STAMP,
    COL_LOCATION_PROVIDER,
    COL_LATITUDE,
    COL_LONGITUDE,
    COL_ACCURACY,
    COL_DATA_RX,
    COL_DATA_TX,
    COL_TRANSMITTED
  }


  /**
   * Fifteen names matching CellLocationColumn; this list carries "timeZoneOffset" at 4, which
   * moves "phoneType" to 5, one place later than in mobileSignalColumns.
   */
  public static final String[] cellLocationColumns = {
    "id", // NON-NLS
    "transmitted", // NON-NLS
    "timeStamp", // NON-NLS
    "timeZone",   // NON-NLS
    "timeZoneOffset",  // NON-NLS
    "phoneType",  // NON-NLS
    "locationTimeStamp", // NON-NLS
    "locationProvider", // NON-NLS
    "latitude", // NON-NLS
    "longitude",  // NON-NLS
    "accuracy", // NON-NLS
    "simOperatorName",  // NON-NLS
    "simMcc",  // NON-NLS
    "simMnc",  // NON-NLS
    "simslot" // NON-NLS
  };

  /**
   * Ordinals 0 to 14 follow cellLocationColumns one to one; e.g. COL_SIMSLOT is 14 and reads
   * "simslot".
   */
  public enum CellLocationColumn {
    COL_ID, //0
    COL_TRANSMITTED, //1
    COL_TIMESTAMP, //2
    COL_TIMEZONE, //3
    COL_TIMEZONEOFFSET, //4
    COL_PHONETYPE, //5
    COL_LOCATIONTIMESTAMP, //6
    COL_LOCATIONPROVIDER, //7
    COL_LATITUDE, //8
    COL_LONGITUDE, //9
    COL_ACCURACY, //10
    COL_SIMOPERATORNAME, //11
    COL_SIMMCC, //12
    COL_SIMMNC, //13
    COL_SIMSLOT //14
  }

    /**
     * No name array is paired with this enum, yet LocationDao reads SELECT * rows of location_tbl
     * by these ordinals, so that table's columns must run in exactly this order.
     * COL_INDOOR_OUTDOOR_WEIGHT is the last, at 12; the trailing comma after it is legal Java and
     * adds no constant.
     */
    public enum LocationColumn {
        COL_ID, //0
        COL_TRANSMITTED, //1
        COL_TIMESTAMP, //2
        COL_TIMEZONEID, //3
        COL_TIMEZONEOFFSET, //4
        COL_PROVIDER, //5
        COL_LATITUDE, //6
        COL_LONGITUDE, //7
        COL_ACCURACY, //8
        COL_ALTITUDE, //9
        COL_BEARING, //10
        COL_SPEED, //11
        COL_INDOOR_OUTDOOR_WEIGHT, //12
    }


  /**
   * Twenty-nine constants with no paired name array: COL_ID is 0, COL_TRANSMITTED falls at 19, and
   * COL_DOWNLOADALGORITHM closes at 28. Inserting a constant shifts every later ordinal, and with
   * it any cursor index taken from them.
   */
  public enum NetworkDiagnosticsColumn {
    COL_ID,
    COL_STARTTEST,
    COL_ENDTEST,
    COL_SERVERIP,
    COL_LATENCYMIN,
    COL_LATENCYMAX,
    COL_LATENCYAVG,
    COL_LATENCYMDEV,
    COL_JITTER,
    COL_TIMEOFFSET,
    COL_CONNECTIONTYPE,
    COL_UPLOADMIN,
    COL_UPLOADMAX,
    COL_UPLOADAVG,
    COL_UPLOADDATAUSED,
    COL_DOWNLOADMIN,
    COL_DOWNLOADMAX,
    COL_DOWNLOADAVG,
    COL_DOWNLOADDATAUSED,
    COL_TRANSMITTED,
    COL_CELLID,
    COL_CELLIDCHANGED,
    COL_LOCATIONDIFF,
    COL_MNSIID,
    COL_TESTTRIGGER,
    COL_TESTTYPE,
    COL_WIFINETWORKINFO_ID,
    COL_UPLOADALGORITHM,
    COL_DOWNLOADALGORITHM,
  }
}
