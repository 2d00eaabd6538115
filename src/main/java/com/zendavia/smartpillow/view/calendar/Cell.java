/*
 * Value object for one calendar day: its tap area and report start time. PopCalendarView builds
 * these cells and hit-tests them.
 */
package com.zendavia.smartpillow.view.calendar;

import android.graphics.Rect;

/**
 * 日历中的一天: 日期、位置, 以及当天报告的开始时间(秒, 0 表示没有报告).
 */
public class Cell {
	final int dayOfMonth;
	final Rect bound;
	private final int startTime;

	public Cell(int dayOfMonth, int startTime, Rect bound) {
		this.dayOfMonth = dayOfMonth;
		this.startTime = startTime;
		this.bound = bound;
	}

	public int getStartTime() {
		return startTime;
	}

	/**
	 * Rect.contains includes the left and top edges and excludes the right and bottom ones, so a
	 * shared border belongs to one cell only.
	 */
	boolean hitTest(int x, int y) {
		return bound.contains(x, y);
	}
}
