/*
 * Holds the current session's token and user in static fields shared across the app. clearCache
 * resets both, and the device accessors work through the held user.
 */
package com.zendavia.smartpillow.cofig;

import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;

public class GlobalInfo {
	
	private static String TOKEN = null;
	private static UserInfo user;
	
	public static String getTOKEN() {
		return TOKEN;
	}

	public static void setTOKEN(String token) {

		TOKEN = token;
	}
	
	public static UserInfo getUser() {
		return user;
	}

	public static void setUser(UserInfo user) {
		GlobalInfo.user = user;
	}

	/**
	 * Without a current user, the device is dropped and getUserDevice returns null.
	 */
	public static void setUserDevice(BleDevice bleDevice) {
		if (user != null) {
			user.setDevice(bleDevice);
		}
	}

	public static BleDevice getUserDevice() {
		return user != null ? user.getDevice() : null;
	}

	public static void clearCache() {
		TOKEN = null;
		user = null;
	}

}
