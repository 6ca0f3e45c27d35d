/*
 * Turns a DB tools button index into a storage-access document intent and starts it for a result
 * whose request code carries that index.
 */
package ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * The DB tools buttons: 0 and 2 pick where to export (create document, request codes 100 and 102),
 * 1 and 3 pick the file to import (open document, request codes 101 and 103).
 */
public class DbUtilsClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int which;

    public DbUtilsClickListener(Activity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        boolean export = which % 2 == 0;
        Intent intent = new Intent(export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted, both for the created and for the opened document.
        intent.setType("*/*");
        if (export) {
            intent.putExtra(Intent.EXTRA_TITLE, which == 0 ? "signalTracker" : "appMonitor");
        }
        // The request code is 100 plus the index, so the result callback can tell which button
        // started it: index 3 gives 103, an import.
        activity.startActivityForResult(intent, 100 + which);
    }
}
