/*
 * Mutable int box whose value callers can overwrite through a shared reference.
 */
package com.pelmelix.sdk.vo;

public class IntHolder {
	public int value;
	
	public IntHolder(int value) {
		this.value = value;
	}
}
