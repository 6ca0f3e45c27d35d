// Stand-in for MPAndroidChart (not served by any registry): entries joined by a line, with
// circles at the points.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
	public enum Mode { LINEAR, CUBIC_BEZIER }

	private Mode mode = Mode.LINEAR;
	private float lineWidth = 2.5f;
	private DashPathEffect dashPathEffect;
	private boolean drawCircles = true;
	private boolean drawCircleHole = true;
	/**
	 * The defaults are 4 and 2, whereas the library draws circles of radius 8 with a hole of 4.
	 */
	private float circleRadius = 4f;
	private float circleHoleRadius = 2f;
	private int circleColor = Color.rgb(140, 234, 255);
	private int circleHoleColor = Color.WHITE;
	private boolean drawFilled;
	private int fillColor = Color.rgb(140, 234, 255);

	public LineDataSet(List<Entry> entries, String label) {
		super(entries, label);
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * The width is stored as given, whereas the library clamps it to between 0 and 10.
	 */
	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void enableDashedLine(float lineLength, float spaceLength, float phase) {
		dashPathEffect = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
	}

	public boolean isDashedLineEnabled() {
		return dashPathEffect != null;
	}

	public DashPathEffect getDashPathEffect() {
		return dashPathEffect;
	}

	public void setDrawCircles(boolean enabled) {
		drawCircles = enabled;
	}

	public boolean isDrawCirclesEnabled() {
		return drawCircles;
	}

	public void setDrawCircleHole(boolean enabled) {
		drawCircleHole = enabled;
	}

	public boolean isDrawCircleHoleEnabled() {
		return drawCircleHole;
	}

	public void setCircleRadius(float radius) {
		circleRadius = radius;
	}

	public float getCircleRadius() {
		return circleRadius;
	}

	public void setCircleHoleRadius(float radius) {
		circleHoleRadius = radius;
	}

	public float getCircleHoleRadius() {
		return circleHoleRadius;
	}

	public void setCircleColor(int color) {
		circleColor = color;
	}

	public int getCircleColor() {
		return circleColor;
	}

	public void setCircleColorHole(int color) {
		circleHoleColor = color;
	}

	public int getCircleHoleColor() {
		return circleHoleColor;
	}

	public void setDrawFilled(boolean filled) {
		drawFilled = filled;
	}

	public boolean isDrawFilledEnabled() {
		return drawFilled;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public int getFillColor() {
		return fillColor;
	}
}
