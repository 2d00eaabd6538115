package com.zendavia.smartpillow.view.wheelview;

/**
 * Called when the wheel comes to rest after the user moved it.
 */
public interface OnItemSelectedListener {
	void onItemSelected(int index);
}
