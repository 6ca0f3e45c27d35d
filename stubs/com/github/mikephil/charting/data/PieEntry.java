// Stand-in for MPAndroidChart (not served by any registry): one pie slice; its share is its value
// over the sum of all values.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
	private final String label;

	public PieEntry(float value, String label) {
		super(0f, value);
		this.label = label;
	}

	public float getValue() {
		return getY();
	}
}
