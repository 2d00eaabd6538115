/*
 * Static string helpers: a blank check, phone and six-character serial checks, formatting of
 * second timestamps and millisecond durations, and tests for whether text parses as a JSON object
 * or a JSON array.
 */
package com.zendavia.smartpillow.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

	/**
	 * Shared formatter used by getDateTime, so times come out in the device's default time zone.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * null、空串或只有空白
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean checkPhoneNum(String phone) {
		return CommenUtil.isPhoneNum(phone);
	}

	/**
	 * 设备SN为6位字母或数字
	 */
	public static boolean checkSN(String sn) {
		return sn != null && sn.matches("[A-Za-z0-9]{6}");
	}

	/**
	 * 秒级时间戳转成日期时间
	 */
	public static String getDateTime(int time) {
		// The int seconds are multiplied by 1000L, so the product is a long; 2000000000 seconds
		// becomes 2000000000000 ms without int overflow.
		return DATE_FORMAT.format(new Date(time * 1000L));
	}

	/**
	 * 毫秒转成 分:秒，如 65000 为 01:05
	 */
	public static String formatTime(int millis) {
		// Integer division drops the leftover milliseconds, so 65999 gives 65 seconds and is shown
		// as 01:05.
		int second = millis / 1000;
		return String.format("%02d:%02d", second / 60, second % 60);
	}

	public static boolean isJsonObject(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		try {
			// Only the parse matters. The object is discarded, and any JSONException means the
			// text is not an object.
			new JSONObject(str);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public static boolean isJsonArray(String str) {
		// Parses the whole text once through getJsonArray. Empty text or text that is not an array
		// gives false.
		return getJsonArray(str) != null;
	}

	/**
	 * 不是JSON数组时返回null
	 */
	public static JSONArray getJsonArray(String str) {
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			return null;
		}
	}
}
