/*
 * Checks whether a MobileNetworkSignalInfo for one SIM slot is complete enough to use, in a fixed
 * order: cell tower info present, the cell id that fits the data network type, the dBm value that
 * fits the voice network type, then latitude and longitude. The first check that fails stores a
 * failure code in lastFailure, writes the slot's collected log lines out at error level, submits
 * an error report carrying that code, and returns false. Log lines are kept per slot in a static
 * map shared by every instance; appendLog adds to it and clearLog empties it.
 */
package com.pelmelix.sdk.utility;

import android.content.Context;
import android.util.SparseArray;

import app.transmit.ErrorReportSubmitter;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MnsiCompletenessChecker {
    private Context context;
    /**
     * Set by each private check just before it returns false, then read by checkCompleteness for
     * the report, so any new failing branch must assign it first.
     */
    private String lastFailure="";
    /**
     * Keyed by slot number and static, so lines added through the static appendLog before a
     * checker is created are still in place when checkCompleteness dumps them.
     */
    private static SparseArray<CopyOnWriteArrayList<String>> slotLogs = new SparseArray<>();
    public MnsiCompletenessChecker(Context context) {
        this.context = context;
    }
    /**
     * Dumps every line stored for the slot, each prefixed with the slot number; the lines are not
     * removed, so they show again on the next failure unless clearLog runs.
     */
    private void logSlotEntries(int subSlot){
        M2SdkLogger m2SdkLogger = M2SdkLogger.getLogger();
        List<String> slotEntries = getSlotLog(subSlot);
        if(slotEntries!=null){
            for(String value: slotEntries){
                m2SdkLogger.e("mnsi_auto_checker_log","Subscriber " + subSlot + " " + value );
            }
        }
    }
    /**
     * Creates an empty list on first use, so a slot that never logged (for example one passed
     * straight to clearLog) still gets a list back.
     */
    private static List<String> getSlotLog(int subSlot){

        if(slotLogs.get(subSlot)==null){
            slotLogs.put(subSlot,new CopyOnWriteArrayList<String>());
        }
        return slotLogs.get(subSlot);
    }
    /**
     * Appends its own entry first, so that line is part of any dump below; on success the slot's
     * lines are kept, not cleared.
     */
    public boolean checkCompleteness(int subSlot,MobileNetworkSignalInfo mobileNetworkSignalInfo) {
        appendLog(subSlot,"mnsi_auto_checker_log " + "checkMNSICompleteness");
        ErrorReportSubmitter errorReportSubmitter=new ErrorReportSubmitter();
        // cellTowerInfo must be non-null before checkNetworkCellTower, which dereferences it.
        if(mobileNetworkSignalInfo == null || mobileNetworkSignalInfo.cellTowerInfo == null){
            logSlotEntries(subSlot);
            lastFailure="missing_cellTowerInfo_mnsi_checker";
            errorReportSubmitter.submitErrorReport(context,lastFailure);
            return false;
        }
        //Check Network Cell Tower Info Completeness
        if(!checkNetworkCellTower(mobileNetworkSignalInfo)){
            logSlotEntries(subSlot);
            errorReportSubmitter.submitErrorReport(context,lastFailure);
            return false;
        }
        //Check Voice Network Dbm Info Completeness
        if(!checkVoiceNetworkDbm(mobileNetworkSignalInfo)){
            logSlotEntries(subSlot);
            errorReportSubmitter.submitErrorReport(context,lastFailure);
            return false;
        }
        //Check Missing location
        if(mobileNetworkSignalInfo.latitude == null || mobileNetworkSignalInfo.longitude == null) {
            logSlotEntries(subSlot);
            lastFailure="missing_location_mnsi_checker";
            errorReportSubmitter.submitErrorReport(context,lastFailure);
            return false;
        }
        M2SdkLogger.getLogger().d("mnsi_auto_checker_log","checkMNSICompleteness Pass SimSlot " + subSlot);
        return true;
    }

    /**
     * Needs dbm and a non-empty voice type, then one extra value by group, matched
     * case-insensitively: "LTE" with lteDbm null gives missing_lteDbm_mnsi_checker, while a type
     * that matches no group passes once dbm is set.
     */
    private boolean checkVoiceNetworkDbm(MobileNetworkSignalInfo mobileNetworkSignalInfo){
        if(mobileNetworkSignalInfo.dbm==null || mobileNetworkSignalInfo.getVoiceNetworkTypeString()==null|| mobileNetworkSignalInfo.getVoiceNetworkTypeString().equals("")) {
            lastFailure="missing_dbm_mnsi_checker";
            return false;
        }
        //3G Group
        else if(mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("hspa") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("hspap") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("ehrpd")|| mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("evdo_a")|| mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("evdo_b")|| mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("evdo_o") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("hsupa") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("hsdpa") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("umts") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("td_scdma")){
            if(mobileNetworkSignalInfo.wcdmaDbm==null) {
                lastFailure="missing_wcdmaDbm_mnsi_checker";
                return false;
            }
        }
        //2G Group
        else if(mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("cdma") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("edge") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("iden") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("gprs") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("1xrtt")|| mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("gsm")){
            if(mobileNetworkSignalInfo.gsmDbm==null) {
                lastFailure="missing_gsmDbm_mnsi_checker";
                return false;
            }
        }
        //5G Group
        else if(mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("nr")) {
            if (mobileNetworkSignalInfo.nrDbm == null) {
                lastFailure="missing_nrDbm_mnsi_checker";
                return false;
            }
        }
        //4G Group
        else if(mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("lte")) {
            if (mobileNetworkSignalInfo.lteDbm == null) {
                lastFailure="missing_lteDbm_mnsi_checker";
                return false;
            }
        }
        return true;
    }
    /**
     * Adds one line to the slot's list, creating the list if this is the slot's first entry.
     */
    public static void appendLog(int subSlot,String log ){
        if(slotLogs.get(subSlot)==null){
            slotLogs.put(subSlot,new CopyOnWriteArrayList<>());
        }
        if(slotLogs.get(subSlot)!=null) {
            slotLogs.get(subSlot).add(log);
        }
    }
    /**
     * Empties the slot's list so earlier lines are not dumped again on a later failure.
     */
    public static void clearLog(int subSlot){
        List<String> slotEntries = getSlotLog(subSlot);
        if(slotEntries!=null) {
            slotEntries.clear();
        }

    }
    /**
     * Precondition: cellTowerInfo is non-null, which checkCompleteness ensures first. The id field
     * depends on the data network type: cid for the 3G and 2G groups, nci for "nr", ci for "lte";
     * a type in no group passes.
     */
    private boolean checkNetworkCellTower(MobileNetworkSignalInfo mobileNetworkSignalInfo){
        if(mobileNetworkSignalInfo.getNetworkTypeString()==null || mobileNetworkSignalInfo.getNetworkTypeString().equals("")) {
            lastFailure="missing_networkType_mnsi_checker";
            return false;
        }
        //3G Group
        else if(mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("hspa") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("hspap") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("ehrpd")|| mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("evdo_a")|| mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("evdo_b")|| mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("evdo_o") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("hsupa") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("hsdpa") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("umts")|| mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("td_scdma")){
            if(mobileNetworkSignalInfo.cellTowerInfo.cid==null) {
                lastFailure="missing_3GcID_network_mnsi_checker";
                return false;
            }
        }
        //2G Group
        else if(mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("cdma") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("edge") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("iden") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("gprs") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("1xrtt")|| mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("gsm")){
            if(mobileNetworkSignalInfo.cellTowerInfo.cid==null) {
                lastFailure="missing_2GcID_voiceNetwork_mnsi_checker";
                return false;
            }
        }
        //5G Group
        else if(mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("nr")) {
            if(mobileNetworkSignalInfo.cellTowerInfo.nci==null) {
                lastFailure="missing_5GcID_voiceNetwork_mnsi_checker";
                return false;
            }
        }
        //4G Group
        else if(mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("lte")) {
            if(mobileNetworkSignalInfo.cellTowerInfo.ci==null) {
                lastFailure="missing_4GcID_voiceNetwork_mnsi_checker";
                return false;
            }
        }
        return true;
    }
}
