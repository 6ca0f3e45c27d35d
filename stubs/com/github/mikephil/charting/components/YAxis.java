// Stand-in for MPAndroidChart (not served by any registry): a vertical axis, left or right.
package com.github.mikephil.charting.components;

/**
 * It keeps the inherited plain range fit, without the library's default 10% space above and below
 * the data.
 */
public class YAxis extends AxisBase {
	public enum AxisDependency { LEFT, RIGHT }

	private final AxisDependency side;

	public YAxis(AxisDependency side) {
		this.side = side;
	}

	public AxisDependency getAxisDependency() {
		return side;
	}

	/** True starts the axis at 0; false lets the data or a set minimum decide. */
	public void setStartAtZero(boolean startAtZero) {
		if (startAtZero)
			setAxisMinimum(0f);
		else
			resetAxisMinimum();
	}

	public void setAxisMaxValue(float max) {
		setAxisMaximum(max);
	}

	public void setAxisMinValue(float min) {
		setAxisMinimum(min);
	}
}
