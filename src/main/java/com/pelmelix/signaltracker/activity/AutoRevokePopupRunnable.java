/*
 * Shows a title-less popup, inflated from auto_revoke_popup and scaled by ViewScaler, that offers
 * to open the system screen for automatic permission removal for this app. run() builds and shows
 * the dialog using the Activity held by the DeepLinkSuccessListener. Both buttons cancel the
 * dialog and the cancel listener dismisses it, so every exit goes through dismiss; the continue
 * button then fires the AUTO_REVOKE_PERMISSIONS intent with this app's package URI.
 */
package com.pelmelix.signaltracker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.pelmelix.signaltracker.R;

import location.ViewScaler;

public class AutoRevokePopupRunnable implements Runnable {

    /**
     * Supplies the Activity that hosts the dialog and whose context starts the settings screen.
     */
    public final DeepLinkSuccessListener listener;

    public AutoRevokePopupRunnable(final DeepLinkSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final Dialog dialog = new Dialog(listener.activity);
        // The feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View popupView = dialog.getLayoutInflater().inflate(R.layout.auto_revoke_popup, null);
        // Colour 0 is fully transparent, so only the layout's own background is drawn, not the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(popupView);
        // Scaling runs after setContentView, on the same view tree the dialog now shows.
        ViewScaler.scaleViewToDesign(listener.activity.getApplicationContext(), popupView);
        popupView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.cancel();
            }
        });
        ((ImageButton) popupView.findViewById(R.id.btn_continue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.cancel();
                // Opens the system screen where automatic permission removal can be turned off for this app
                Activity activity = listener.activity;
                Intent intent = new Intent("android.intent.action.AUTO_REVOKE_PERMISSIONS");
                try {
                    intent.setData(Uri.parse("package:"
                            + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName));
                    // NEW_TASK is set because the intent is started from the base context rather
                    // than from the Activity itself.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.getBaseContext().startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package info only prints the trace; the dialog is already
                    // cancelled and no screen opens.
                    e.printStackTrace();
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                // Both buttons call cancel, so this is the one place the dialog is dismissed.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
