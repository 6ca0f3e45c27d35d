// Stand-in for MPAndroidChart (not served by any registry): draws each entry as a slice sized by
// its share of the sum, clockwise from the top, with its value label.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

/**
 * Slices are drawn whole, whereas the library's pie leaves a hole in the centre by default.
 */
public class PieChart extends Chart<PieData> {
	public PieChart(Context context) {
		super(context);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawData(Canvas canvas) {
		PieDataSet set = data.getDataSet();
		float sum = set.getValueSum();
		if (sum <= 0f)
			return;
		float radius = Math.min(getWidth(), getHeight()) / 2f - dp(2);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		viewPortHandler.getContentRect().set(oval);
		float angle = 270f;
		for (int i = 0; i < set.getEntryCount(); i++) {
			float sweep = set.getEntryForIndex(i).getValue() / sum * 360f;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(set.getColor(i));
			canvas.drawArc(oval, angle, sweep, true, paint);
			if (set.isDrawValuesEnabled() && sweep > 0f) {
				double middle = Math.toRadians(angle + sweep / 2f);
				drawText(canvas, set.getFormattedValue(i, 0), cx + (float) Math.cos(middle) * radius * 0.6f,
						cy + (float) Math.sin(middle) * radius * 0.6f, set.getValueTextColor(), set.getValueTextSize());
			}
			angle += sweep;
		}
	}
}
