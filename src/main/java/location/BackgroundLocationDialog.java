/*
 * Builds a non-cancelable dialog asking the user to grant background location access, with the
 * permission name shown in a given colour. The Not now button, the accept button and the back key
 * each log an analytics event and dismiss the dialog; accept first opens PermissionRequestActivity
 * to ask for background location. On any of these exits, a checked "don't ask" box also stores
 * SHOW_BACKGROUND_LOCATION false in the default preferences. It also cancels the
 * "sendAndroid29UpdateNotification" work and logs background_location_dont_ask_again. Name and
 * colour travel in the fragment's arguments, so a recreated fragment can rebuild the dialog.
 */
package location;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelmelix.activity.PermissionRequestActivity;
import com.pelmelix.signaltracker.R;

import analytics.AnalyticsTracker;
import work.WorkScheduler;

public class BackgroundLocationDialog {

    public static Intent notificationIntent;

    /**
     * The fragment that hosts the dialog; it reads the name and colour from its arguments Bundle
     * each time the dialog is created.
     */
    public static class BackgroundLocationDialogFragment extends DialogFragment {
        public int fontColor;
        public String permissionName;

        /**
         * The framework uses this constructor to recreate the fragment; permissionName and
         * fontColor are then read back from the arguments in onCreateDialog.
         */
        public BackgroundLocationDialogFragment() {
        }

        /**
         * requireArguments throws when no arguments were set, so a fragment built without them
         * fails here instead of showing an empty message.
         */
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            permissionName = requireArguments().getString("permissionName");
            fontColor = requireArguments().getInt("fontColor");
            final AnalyticsTracker analytics = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
            final Bundle extras = new Bundle();

            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), -1);

            // Non-cancelable, so a touch outside the dialog does not close it; the key listener
            // set below reacts to the back key instead.
            builder.setCancelable(false);
            View dialogView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.background_permissions_popup, null);
            builder.setView(dialogView);

            TextView tvPopupMainTitle =  dialogView.findViewById(R.id.tv_background_location_dialog_title);
            TextView tvPopupMainMessage = dialogView.findViewById(R.id.tv_background_location_perm_message);
            // To add different colors in string we need to encode the tags as HTML (<font color=color-code>)
            String colouredName = "<font color=\"" + fontColor + "\">" + permissionName + "</font>";
            // The name is wrapped in a font tag whose color attribute is the decimal text of
            // fontColor. That markup fills the message resource's placeholder before Html.fromHtml
            // renders it.
            tvPopupMainMessage.setText(Html.fromHtml(getResources().getString(R.string.mu_background_location_permission_msg,
                    colouredName)));

            TextView titlePermissionLocationAll = dialogView.findViewById(R.id.tv_background_location_deny);
            TextView titlePermissionInApp = dialogView.findViewById(R.id.tv_background_location_in_app);
            TextView titlePermissionLocationAllWallpaper = dialogView.findViewById(R.id.tv_background_location_all);

            TextView currentPermissionStatus = dialogView.findViewById(R.id.tv_background_location_perm_current_status);
            TextView takeAction = dialogView.findViewById(R.id.tv_background_location_perm_take_action);

            // White is the checkbox tint while unchecked; fontColor is its tint while checked.
            int white = getActivity().getResources().getColor(android.R.color.white);

            // Prepare extra bundle for dismiss actions
            extras.putBoolean("dont_show_accepted_state", false);

            // All three exit paths share one extras bundle. Its dont_show_accepted_state becomes
            // true only when the box is checked at exit, and it is sent only with the
            // dont-ask-again event.
            CheckBox dontAskCheck =  dialogView.findViewById(R.id.cb_background_perm_popup);
            dontAskCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The tint follows the checked state: fontColor when checked, white otherwise.
                    if (isChecked)
                        dontAskCheck.setButtonTintList(ColorStateList.valueOf(fontColor));
                    else
                        dontAskCheck.setButtonTintList(ColorStateList.valueOf(white));
                }
            });

            // Not now stores the opt-out first if the box is checked, then always logs
            // background_location_not_now and dismisses the dialog.
            Button btnLater =  dialogView.findViewById(R.id.btn_background_perm_popup_remind_me);
            btnLater.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (dontAskCheck.isChecked()) {
                        defaultSharedPreferences.edit().putBoolean("SHOW_BACKGROUND_LOCATION", false).apply();
                        WorkScheduler workScheduler = WorkScheduler.getInstance(getActivity());
                        workScheduler.cancel("sendAndroid29UpdateNotification");

                        extras.putBoolean("dont_show_accepted_state", true);
                        analytics.logEvent("background_location_dont_ask_again", extras);
                    }

                    analytics.logEvent("background_location_not_now", null); // logs "button pressed" as Not Now.

                    BackgroundLocationDialogFragment.this.getDialog().dismiss(); // Dismisses the dialog
                }
            });

            // Accept launches PermissionRequestActivity with PERMISSION_ACCESS_LOCATION_BACKGROUND
            // set to true and applies fade animations. It then does the same opt-out handling as
            // Not now, logs background_location_continue and dismisses the dialog.
            Button btnSettings = dialogView.findViewById(R.id.btn_background_perm_popup_accept);
            btnSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Bundle requestExtras = new Bundle();
                    requestExtras.putBoolean("PERMISSION_ACCESS_LOCATION_BACKGROUND", true);

                    // Spawn permission dialog through PermissionRequestActivity
                    Intent intent = new Intent(BackgroundLocationDialogFragment.this.getActivity(), PermissionRequestActivity.class);
                    intent.putExtras(requestExtras);
                    BackgroundLocationDialogFragment.this.startActivity(intent);
                    // animate its overlay
                    BackgroundLocationDialogFragment.this.getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);


                    if (dontAskCheck.isChecked()) {
                        defaultSharedPreferences.edit().putBoolean("SHOW_BACKGROUND_LOCATION", false).apply();
                        WorkScheduler workScheduler = WorkScheduler.getInstance(getActivity());
                        workScheduler.cancel("sendAndroid29UpdateNotification");

                        extras.putBoolean("dont_show_accepted_state", true);
                        analytics.logEvent("background_location_dont_ask_again", extras);
                    }

                    // logs "CONTINUE" as "button pressed"
                    analytics.logEvent("background_location_continue", null);

                    BackgroundLocationDialogFragment.this.getDialog().dismiss(); // Dismisses the dialog
                }
            });

            // Logs if user presses backButton.
            DialogInterface.OnKeyListener onKeyListener = (dialog, keyCode, event) -> {
                // The back key follows the Not now path, including the opt-out handling, the
                // not_now event and the dismiss.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (dontAskCheck.isChecked()) {
                        defaultSharedPreferences.edit().putBoolean("SHOW_BACKGROUND_LOCATION", false).apply();
                        WorkScheduler workScheduler = WorkScheduler.getInstance(getActivity());
                        workScheduler.cancel("sendAndroid29UpdateNotification");

                        extras.putBoolean("dont_show_accepted_state", true);
                        analytics.logEvent("background_location_dont_ask_again", extras);
                    }

                    analytics.logEvent("background_location_not_now", null); // logs "button pressed" as Not Now.

                    BackgroundLocationDialogFragment.this.getDialog().dismiss();

                }

                // Returning true consumes every key event, not only back, so no key gets default
                // handling while the dialog is shown.
                return true;
            };
            builder.setOnKeyListener(onKeyListener);

            return builder.create();
        }

        /**
         * Stores name and colour in the arguments Bundle so that they survive recreation through
         * the no-argument constructor.
         */
        public BackgroundLocationDialogFragment(Activity activity, String permissionName, int fontColor) {
            this.permissionName = permissionName;
            this.fontColor = fontColor;
            Bundle arguments = new Bundle();
            arguments.putString("permissionName", permissionName);
            arguments.putInt("fontColor", fontColor);
            setArguments(arguments);
        }
    }
}
