/*
 * Copies radio signal readings out of an Android SignalStrength into a MobileNetworkSignalInfo by
 * calling its getters by name through reflection. Each reading goes through readIntMethod, which
 * finds the getter and passes it to invokeIntMethod, then maps a missing getter, a failed call or
 * the getter's "unavailable" value to null. A getter that a device's class lacks therefore just
 * leaves its field null instead of failing.
 */
package com.pelmelix.sdk.utility;

import android.telephony.SignalStrength;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SignalStrengthReader {

    /**
     * Returns null for null input. Example: if getLteSignalStrength returns 99, the default given
     * here, lteSignalStrength stays null, while a return of 25 is stored as 25.
     */
    public static MobileNetworkSignalInfo extractSignalInfo(SignalStrength signalStrength) {

        if (signalStrength == null) {
            return null;
        }

        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();

        info.lteSignalStrength = readIntMethod("getLteSignalStrength", signalStrength, 99);
        info.lteRssnr = readIntMethod("getLteRssnr", signalStrength, Integer.MAX_VALUE);
        info.lteRsrp = readIntMethod("getLteRsrp", signalStrength, Integer.MAX_VALUE);
        info.lteRsrq = readIntMethod("getLteRsrq", signalStrength, Integer.MAX_VALUE);
        info.lteCqi = readIntMethod("getLteCqi", signalStrength, Integer.MAX_VALUE);
        info.lteDbm = readIntMethod("getLteDbm", signalStrength, Integer.MAX_VALUE);
        info.lteAsu = readIntMethod("getLteAsuLevel", signalStrength, 255);

        // cdma
        info.cdmaDbm = readIntMethod("getCdmaDbm", signalStrength, -120);
        info.cdmaAsu = readIntMethod("getCdmaAsuLevel", signalStrength, 99);
        info.cdmaEcio = readIntMethod("getCdmaEcio", signalStrength, -160);

        // evdo
        info.evdoDbm = readIntMethod("getEvdoDbm", signalStrength, -120);
        info.evdoAsu = readIntMethod("getEvdoAsuLevel", signalStrength, 99);
        info.evdoEcio = readIntMethod("getEvdoEcio", signalStrength, -1);

        // gsm
        info.gsmDbm = readIntMethod("getGsmDbm", signalStrength, -1);
        info.gsmAsu = readIntMethod("getGsmAsuLevel", signalStrength, 99);
        info.gsmBitError = readIntMethod("getGsmBitErrorRate", signalStrength, Integer.MAX_VALUE);

        // tdscdma
        info.tdscdmaDbm = readIntMethod("getTdScdmaDbm", signalStrength, Integer.MAX_VALUE);
        info.tdscdmaAsu = readIntMethod("getTdScdmaAsuLevel", signalStrength, 255);

        info.asu = readIntMethod("getAsuLevel", signalStrength, Integer.MAX_VALUE);
        info.dbm = readIntMethod("getDbm", signalStrength, Integer.MAX_VALUE);

        return info;
    }

    public static int invokeIntMethod(Method method, Object signalStrengthObj) {
        // Returns Integer.MIN_VALUE, which no getter reports, if the return type is not int, the
        // call throws, or the result is null; readIntMethod turns that into null.
        int ret_val = Integer.MIN_VALUE;
        try {
            // A method declared to return primitive int prints as "int"; a boxed Integer return
            // type prints differently and is skipped.
            if (method.getReturnType().toString().equals("int")) {
                Object myObj = method.invoke(signalStrengthObj);

                if (myObj != null) {
                    ret_val = Integer.parseInt(myObj.toString());
                }
            }
        } catch (Exception e) {

        }
        return ret_val;
    }

    /**
     * getDeclaredMethod sees only methods declared on the object's exact runtime class, not
     * inherited ones, so a getter declared only on a superclass is reported as null.
     */
    public static Integer readIntMethod(String methodName,
                                        Object signalStrengthObj, int defaultValue) {

        Class cls = signalStrengthObj.getClass();
        Class[] paramTypes = new Class[0];

        try {
            Method myMethod = cls.getDeclaredMethod(methodName, paramTypes);

            int num = invokeIntMethod(myMethod, signalStrengthObj);

            // The caller's defaultValue is treated as "no reading", as is the MIN_VALUE from
            // invokeIntMethod; anything else is returned boxed.
            if (num == defaultValue || num == Integer.MIN_VALUE) {
                return null;
            } else {
                return num;
            }
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * setAccessible lets a private field be read; Field.get boxes an int field, and a missing
     * field gives null.
     */
    public static Integer readIntField(String fieldName, Object signalStrengthObj) {
        try {
            Field myField = signalStrengthObj.getClass().getDeclaredField(fieldName);

            myField.setAccessible(true);
            return (Integer) myField.get(signalStrengthObj);
        } catch (NoSuchFieldException |
                IllegalAccessException e) {
            return null;
        }
    }
}
