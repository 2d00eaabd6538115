/*
 * Draws a day-report chart with one filled circle per column instead of a bar. It uses the sizes
 * and data held in the inherited BaseView fields. Each columnInfo row is a {value, color} pair:
 * the value sets how high the circle sits and the color fills it. Only the X axis line, numeric Y
 * labels and time labels along X are drawn; empty overrides suppress tick marks and the Y axis
 * line. Each draw method changes the Paint it is given, so its color, stroke and text size carry
 * over to later drawing with that Paint.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.zendavia.smartpillow.util.DensityUtil;
import com.zendavia.smartpillow2.R;

/**
 * 
 * 日报告状态表
 *
 */
public class CirclChart extends BaseView {

	public CirclChart(Context context) {
		this(context, null);
	}

	public CirclChart(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public CirclChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawColumn(Canvas canvas, Paint mPaint) {
		if (null != columnInfo) {
			// The circle radius is half the icon_report_level dimension, so each dot matches that
			// icon's size.
			float radio = mContex.getResources().getDimension(
					R.dimen.icon_report_level) / 2;
			float cellwidth = width / axisDivideSiseX;
			for (int i = 0; i < columnInfo.length; i++) {
				mPaint.setColor(columnInfo[i][1]);
				// Canvas Y grows downward, so the scaled value is subtracted from originalY: value
				// 15 with axisDivideSiseY 30 and height 300 puts the dot 150 above the axis.
				float leftTopY = originalY - height * columnInfo[i][0]
						/ axisDivideSiseY;
				// cx is the middle of cell i, originalX + (i + 0.5) * cellwidth. With width 320
				// and 16 divisions, cellwidth is 20 and column 2 is centered at originalX + 50.
				float cx = (originalX + i * cellwidth + (originalX + (i + 1)
						* cellwidth)) / 2;
				canvas.drawCircle(cx, leftTopY, radio, mPaint);
			}
		}
	}

	/** 画Y轴刻度值 */
	@Override
	protected void drawYAxisScaleValue(Canvas canvas, Paint mPaint) {
		mPaint.setColor(Color.WHITE);
		// The label count is the range divided by the step, rounded up when it does not divide
		// evenly: 33 / 3 gives 11, while 32 / 3 gives 10 plus 1.
		int len = (int) (axisDivideSiseY / axisValueY);
		int leftMarg = DensityUtil.dip2px(mContex, 12);
		int topMarg = DensityUtil.dip2px(mContex, 3);
		if (axisDivideSiseY % axisValueY != 0) {
			len += 1;
		}
		float cellHeigh = height / len;
		for (int i = 0; i < len; i++) {
			// Labels read 0, step, 2 * step and so on, drawn 12dp left of the origin and shifted
			// 3dp down to line up with their height.
			canvas.drawText((int) axisValueY * i + "", originalX - leftMarg,
					originalY - cellHeigh * i + topMarg, mPaint);
		}
	}

	/**
	 * Left empty, so no Y tick marks are drawn for this chart.
	 */
	@Override
	protected void drawYAxisScale(Canvas canvas, Paint mPaint) {
	}

	@Override
	protected void drawXAxisScaleValue(Canvas canvas, Paint mPaint) {
		int toptMarg = DensityUtil.dip2px(mContex, 6);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(16);
		mPaint.setFakeBoldText(true);
		int size = xValue == null ? 0 : xValue.size();
		if (size > 0) {
			// Labels are spread over size - 1 equal gaps. With width 500 and 6 labels, each gap is
			// 100.
			int cellwithd = (int) (width / (size - 1));
			for (int i = 0; i < size; i++) {
				String str = xValue.get(i);
				float left = mPaint.measureText(str);
				if (i != size - 1) {
					canvas.drawText(str, originalX + cellwithd * i, originalY
							+ toptMarg, mPaint);
				} else {
					// The last label is moved left by its own measured width, so it ends near
					// originalX + width instead of running past the right edge.
					canvas.drawText(str, originalX + cellwithd * i - left,
							originalY + toptMarg, mPaint);
				}

			}
		}
	}

	@Override
	protected void drawXAxisScale(Canvas canvas, Paint mPaint) {
	}

	/**
	 * Left empty, so this chart has no Y axis line.
	 */
	@Override
	protected void drawYAxis(Canvas canvas, Paint mPaint) {
	}

	@Override
	protected void drawXAxis(Canvas canvas, Paint mPaint) {
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(3);
		// A 3px white line along originalY forms the only axis drawn.
		canvas.drawLine(originalX, originalY, originalX + width, originalY,
				mPaint);
	}

}
