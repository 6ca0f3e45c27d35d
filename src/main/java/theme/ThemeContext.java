/*
 * Adds nothing over ContextThemeWrapper; the theme resource id goes straight to its constructor
 * with the base context.
 */
package theme;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * A context that applies the given theme to everything inflated and resolved through it.
 */
public class ThemeContext extends ContextThemeWrapper {
    public ThemeContext(Context base, int themeResId) {
        super(base, themeResId);
    }
}
