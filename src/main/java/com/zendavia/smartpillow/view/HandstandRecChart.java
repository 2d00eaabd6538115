/*
 * Draws the sleep-state chart upside down: the X axis runs along originalY and every bar hangs
 * below it, longer for larger values. Each columnInfo row is a {value, color} pair. Time labels
 * sit just above the axis, and the Y labels are text strings stacked downward, one per level.
 * Empty overrides suppress tick marks and the Y axis line. The Paint passed in keeps the color,
 * stroke and text size set here.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.zendavia.smartpillow.util.DensityUtil;

/**
 * 
 * 
 * 日报告: 状态图(柱形图)
 *
 */
public class HandstandRecChart extends BaseView {

	public HandstandRecChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HandstandRecChart(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public HandstandRecChart(Context context) {
		this(context, null);
	}

	@Override
	protected void drawColumn(Canvas canvas, Paint mPaint) {// 画柱状图
		if (null != columnInfo) {
			float cellwidth = width / axisDivideSiseX;
			for (int i = 0; i < columnInfo.length; i++) {
				mPaint.setColor(columnInfo[i][1]);
				// The value is added to originalY, so bars grow downward: height 200,
				// axisDivideSiseY 4 and value 3 put the bar's end 150 below the axis.
				float leftTopY = originalY + height * columnInfo[i][0]
						/ axisDivideSiseY;
				// Each bar fills its cell minus margin on both sides, which leaves a gap between
				// neighbouring bars.
				canvas.drawRect(originalX + i * cellwidth + margin, originalY,
						originalX + (i + 1) * cellwidth - margin, leftTopY,
						mPaint);
			}
		}
	}

	@Override
	protected void drawYAxisScale(Canvas canvas, Paint mPaint) {// 画Y轴刻度
																// 此图中Y轴的刻度点不需要展示,所以覆写该方法为空实现
	}

	@Override
	protected void drawXAxisScale(Canvas canvas, Paint mPaint) {// 画X轴刻度
	}

	@Override
	protected void drawXAxisScaleValue(Canvas canvas, Paint mPaint) {// 画X轴刻度值
		int toptMarg = DensityUtil.dip2px(mContex, 3);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(16);
		mPaint.setFakeBoldText(true);
		int size = xValue == null ? 0 : xValue.size();
		if (size > 0) {
			// Labels are spaced over size - 1 gaps.
			int cellwithd = (int) (width / (size - 1));
			for (int i = 0; i < size; i++) {
				String str = xValue.get(i);
				float left = mPaint.measureText(str);
				if (i != size - 1) {
					// The baseline sits 3dp above the axis, keeping the text clear of the bars
					// below it.
					canvas.drawText(str, originalX + cellwithd * i, originalY
							- toptMarg, mPaint);
				} else {
					// The last label is shifted left by its measured width so it ends at the right
					// edge.
					canvas.drawText(str, originalX + cellwithd * i - left,
							originalY - toptMarg, mPaint);
				}
			}
		}
	}

	@Override
	protected void drawYAxisScaleValue(Canvas canvas, Paint mPaint) { // 画Y轴刻度值
		mPaint.setColor(Color.WHITE);
		int leftMarg = DensityUtil.dip2px(mContex, 14);
		int topMarg = DensityUtil.dip2px(mContex, 3);
		int len = yValue == null ? 0 : yValue.size();
		// The Y labels split the height evenly: 4 labels over height 200 are 50 apart, the first
		// level with the axis and each next one lower. When the list is empty or null, len is 0
		// and the loop draws nothing.
		float cellHeigh = height / len;
		for (int i = 0; i < len; i++) {
			// Each label starts 14dp left of the origin and is shifted 3dp down.
			canvas.drawText(yValue.get(i), originalX - leftMarg, originalY
					+ cellHeigh * i + topMarg, mPaint);
		}
	}

	@Override
	protected void drawYAxis(Canvas canvas, Paint mPaint) { // 画Y轴
	}

	@Override
	protected void drawXAxis(Canvas canvas, Paint mPaint) { // 画X轴
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(3);
		canvas.drawLine(originalX, originalY, originalX + width, originalY,
				mPaint);
	}

}
