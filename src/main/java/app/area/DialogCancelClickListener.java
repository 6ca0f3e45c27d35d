/*
 * Cancels the fragment's permission dialog on click, which also fires the dialog's registered
 * cancel listener.
 */
package app.area;

import android.view.View;

// Closes permission dialog
public class DialogCancelClickListener implements View.OnClickListener {
    private final MapFragment fragment;
    public DialogCancelClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }
    public void onClick(View v) {
        fragment.permissionDialog.cancel();
    }
}
