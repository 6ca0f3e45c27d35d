/*
 * Dismisses the finish dialog, drops the fragment's reference to it, and calls
 * clearFinishPopupFlag only when the checkbox is ticked.
 */
package app.area;

import android.view.View;
import android.widget.CheckBox;

// Closes the dialog shown after creating a new area
public class ConfirmDialogClickListener implements View.OnClickListener {
    private final MapFragment fragment;
    private final CheckBox checkBox;

    public ConfirmDialogClickListener(MapFragment fragment, CheckBox checkBox) {
        this.fragment = fragment;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        fragment.finishDialog.dismiss();
        // Nulling the field after dismissing leaves the fragment without a reference to a closed
        // dialog.
        fragment.finishDialog = null;
        if (checkBox.isChecked())
            fragment.clearFinishPopupFlag();
    }
}
