/*
 * Overrides onDraw without calling BaseView.onDraw, so the width and height formulas there do not
 * apply. Here height covers only the space above the X axis, and the Y scale labels are drawn
 * before the X ones.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * 月报告图表基类: 坐标区左右对称, 占满控件宽度 (两边各留 originalX), X 轴下方留给日期.
 * 所有画法共用一支画笔, 后画的部分沿用前面设的颜色.
 */
public abstract class BaseViewMonth extends BaseView {

	public BaseViewMonth(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A 360 px view with originalX 20 gives a 320 px plot.
		width = getWidth() - 2 * originalX;
		height = originalY - pad;
		// 先画边框, 等分线沿用边框的颜色
		drawXAxis(canvas, mPaint);
		drawYAxis(canvas, mPaint);
		drawXAxisScale(canvas, mPaint);
		drawYAxisScale(canvas, mPaint);
		drawYAxisScaleValue(canvas, mPaint);
		drawXAxisScaleValue(canvas, mPaint);
		drawColumn(canvas, mPaint);
	}
}
