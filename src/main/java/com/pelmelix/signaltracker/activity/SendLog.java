/*
 * Emails a crash log. It keeps the "crashLog" extra, and its buttons either build a short header
 * and send it with the log, or just close. sendEmail joins the header in logText with the crash
 * log and opens a mailto SENDTO intent with no recipient and a fixed subject. The header holds the
 * Android API level, the device name and the app's versionCode, or "(null)" when the package
 * lookup fails.
 */
package com.pelmelix.signaltracker.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.pelmelix.signaltracker.R;

import ui.BaseActivity;

/**
 * Activity that lets the user send a crash log via email.
 */
public class SendLog extends BaseActivity implements View.OnClickListener {

    public String crashLog = "";
    public String logText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches outside a dialog-styled window then leave it open.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.send_log);
        Bundle extras = getIntent().getExtras();
        crashLog = extras.getString("crashLog");


    }

    @Override
    public void onClick(View v) {
        // logText is still empty unless buttonClick ran first, so this sends the crash log alone.
        sendEmail();

        finish();
    }


    public void buttonClick(View view) {
        PackageInfo p = null;
        PackageManager m = this.getPackageManager();
        try {
            p = m.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }

        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String modelName = model;
        // Prefixes the manufacturer unless the model already starts with it, case sensitively. For
        // example, maker "Maker" with model "Maker X1" stays "Maker X1", while model "X1" becomes
        // "Maker X1".
        if (!model.startsWith(manufacturer))
            modelName = manufacturer + " " + modelName;
        logText = "Android version: " + Build.VERSION.SDK_INT + "\n";
        logText += "Device: " + modelName + "\n";
        logText += "App version: " + (p == null ? "(null)" : p.versionCode);
        logText+= "\n\n";

        sendEmail();
    }


    public void finishClick(View view) {
        finish();
    }

    public final void sendEmail() {
        String textBody = logText + crashLog;

        String emailtype = "message/rfc822";
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType(emailtype);
        emailIntent.setData(Uri.parse("mailto:" + ""));

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Best Signal Finder Crash Log");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, textBody);
        startActivity(emailIntent);

    }

}
