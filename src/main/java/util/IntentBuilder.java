/*
 * Static factory for component intents.
 */
package util;

import android.content.Context;
import android.content.Intent;

/**
 * Builds explicit intents for a component with an action.
 */
public class IntentBuilder {
    public static Intent create(Context context, Class<?> component, String action) {
        // setAction returns the same Intent, so the chain yields the configured intent.
        return new Intent(context, component).setAction(action);
    }
}
