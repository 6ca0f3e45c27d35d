/*
 * Sets one line and uniform auto-sizing with the default size bounds, once, in the only
 * constructor, the one layout inflation calls.
 */
package com.pelmelix.utility.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text size shrinks to fit its width.
 */
public class FitTextView extends TextView {
    public FitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(1);
        setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
