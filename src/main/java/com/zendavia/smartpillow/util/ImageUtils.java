/*
 * Decodes a whole byte array into a Bitmap; BitmapFactory returns null when the bytes are not a
 * decodable image.
 */
package com.zendavia.smartpillow.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

	public static Bitmap getBitmapByByteArray(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
