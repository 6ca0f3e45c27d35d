/*
 * Keeps the accept button in step with the checkbox: unchecked disables it and shows the pressed
 * drawable, while checked enables it with the normal one.
 */
package ui;

import android.widget.CompoundButton;

import com.pelmelix.signaltracker.R;
import com.pelmelix.signaltracker.activity.SplashActivity;

/**
 * The terms checkbox turns the accept button on or off.
 */
public class AcceptCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SplashActivity activity;

    public AcceptCheckListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // acceptButton must already exist on the activity when the box changes.
        activity.acceptButton.setEnabled(isChecked);
        activity.acceptButton.setBackgroundResource(isChecked ? R.drawable.intro_button : R.drawable.intro_button_pressed);
    }
}
