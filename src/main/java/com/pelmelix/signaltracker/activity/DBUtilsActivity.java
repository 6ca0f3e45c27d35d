/*
 * Exports and imports the app's two databases through document URIs. onCreate gives each of four
 * buttons a DbUtilsClickListener with index 0 to 3, and results come back to onActivityResult
 * keyed by request code. Codes 100 and 102 copy the "signalTracker" or "appMonitor" database file
 * byte for byte into the returned URI, while 101 and 103 pass the URI to SignalDatabase's import
 * methods. Any other request code is ignored.
 */
package com.pelmelix.signaltracker.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.pelmelix.signaltracker.R;

import app.signals.SignalDatabase;
import ui.BaseActivity;
import ui.DbUtilsClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DBUtilsActivity extends BaseActivity {

    public static final int defaultResult = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled or failed pick returns here, before resultData, which can then be null, is
        // read.
        if (resultCode != RESULT_OK) {
           return;
        }

        Uri uri = resultData.getData();
        // Used only as the toast's context in the export branches.
        final SignalDatabase dbInstance = SignalDatabase.getInstance(this);

        if (requestCode == 100) {
            // export the signal history database
            try {
                File currentDB = getDatabasePath("signalTracker");
                // transferFrom copies src.size() bytes starting at position 0 of the destination.
                // Try-with-resources closes both channels even if the copy throws, and the toast
                // shows only after both are closed.
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = ((FileOutputStream) getContentResolver().openOutputStream(uri)).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                Toast.makeText(dbInstance.appContext, "Database exported", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.toString();
            }
        } else if (requestCode == 101) {
            // import
            try {
                // The import reads from the chosen URI; an IOException is printed and the user is
                // shown nothing.
                SignalDatabase.getInstance(this).importSignalTrackerDb(this, uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 102) {
            // export sdk
            try {
                File currentDB = getDatabasePath("appMonitor");
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = ((FileOutputStream) getContentResolver().openOutputStream(uri)).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                Toast.makeText(dbInstance.appContext, "Database exported", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.toString();
            }
        } else if (requestCode == 103) {
            try {
                SignalDatabase.getInstance(this).importAppMonitorDb(this, uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.db_utils_layout);

        Button exportSHButton = (Button) findViewById(R.id.export_sh_button);
        exportSHButton.setOnClickListener(new DbUtilsClickListener(this,0));

        Button importSHButton = (Button) findViewById(R.id.import_sh_button);
        importSHButton.setOnClickListener(new DbUtilsClickListener(this,1));

        Button exportSDKButton = (Button) findViewById(R.id.export_sdk_button);
        exportSDKButton.setOnClickListener(new DbUtilsClickListener(this,2));

        Button importSDKButton = (Button) findViewById(R.id.import_sdk_button);
        importSDKButton.setOnClickListener(new DbUtilsClickListener(this,3));
    }
}
