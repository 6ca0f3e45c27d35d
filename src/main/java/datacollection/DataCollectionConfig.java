/*
 * Works out whether data collection is enabled by default for one instance id. It opens a private
 * preferences file named after that id, in device-protected storage on API 24 and up. A stored
 * preference value wins. Otherwise the package's manifest meta-data flag is read, and true is used
 * when neither source has the key. The result goes into the mutable dataCollectionEnabled field.
 */
package datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import collection.CollectionConfig;

import androidx.core.content.ContextCompat;

public class DataCollectionConfig {
    public boolean dataCollectionEnabled;
    public final SharedPreferences preferences;
    public final CollectionConfig collectionConfig;
    public final Context context;

    public DataCollectionConfig(Context context, String instanceId, CollectionConfig observer) {
        Context storageContext;
        // On API 24+ the preferences live in device-protected storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                storageContext = ContextCompat.createDeviceProtectedStorageContext(context);
            } else {
                storageContext = null;
            }
        } else {
            storageContext = context;
        }
        // Later package lookups in this constructor use this storage context rather than the
        // context that was passed in.
        this.context = storageContext;
        this.preferences = storageContext.getSharedPreferences("com.google.firebase.common.prefs:" + instanceId, Context.MODE_PRIVATE);
        this.collectionConfig = observer;
        boolean enabled = true;
        if (this.preferences.contains("firebase_data_collection_default_enabled")) {
            enabled = this.preferences.getBoolean("firebase_data_collection_default_enabled", true);
        } else {
            // A NameNotFoundException from the lookup is caught and leaves enabled at its default
            // of true.
            try {
                PackageManager packageManager = this.context.getPackageManager();
                if (packageManager != null) {
                    // Without GET_META_DATA, metaData is not filled in.
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle;
                    // A null ApplicationInfo or a null metaData bundle leaves enabled at true.
                    if (!(applicationInfo == null || (bundle = applicationInfo.metaData) == null)) {
                        if (bundle.containsKey("firebase_data_collection_default_enabled")) {
                            // Bundle.getBoolean without a default gives false if the key holds a
                            // non-boolean value.
                            enabled = applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        this.dataCollectionEnabled = enabled;
    }
}
