/*
 * Checks a phone number against an 11-digit pattern; null gives false.
 */
package com.zendavia.smartpillow.util;

public class CommenUtil {

	/**
	 * 11位大陆手机号，1开头，第二位3-9
	 */
	public static boolean isPhoneNum(String phone) {
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}
}
