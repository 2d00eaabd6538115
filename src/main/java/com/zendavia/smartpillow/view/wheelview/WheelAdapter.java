package com.zendavia.smartpillow.view.wheelview;

/**
 * 滚轮的数据源
 */
public interface WheelAdapter {

	int getItemsCount();

	/**
	 * Text shown for the item at index.
	 */
	String getItem(int index);
}
