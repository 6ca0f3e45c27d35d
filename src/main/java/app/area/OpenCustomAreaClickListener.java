/*
 * Closes the finish dialog and optionally clears the popup flag, then opens FragmentHolderActivity
 * on the "Custom Area Item" screen with the newest zone selected.
 */
package app.area;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.pelmelix.signaltracker.activity.FragmentHolderActivity;
import jallenex.JalleNexManager;

public class OpenCustomAreaClickListener implements View.OnClickListener {
    private final MapFragment fragment;
    private final CheckBox checkBox;

    public OpenCustomAreaClickListener(MapFragment fragment, CheckBox checkBox) {
        this.fragment = fragment;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed and its reference dropped before anything else, the same way
        // ConfirmDialogClickListener does it.
        fragment.finishDialog.dismiss();
        fragment.finishDialog = null;
        if (checkBox.isChecked())
            fragment.clearFinishPopupFlag();
        Context context = fragment.getContext();
        Bundle bun = new Bundle();
        bun.putString("whichFragment", "Custom Area Item");
        Intent intent = new Intent(context, FragmentHolderActivity.class);
        intent.putExtras(bun);
        // The manager comes from getInstance, so changing selectedZoneIndex here is visible to
        // other code that uses the same instance.
        JalleNexManager areaManager = JalleNexManager.getInstance(context);
        // selectedZoneIndex points at the last entry in zones. It is left unchanged when there are none.
        if (areaManager.zones != null && areaManager.zones.size() > 0)
            areaManager.selectedZoneIndex = areaManager.zones.size() - 1;
        fragment.startActivity(intent);
    }
}
