/*
 * Chart axis helpers: the decimal magnitude of a value, and the pixel width of the widest y-axis
 * label.
 */
package com.zendavia.smartpillow.util;

import android.content.Context;
import android.graphics.Paint;

public class CalculateUtil {

	/**
	 * 数值的10的幂次(整数部分位数减1)，如 5 为0，37 为1，250 为2，0.5 为-1；0或负数为0
	 */
	public static int getScale(float value) {
		if (value <= 0) {
			return 0;
		}
		return (int) Math.floor(Math.log10(value));
	}

	/**
	 * y轴刻度文字(10dp)中最宽的宽度，即最大刻度值的文字宽度
	 */
	public static float getDivisionTextMaxWidth(float maxDivisionValue, Context context) {
		Paint paint = new Paint();
		paint.setTextSize(ActivityUtil.dip2px(context, 10));
		// The cast drops the fraction, so a maximum of 99.7 is measured as the text "99".
		return paint.measureText(String.valueOf((int) maxDivisionValue));
	}
}
