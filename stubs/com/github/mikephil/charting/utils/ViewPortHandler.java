// Stand-in for MPAndroidChart (not served by any registry): the area inside a chart's axes.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
	private final RectF contentRect = new RectF();

	public RectF getContentRect() {
		return contentRect;
	}
}
