package com.zendavia.smartpillow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zendavia.smartpillow.util.DensityUtil;

/**
 * 月报告图表基类: 坐标区左右对称, 占满控件宽度 (两边各留 originalX), X 轴下方留给日期.
 * 所有画法共用一支画笔, 后画的部分沿用前面设的颜色.
 */
public abstract class BaseViewMonth extends View {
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

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 坐标区顶部留空 */
	private int pad;

	public BaseViewMonth(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContex = context;
		pad = DensityUtil.dip2px(context, 10);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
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

	/** 画圆点 */
	protected abstract void drawColumn(Canvas canvas, Paint mPaint);

	protected abstract void drawXAxis(Canvas canvas, Paint mPaint);

	protected abstract void drawXAxisScale(Canvas canvas, Paint mPaint);

	protected abstract void drawXAxisScaleValue(Canvas canvas, Paint mPaint);

	protected abstract void drawYAxis(Canvas canvas, Paint mPaint);

	protected abstract void drawYAxisScale(Canvas canvas, Paint mPaint);

	protected abstract void drawYAxisScaleValue(Canvas canvas, Paint mPaint);
}
