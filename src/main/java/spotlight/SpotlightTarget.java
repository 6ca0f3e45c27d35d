/*
 * The preference keys are what SpotlightHelper stores as true; renaming one makes that spotlight
 * read as unseen for users who already saw it.
 */
package spotlight;

import com.pelmelix.signaltracker.R;

/**
 * The controls a spotlight explains, with the preference that records it as seen and its text.
 */
public enum SpotlightTarget {
    HOME_MAP("HOME_MAP_SPOTLIGHT", R.string.spotlight_map),
    HOME_MAP_BTN_CARRIERS("HOME_MAP_CROWDSOURCE_SPOTLIGHT", R.string.spotlight_carriers);

    public final String preferenceKey;
    public final int messageId;

    SpotlightTarget(String preferenceKey, int messageId) {
        this.preferenceKey = preferenceKey;
        this.messageId = messageId;
    }
}
