/*
 * Shows the about screen. The title, company and terms texts come from HTML string resources, and
 * the version label starts as "v" plus the package's version name. Each tap on the version label
 * is counted; the tenth appends the device id and SDK version, resets the count and asks for
 * storage permission. When the first requested permission comes back granted,
 * onRequestPermissionsResult opens DBUtilsActivity, so the database tools need ten taps plus that
 * grant.
 */
package com.pelmelix.signaltracker.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.vo.DeviceInfo;
import com.pelmelix.signaltracker.R;
import com.pelmelix.signaltracker.application.SignalTrackerApplication;

import ui.BaseActivity;

public class AboutActivity extends BaseActivity {
    public TextView titleView;
    public TextView versionView;
    public TextView companyView;
    public TextView tosView;
    /**
     * Reset to 0 each time it passes 9, so every reveal needs ten fresh taps.
     */
    public int clickCount = 0;
    /**
     * Stays empty if the package lookup fails, so the label then shows nothing until the tenth
     * tap.
     */
    public String versionName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        titleView = findViewById(R.id.title);
        TextView messageView = findViewById(R.id.message);
        versionView = findViewById(R.id.version_name);
        companyView = findViewById(R.id.company);
        tosView = findViewById(R.id.tos);

        // The listener is set before versionName is filled in, but it reads the field only on a
        // tap, after the lookup below has run.
        versionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                if (clickCount > 9){
                    // After ten taps, show the device id and the SDK version
                    DeviceInfo devinfo = new DeviceInfo();
                    devinfo.load(SignalTrackerApplication.sInstance);
                    // If loading gives no id, update is called and the id is read again on the
                    // next line.
                    if (devinfo.getDeviceGuid() == null) {
                        devinfo.update(SignalTrackerApplication.sInstance);
                    }
                    String newVersion = "\n" + devinfo.getDeviceGuid() + "\n" + M2Sdk.getVersion();
                    versionView.setText(versionName + " " + newVersion);
                    clickCount = 0;
                    // The DB tools open once the storage permission is granted.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            }
        });

        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = "v" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionView.setText(versionName);

        titleView.setText(Html.fromHtml(getResources().getString(R.string.my_signal_tracker)));
        companyView.setText(Html.fromHtml(getResources().getString(R.string.company)));

        companyView.setMovementMethod(LinkMovementMethod.getInstance());

        tosView.setText(Html.fromHtml(getResources().getString(R.string.terms_of_service_and_privacy_policy)));
        tosView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is cancelled, does nothing. Only the first
        // permission's result counts, and every request code is handled alike, since this screen
        // makes only the one request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String permission = permissions[0];
            int result = grantResults[0];
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent db_utils_activity = new Intent(this, DBUtilsActivity.class);
                this.startActivity(db_utils_activity);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
