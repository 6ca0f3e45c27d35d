package app.export;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import d6.l_2;

public class CursorHelper implements v6.a_2 {
    public static CursorHelper instance;

    public CursorHelper(int i) {}

    /**
     * The enum ordinal is used as the column index, so constant order must match the query's
     * column order. An SQL NULL returns null rather than 0.
     */
    public static Double readDouble(Cursor cursor, Enum columnEnum) {
        if (cursor.isNull(columnEnum.ordinal())) {
            return null;
        } else {
            return cursor.getDouble(columnEnum.ordinal());
        }
    }

    /**
     * Same ordinal rule as readDouble.
     */
    public static Float readFloat(Cursor cursor, Enum columnEnum) {
        if (cursor.isNull(columnEnum.ordinal())) {
            return null;
        } else {
            return cursor.getFloat(columnEnum.ordinal());
        }
    }

    @Override
    public void b(String string, Bundle bundle) {
        Log.isLoggable("FirebaseCrashlytics", 3);
    }

    // Unsupported: always throws a NullPointerException
    public void updateLocation(l_2 target, float first, float second, float third) {
        throw null;
    }
}
