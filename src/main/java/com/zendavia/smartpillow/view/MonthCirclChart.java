/*
 * Draws a month chart of one circle per day inside a gray frame with horizontal grid lines, using
 * inherited BaseViewMonth fields. Each columnInfo row is a {value, color} pair, and column i is
 * placed in cell i + 1. When the X divisions equal the day count plus 2, as MonthReportChartDialog
 * sets them, the first and last cells stay empty. The frame and grid lines run half a cell in from
 * each edge.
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
 * 月报告状态表
 *
 */
public class MonthCirclChart extends BaseViewMonth {

	public MonthCirclChart(Context context) {
		this(context, null);
	}

	public MonthCirclChart(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public MonthCirclChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawColumn(Canvas canvas, Paint mPaint) {
		if (null != columnInfo) {
			float radio = mContex.getResources().getDimension(
					R.dimen.icon_report_level) / 2;
			// A vertical gray separator through each day's center is drawn first, so the circles
			// drawn afterwards sit on top of it.
			float cellwidth = width / axisDivideSiseX;
			//画隔断线
			mPaint.setColor(Color.GRAY);
			for(int i=0;i<columnInfo.length;i++){
				// This is the center of cell i + 1, originalX + (i + 1.5) * cellwidth: with
				// cellwidth 10, day 0 sits at originalX + 15.
				float cx = (originalX + (i+1) * cellwidth + (originalX + (i + 2)
						* cellwidth)) / 2;
				canvas.drawLine(cx, originalY, cx, originalY-height, mPaint);
			}
			
			//画小球
			for (int i = 0; i < columnInfo.length; i++) {
				mPaint.setColor(columnInfo[i][1]);
				// Higher values sit higher: value 4, axisDivideSiseY 5 and height 250 put the
				// circle 200 above the axis.
				float leftTopY = originalY - height * columnInfo[i][0]
						/ axisDivideSiseY;
				float cx = (originalX + (i+1) * cellwidth + (originalX + (i + 2)
						* cellwidth)) / 2;
				canvas.drawCircle(cx, leftTopY, radio, mPaint);
			}
		}
	}

	/** 画Y轴刻度值 */
	@Override
	protected void drawYAxisScaleValue(Canvas canvas, Paint mPaint) {
		//画等分线
		int len = (int) (axisDivideSiseY / axisValueY);
		// len is the range divided by the step, rounded up. For example, 5 / 1 gives 5 grid lines
		// from the axis upward, each height / 5 apart.
		if (axisDivideSiseY % axisValueY != 0) {
			len += 1;
		}
		float cellHeigh = height / len;
		float cellwidth = width / axisDivideSiseX;
		// No color is set here, so the grid lines use whatever color the Paint already holds; they
		// span the same inset as the frame.
		for(int i=0;i<len;i++){
			canvas.drawLine(originalX + cellwidth / 2, originalY - i * cellHeigh, 
					originalX + width - cellwidth / 2, originalY - i * cellHeigh, mPaint);
		}
		
	}

	@Override
	protected void drawYAxisScale(Canvas canvas, Paint mPaint) {
	}

	@Override
	protected void drawXAxisScaleValue(Canvas canvas, Paint mPaint) {
		mPaint.setColor(Color.GRAY);
		mPaint.setTextSize(18);
		mPaint.setFakeBoldText(true);

		float cellwidth = width / axisDivideSiseX;
		int dp = DensityUtil.dip2px(mContex, 2);
		// Day labels run from 01 to axisDivideSiseX - 2, so 32 divisions give 01 to 30. The label
		// for day i lands in cell i, where column i - 1 is drawn, 30px below the axis.
		for (int i = 1; i < (axisDivideSiseX - 1); i++) {
			String str = String.format("%02d", i);
			canvas.drawText(str,
					originalX+i*cellwidth + mPaint.measureText(str)/2 - dp,
					originalY+30, mPaint);
		}

	}

	@Override
	protected void drawXAxisScale(Canvas canvas, Paint mPaint) {
	}

	@Override
	protected void drawYAxis(Canvas canvas, Paint mPaint) {
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(3);
		
		float cellwidth = width / axisDivideSiseX;
		// Two vertical lines, half a cell inside each edge, form the left and right sides of the
		// frame.
		canvas.drawLine(originalX + cellwidth / 2, originalY, originalX + cellwidth / 2, 
				originalY - height, mPaint);
		canvas.drawLine(originalX + width - cellwidth / 2, originalY, originalX
				+ width - cellwidth / 2, originalY - height, mPaint);
	}

	@Override
	protected void drawXAxis(Canvas canvas, Paint mPaint) {
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(3);
		
		float cellwidth = width / axisDivideSiseX;
		// The bottom and top lines complete the rectangular frame around the plotting area.
		canvas.drawLine(originalX + cellwidth / 2, originalY, originalX
				+ width - cellwidth / 2, originalY, mPaint);
		canvas.drawLine(originalX + cellwidth / 2, originalY-height, originalX
				+ width - cellwidth / 2, originalY - height, mPaint);
	}

}
