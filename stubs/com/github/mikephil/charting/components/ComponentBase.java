// Stand-in for MPAndroidChart (not served by any registry): settings shared by axes, legend and
// description.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
	protected boolean enabled = true;
	protected float xOffset = 5f;
	protected int textColor = Color.BLACK;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setXOffset(float xOffset) {
		this.xOffset = xOffset;
	}

	public float getXOffset() {
		return xOffset;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}
}
