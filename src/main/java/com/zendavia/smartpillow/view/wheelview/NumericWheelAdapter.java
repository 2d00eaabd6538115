/*
 * Supplies the integers minValue..maxValue inclusive as wheel items, padded to two digits; 0..23
 * gives 24 items, "00" to "23".
 */
package com.zendavia.smartpillow.view.wheelview;

/**
 * 数字滚轮: minValue..maxValue, 两位显示 (时、分).
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		return String.format("%02d", minValue + index);
	}
}
