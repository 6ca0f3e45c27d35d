// Stand-in for MPAndroidChart (not served by any registry): draws bar and line data over shared
// x values, each set against its left or right axis, with value labels and axis labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class CombinedChart extends Chart<CombinedData> {
	private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
	private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
	private boolean drawGridBackground;
	private int gridBackgroundColor = 0xFFF0F0F0;
	private boolean dragEnabled = true;
	private boolean scaleEnabled = true;
	private boolean pinchZoom;
	private float minX;
	private float maxX;

	public CombinedChart(Context context) {
		super(context);
	}

	public CombinedChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
	}

	public void setGridBackgroundColor(int color) {
		gridBackgroundColor = color;
	}

	/** Kept for the callers; this replacement neither drags nor zooms. */
	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		scaleEnabled = enabled;
	}

	public void setPinchZoom(boolean enabled) {
		pinchZoom = enabled;
	}

	private YAxis axis(YAxis.AxisDependency dependency) {
		return dependency == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
	}

	private List<DataSet<? extends Entry>> allSets() {
		List<DataSet<? extends Entry>> sets = new ArrayList<>();
		if (data.getBarData() != null)
			sets.addAll(data.getBarData().getDataSets());
		if (data.getLineData() != null)
			for (ILineDataSet set : data.getLineData().getDataSets())
				sets.add((LineDataSet) set);
		return sets;
	}

	/** Fits the x range and both y axes to the data; bars widen the x range by half a bar. */
	private void calculateRanges() {
		float half = data.getBarData() != null && data.getBarData().getDataSetCount() > 0 ? data.getBarData().getBarWidth() / 2f : 0f;
		minX = Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE;
		float[] minY = {Float.MAX_VALUE, Float.MAX_VALUE};
		float[] maxY = {-Float.MAX_VALUE, -Float.MAX_VALUE};
		for (DataSet<? extends Entry> set : allSets()) {
			int side = set.getAxisDependency().ordinal();
			for (int i = 0; i < set.getEntryCount(); i++) {
				Entry e = set.getEntryForIndex(i);
				minX = Math.min(minX, e.getX() - half);
				maxX = Math.max(maxX, e.getX() + half);
				minY[side] = Math.min(minY[side], e.getY());
				maxY[side] = Math.max(maxY[side], e.getY());
			}
		}
		if (minX > maxX) {
			minX = 0f;
			maxX = 1f;
		} else if (minX == maxX) {
			maxX = minX + 1f;
		}
		axisLeft.calculate(minY[0] > maxY[0] ? 0f : minY[0], minY[0] > maxY[0] ? 1f : maxY[0]);
		axisRight.calculate(minY[1] > maxY[1] ? 0f : minY[1], minY[1] > maxY[1] ? 1f : maxY[1]);
	}

	private float px(float x) {
		RectF r = viewPortHandler.getContentRect();
		return r.left + (x - minX) / (maxX - minX) * r.width();
	}

	private float py(float y, YAxis.AxisDependency dependency) {
		YAxis a = axis(dependency);
		RectF r = viewPortHandler.getContentRect();
		return r.bottom - (y - a.getAxisMinimum()) / (a.getAxisMaximum() - a.getAxisMinimum()) * r.height();
	}

	private float labelWidth(YAxis a) {
		if (!a.isEnabled() || !a.isDrawLabelsEnabled())
			return 0f;
		paint.setTextSize(dp(10));
		float width = 0f;
		for (float value : labelValues(a))
			width = Math.max(width, paint.measureText(a.getFormattedLabel(value)));
		return width + dp(a.getXOffset());
	}

	private float[] labelValues(YAxis a) {
		int count = Math.max(a.getLabelCount(), 2);
		float[] values = new float[count];
		for (int i = 0; i < count; i++)
			values[i] = a.getAxisMinimum() + i * (a.getAxisMaximum() - a.getAxisMinimum()) / (count - 1);
		return values;
	}

	@Override
	protected void drawData(Canvas canvas) {
		calculateRanges();
		float xLabelHeight = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? dp(14) : 0f;
		viewPortHandler.getContentRect().set(labelWidth(axisLeft) + dp(4), dp(16),
				getWidth() - labelWidth(axisRight) - dp(extraRightOffset) - dp(4), getHeight() - xLabelHeight - dp(4));
		RectF content = viewPortHandler.getContentRect();
		paint.setPathEffect(null);
		if (drawGridBackground) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(gridBackgroundColor);
			canvas.drawRect(content, paint);
		}
		drawAxes(canvas, content);
		BarData bars = data.getBarData();
		if (bars != null)
			for (int s = 0; s < bars.getDataSetCount(); s++)
				drawBars(canvas, bars.getDataSetByIndex(s), s, bars.getBarWidth());
		if (data.getLineData() != null)
			for (int s = 0; s < data.getLineData().getDataSetCount(); s++)
				drawLine(canvas, (LineDataSet) data.getLineData().getDataSetByIndex(s), s);
	}

	private void drawAxes(Canvas canvas, RectF content) {
		for (YAxis a : new YAxis[] {axisLeft, axisRight}) {
			if (!a.isEnabled())
				continue;
			boolean left = a == axisLeft;
			for (float value : labelValues(a)) {
				float y = py(value, a.getAxisDependency());
				if (a.isDrawGridLinesEnabled()) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(1f);
					paint.setColor(0xFFCCCCCC);
					canvas.drawLine(content.left, y, content.right, y, paint);
				}
				if (a.isDrawLabelsEnabled()) {
					String text = a.getFormattedLabel(value);
					paint.setTextSize(dp(10));
					float half = paint.measureText(text) / 2f;
					float x = left ? content.left - dp(4) - half : content.right + dp(4) + half;
					drawText(canvas, text, x, y + dp(4), a.getTextColor(), 10f);
				}
			}
			if (a.isDrawAxisLineEnabled()) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(0xFF999999);
				float x = left ? content.left : content.right;
				canvas.drawLine(x, content.top, x, content.bottom, paint);
			}
		}
		if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
			float step = Math.max(xAxis.getGranularity(), 1e-3f);
			float y = content.bottom + dp(14);
			for (float x = (float) Math.ceil(minX / step) * step; x <= maxX; x += step)
				drawText(canvas, xAxis.getFormattedLabel(x), px(x), y, xAxis.getTextColor(), 10f);
		}
	}

	private void drawBars(Canvas canvas, BarDataSet set, int index, float barWidth) {
		for (int i = 0; i < set.getEntryCount(); i++) {
			Entry e = set.getEntryForIndex(i);
			float top = py(Math.max(e.getY(), 0f), set.getAxisDependency());
			float bottom = py(Math.min(e.getY(), 0f), set.getAxisDependency());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(set.getColor(i));
			canvas.drawRect(px(e.getX() - barWidth / 2f), top, px(e.getX() + barWidth / 2f), bottom, paint);
			if (set.isDrawValuesEnabled())
				drawText(canvas, set.getFormattedValue(i, index), px(e.getX()), top - dp(3), set.getValueTextColor(), set.getValueTextSize());
		}
	}

	private void drawLine(Canvas canvas, LineDataSet set, int index) {
		int count = set.getEntryCount();
		if (count == 0)
			return;
		Path path = new Path();
		float previousX = 0f;
		float previousY = 0f;
		for (int i = 0; i < count; i++) {
			Entry e = set.getEntryForIndex(i);
			float x = px(e.getX());
			float y = py(e.getY(), set.getAxisDependency());
			if (i == 0)
				path.moveTo(x, y);
			else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER)
				path.cubicTo((previousX + x) / 2f, previousY, (previousX + x) / 2f, y, x, y);
			else
				path.lineTo(x, y);
			previousX = x;
			previousY = y;
		}
		if (set.isDrawFilledEnabled() && count > 1) {
			Path fill = new Path(path);
			RectF content = viewPortHandler.getContentRect();
			fill.lineTo(previousX, content.bottom);
			fill.lineTo(px(set.getEntryForIndex(0).getX()), content.bottom);
			fill.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(set.getFillColor());
			// Fixed at 85, MPAndroidChart's default. The library uses the data set's own fill
			// alpha instead.
			paint.setAlpha(85);
			canvas.drawPath(fill, paint);
		}
		// A zero width draws no line at all, not Android's one-pixel hairline.
		if (set.getLineWidth() > 0f && count > 1) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(set.getLineWidth()));
			paint.setColor(set.getColor(0));
			paint.setPathEffect(set.getDashPathEffect());
			canvas.drawPath(path, paint);
			paint.setPathEffect(null);
		}
		for (int i = 0; i < count; i++) {
			Entry e = set.getEntryForIndex(i);
			float x = px(e.getX());
			float y = py(e.getY(), set.getAxisDependency());
			if (set.isDrawCirclesEnabled()) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(set.getCircleColor());
				canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
				if (set.isDrawCircleHoleEnabled()) {
					paint.setColor(set.getCircleHoleColor());
					canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), paint);
				}
			}
			if (set.isDrawValuesEnabled())
				drawText(canvas, set.getFormattedValue(i, index), x, y - dp(set.getCircleRadius() + 3), set.getValueTextColor(), set.getValueTextSize());
		}
	}
}
