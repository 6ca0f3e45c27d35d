// Parse (not served): small working replacement of ParseInstallation, this device's installation
// object; its ids are kept in the app's preferences so that later saves update it.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ParseInstallation extends ParseObject {
    private static ParseInstallation current;

    private ParseInstallation() {
        super("_Installation");
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            SharedPreferences prefs = preferences();
            String installationId = prefs.getString("installationId", null);
            if (installationId == null) {
                installationId = UUID.randomUUID().toString();
                prefs.edit().putString("installationId", installationId).apply();
            }
            // Holds only installationId and deviceType; Parse's installation also fills fields
            // such as timeZone and appVersion.
            current = new ParseInstallation();
            current.objectId = prefs.getString("objectId", null);
            current.put("installationId", installationId);
            current.put("deviceType", "android");
        }
        return current;
    }

    private static SharedPreferences preferences() {
        return Parse.configuration.context.getSharedPreferences("com.parse.installation", Context.MODE_PRIVATE);
    }

    @Override
    String path() {
        return "installations";
    }

    @Override
    public synchronized void save() throws ParseException {
        super.save();
        preferences().edit().putString("objectId", objectId).apply();
    }
}
