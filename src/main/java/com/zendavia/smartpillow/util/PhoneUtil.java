/*
 * Reads the app's own version code and version name from the package manager. Also detects one
 * device model family by manufacturer and model prefix.
 */
package com.zendavia.smartpillow.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class PhoneUtil {

	private static PackageInfo getPackageInfo(Context context) {
		// Flag 0 asks for basic package info only. If the app's own package is not found, this
		// gives null, and the callers turn that into 0 or an empty name.
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.versionCode : 0;
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.versionName : "";
	}

	/**
	 * 三星Note3(SM-N900系列)，打开蓝牙的请求即使成功也返回RESULT_CANCELED
	 */
	public static boolean isSamsungNote3() {
		// toUpperCase makes the model prefix check case-insensitive, matching equalsIgnoreCase on
		// the manufacturer.
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null
				&& Build.MODEL.toUpperCase().startsWith("SM-N900");
	}
}
