/*
 * Wraps one Android cell identity object of any radio type and lets callers test which type it is.
 * Each constructor only stores the object, and isCellIdentity compares its runtime class against
 * the type constants, guarding the types that only exist on newer Android releases. PCI and TAC
 * start at 0 and change only through their setters, never from the wrapped object.
 */
package com.pelmelix.sdk.vo;

import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;

public class CellIdentityBase {

    /**
     * CELL_IDENTITY_NULL has no case in isCellIdentity, so testing for it always returns false.
     */
    public static final int CELL_IDENTITY_NULL = 1;
    public static final int CELL_IDENTITY_GSM = 2;
    public static final int CELL_IDENTITY_CDMA = 3;
    public static final int CELL_IDENTITY_LTE = 4;
    public static final int CELL_IDENTITY_TDSCDMA = 5;
    public static final int CELL_IDENTITY_WCDMA = 6;
    public static final int CELL_IDENTITY_NR = 7;

    public int PCI = 0; // physicalCellIdentity
    private int TAC = 0; // trackingAreaCode

    public Object cellIdentityObj = null;

    /**
     * The overload is chosen by the argument's compile-time type, and all of them store the same
     * field; a bare null literal would be ambiguous and not compile.
     */
    public CellIdentityBase(CellIdentity cidObj) {
        cellIdentityObj = cidObj;
    }

    public CellIdentityBase(CellIdentityGsm cidObj) {
        cellIdentityObj = cidObj;
    }

    public CellIdentityBase(CellIdentityCdma cidObj) {
        cellIdentityObj = cidObj;
    }

    public CellIdentityBase(CellIdentityLte cidObj) {
        cellIdentityObj = cidObj;
    }

    public CellIdentityBase(CellIdentityTdscdma cidObj) {
        cellIdentityObj = cidObj;
    }

    public CellIdentityBase(CellIdentityWcdma cidObj) {
        cellIdentityObj = cidObj;
    }

    public CellIdentityBase(CellIdentityNr cidObj) {
        cellIdentityObj = cidObj;
    }

    public Object get() {
        return cellIdentityObj;
    }

    public int getPCI() {
        return PCI;
    }

    public int getTAC() {
        return TAC;
    }

    /**
     * Example: asking for CELL_IDENTITY_NR returns false on API 28 without touching the class, and
     * true on API 29 when a CellIdentityNr is wrapped. A null wrapped object or an unknown type
     * also gives false.
     */
    public boolean isCellIdentity(int type) {
        if (cellIdentityObj == null) return false;
        switch (type) {
            case CELL_IDENTITY_GSM:
                return (cellIdentityObj instanceof CellIdentityGsm);
            case CELL_IDENTITY_CDMA:
                return (cellIdentityObj instanceof CellIdentityCdma);
            case CELL_IDENTITY_LTE:
                return (cellIdentityObj instanceof CellIdentityLte);
            case CELL_IDENTITY_TDSCDMA:
                // CellIdentityTdscdma first appeared in Android P and CellIdentityNr in Android Q,
                // so the instanceof runs only on releases that have the class.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return (cellIdentityObj instanceof CellIdentityTdscdma);
                }
                return false;
            case CELL_IDENTITY_WCDMA:
                return (cellIdentityObj instanceof CellIdentityWcdma);
            case CELL_IDENTITY_NR:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return (cellIdentityObj instanceof CellIdentityNr);
                }
                return false;
        }
        return false;
    }

    public void setPCI(int pci) {
        PCI = pci;
    }

    public void setTAC(int tac) {
        TAC = tac;
    }
}
