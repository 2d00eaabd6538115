/*
 * Static time helpers in seconds: the current Unix time, conversion of seconds to millis, an
 * hour:minute label and the local zone offset.
 */
package com.zendavia.smartpillow.util;

import java.util.TimeZone;

public class TimeUtil {

	/**
	 * 当前时间(秒)
	 */
	public static int getCurrentTimeInt() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	public static long second2Millis(int second) {
		// Multiplying by a long keeps large second counts from overflowing int.
		return second * 1000L;
	}

	/**
	 * 时:分，如 22:05
	 */
	public static String formatMinute(int hour, int minute) {
		return String.format("%02d:%02d", hour, minute);
	}

	/**
	 * 当前时区相对UTC的偏移(秒)，东八区为28800
	 */
	public static int GetTimeZone() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
	}
}
