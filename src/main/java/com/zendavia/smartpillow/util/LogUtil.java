/*
 * Writes every message at info level under one shared tag.
 */
package com.zendavia.smartpillow.util;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "SmartPillow";

	public static void log(String msg) {
		Log.i(TAG, msg);
	}
}
