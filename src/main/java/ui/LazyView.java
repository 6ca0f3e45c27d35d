/*
 * Holds the selected signals and inflates the bottom-sheet view on demand; refresh writes the
 * pluralised count into its peek text once that view exists.
 */
package ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelmelix.signaltracker.R;

import java.util.ArrayList;

/**
 * The bottom sheet's content for the selected signals, inflated on first use. Its peek row shows
 * how many signals are selected.
 */
public class LazyView {
    public final Context context;
    /**
     * Null until inflate() runs; refresh() checks it, so calls made earlier do nothing.
     */
    public Object content;
    public ArrayList items = new ArrayList();

    public LazyView(Context context) {
        this.context = context;
    }

    public void inflate() {
        content = View.inflate(context, R.layout.sh_selected_signals_view, null);
        refresh();
    }

    /**
     * getQuantityString picks the plural form from items.size() and also formats that number into
     * the text.
     */
    public void refresh() {
        if (content != null) {
            ((TextView) ((View) content).findViewById(R.id.peek))
                    .setText(context.getResources().getQuantityString(R.plurals.map_selected_signals, items.size(), items.size()));
        }
    }
}
