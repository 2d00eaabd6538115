/*
 * The setters only store values and invalidate; nothing is drawn until onDraw. onDraw recomputes
 * width and height from the current view size before any hook runs, so subclasses should read
 * those fields rather than the view size.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zendavia.smartpillow.util.DensityUtil;

import java.util.List;

/**
 * 日报告图表基类: 保存原点, 刻度和数据, 按顺序调用子类的各画法.
 * 所有画法共用一支画笔, 后画的部分沿用前面设的颜色和字号.
 */
public abstract class BaseView extends View {
	protected Context mContex;
	/** 每项 {数值, 颜色} */
	protected int[][] columnInfo;
	/** 原点坐标 */
	protected float originalX;
	protected float originalY;
	/** 坐标区的宽和高 */
	protected float width;
	protected float height;
	/** X 轴刻度间隔和格数 */
	protected float axisValueX;
	protected float axisDivideSiseX;
	/** Y 轴刻度间隔和最大值 */
	protected float axisValueY;
	protected float axisDivideSiseY;
	/** 柱子两侧留空 */
	protected float margin;
	protected List<String> xValue;
	protected List<String> yValue;

	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 坐标区到控件边缘的留空 */
	protected int pad;

	public BaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContex = context;
		// Converted from dp once, at construction: 2 dp of margin and 10 dp of pad, in pixels.
		margin = DensityUtil.dip2px(context, 2);
		pad = DensityUtil.dip2px(context, 10);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Plot width runs from the origin to the right edge, minus pad. A 400 px view with
		// originalX 40 and pad 20 gives 340.
		width = getWidth() - originalX - pad;
		// 坐标区从 X 轴伸向较远的一边: 一般的图在轴上方, 倒挂的图在轴下方
		height = Math.max(originalY, getHeight() - originalY) - pad;
		drawXAxis(canvas, mPaint);
		drawYAxis(canvas, mPaint);
		drawXAxisScale(canvas, mPaint);
		drawYAxisScale(canvas, mPaint);
		// X 轴刻度值先画, 它设的字号 Y 轴刻度值也用
		drawXAxisScaleValue(canvas, mPaint);
		drawYAxisScaleValue(canvas, mPaint);
		drawColumn(canvas, mPaint);
	}

	/**
	 * The setters keep the array or list reference as given, so later changes by the caller show
	 * on the next redraw.
	 */
	public void setColumInfo(int[][] columnInfo) {
		this.columnInfo = columnInfo;
		invalidate();
	}

	public void setOriginal(float originalX, float originalY) {
		this.originalX = originalX;
		this.originalY = originalY;
		invalidate();
	}

	public void setXAxisScaleValue(float axisValueX, float axisDivideSiseX) {
		this.axisValueX = axisValueX;
		this.axisDivideSiseX = axisDivideSiseX;
		invalidate();
	}

	public void setYAxisScaleValue(float axisValueY, float axisDivideSiseY) {
		this.axisValueY = axisValueY;
		this.axisDivideSiseY = axisDivideSiseY;
		invalidate();
	}

	public void setXAxisLable(List<String> xValue) {
		this.xValue = xValue;
		invalidate();
	}

	public void setYAxisLable(List<String> yValue) {
		this.yValue = yValue;
		invalidate();
	}

	/** 画柱子/圆点 */
	protected abstract void drawColumn(Canvas canvas, Paint mPaint);

	protected abstract void drawXAxis(Canvas canvas, Paint mPaint);

	protected abstract void drawXAxisScale(Canvas canvas, Paint mPaint);

	protected abstract void drawXAxisScaleValue(Canvas canvas, Paint mPaint);

	protected abstract void drawYAxis(Canvas canvas, Paint mPaint);

	protected abstract void drawYAxisScale(Canvas canvas, Paint mPaint);

	protected abstract void drawYAxisScaleValue(Canvas canvas, Paint mPaint);
}
