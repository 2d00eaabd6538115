/*
 * Small helpers for activities: dp-to-pixel conversion delegated to DensityUtil, and a liveness
 * check that is false for a null, finishing or destroyed activity.
 */
package com.zendavia.smartpillow.util;

import android.app.Activity;
import android.content.Context;

public class ActivityUtil {

	public static int dip2px(Context context, float dp) {
		return DensityUtil.dip2px(context, dp);
	}

	/**
	 * Activity未结束且未销毁
	 */
	public static boolean isActivityAlive(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}
}
