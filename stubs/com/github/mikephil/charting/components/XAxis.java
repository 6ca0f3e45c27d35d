// Stand-in for MPAndroidChart (not served by any registry): the horizontal axis; its labels are
// drawn below the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
	public enum XAxisPosition { TOP, BOTTOM }

	private XAxisPosition position = XAxisPosition.TOP;

	/**
	 * The position is only stored and never read, so unlike the library it never moves the labels.
	 */
	public void setPosition(XAxisPosition position) {
		this.position = position;
	}
}
