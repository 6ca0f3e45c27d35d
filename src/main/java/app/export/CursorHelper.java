/*
 * Reads nullable numeric columns from a cursor, using an enum constant's ordinal as the column
 * index. This means the enum's declaration order must match the cursor's column order. A SQL NULL
 * is returned as a Java null rather than as 0.
 */
package app.export;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.android.material.shape.ShapePath;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;

public class CursorHelper implements AnalyticsEventLogger {
    public static CursorHelper instance;

    public CursorHelper(int i) {}

    public static Double readDouble(Cursor cursor, Enum columnEnum) {
        // Checking isNull first is needed because getDouble and getFloat would return 0 for a NULL
        // column, which is indistinguishable from a real zero.
        if (cursor.isNull(columnEnum.ordinal())) {
            return null;
        } else {
            return cursor.getDouble(columnEnum.ordinal());
        }
    }

    public static Float readFloat(Cursor cursor, Enum columnEnum) {
        if (cursor.isNull(columnEnum.ordinal())) {
            return null;
        } else {
            return cursor.getFloat(columnEnum.ordinal());
        }
    }

    @Override
    public void logEvent(String string, Bundle bundle) {
        Log.isLoggable("FirebaseCrashlytics", Log.DEBUG);
    }

    // Unsupported: always throws a NullPointerException
    public void updateLocation(ShapePath target, float first, float second, float third) {
        throw null;
    }
}
