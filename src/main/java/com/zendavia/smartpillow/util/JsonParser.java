/*
 * Converts between JSON and app objects, using one shared Gson instance for general mapping and
 * picking the active device out of a device list.
 */
package com.zendavia.smartpillow.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zendavia.smartpillow.bean.BleDevice;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {
	private static Gson gson = new Gson();
	
	public static String obj2Json(Object obj) {
		// Null gives an empty string rather than the JSON literal null.
		return obj != null ? gson.toJson(obj) : "";
	}


	public static <T> T parseObject(String str, Class<T> clazz) {
		return gson.fromJson(str, clazz);
	}

	public static void parseUserInfo(JSONObject json) {
		
	}
	
	public static BleDevice parseDeviceInfo(JSONArray json) {
		BleDevice device = null;
		if(json != null) {
			int len = json.length();
			JSONObject obj;
			for(int i = 0; i < len; i++) {
				// Every element must be an object: optJSONObject returns null otherwise, and obj
				// is used right away.
				obj = json.optJSONObject(i);
				// The first active entry wins and ends the loop; if none is active, null is
				// returned.
				if(obj.optBoolean("active")) {
					device = new BleDevice();
					String sn = obj.optString("sn");
					if(TextUtils.isEmpty(sn)) {
						// An empty sn falls back to mac, and the same value is also set as the
						// address.
						sn = obj.optString("mac");
					}
					device.setSn(sn);
					device.setAddress(sn);
					break;
				}
			}
		}
		return device;
	}
}
