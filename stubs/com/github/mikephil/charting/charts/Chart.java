// Stand-in for MPAndroidChart (not served by any registry): a View that draws the data it holds.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T> extends View {
	protected T data;
	protected Description description = new Description();
	protected final Legend legend = new Legend();
	protected final XAxis xAxis = new XAxis();
	protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected boolean touchEnabled = true;
	protected float extraRightOffset;

	public Chart(Context context) {
		super(context);
	}

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(T data) {
		// Only stores the data here. MPAndroidChart's setData also sets default formatters and
		// recalculates the chart.
		this.data = data;
	}

	public T getData() {
		return data;
	}

	public void setDescription(Description description) {
		this.description = description;
	}

	public Legend getLegend() {
		return legend;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public ViewPortHandler getViewPortHandler() {
		return viewPortHandler;
	}

	/** Kept for the callers; this replacement has no touch gestures, so touches pass through. */
	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	/** Extra space right of the content, in dp. */
	public void setExtraRightOffset(float offset) {
		extraRightOffset = offset;
	}

	protected float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}

	/** Draws text centred on x with its baseline at y. */
	protected void drawText(Canvas canvas, String text, float x, float y, int color, float sizeDp) {
		if (text == null || text.isEmpty())
			return;
		paint.setStyle(Paint.Style.FILL);
		paint.setPathEffect(null);
		paint.setColor(color);
		paint.setTextSize(dp(sizeDp));
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, x, y, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (data == null) {
			drawText(canvas, "No chart data available.", getWidth() / 2f, getHeight() / 2f, Color.GRAY, 12f);
			return;
		}
		drawData(canvas);
	}

	protected abstract void drawData(Canvas canvas);
}
