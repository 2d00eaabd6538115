/*
 * Draws a bar chart through BaseView's drawing hooks and inherited fields: each columnInfo row
 * becomes one bar, valued row[0] and painted in color row[1]. Only the bars, a white x-axis line
 * and the two sets of labels are drawn, since the other hooks are empty. All positions run from
 * originalX/originalY, the bottom-left corner of the plot.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.zendavia.smartpillow.util.DensityUtil;

public class RecChart extends BaseView {
	
	public RecChart(Context context) {
		this(context, null);
	}
	
	public RecChart(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}
	
	public RecChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void drawColumn(Canvas canvas, Paint mPaint) {
		float cellwidth;
		if (columnInfo != null) {
			cellwidth = width / axisDivideSiseX;// 每格间距
		}else{
			return;
		}
		for (int i = 0; i < columnInfo.length; i++) {
			mPaint.setColor(columnInfo[i][1]);
			// The bar top rises from originalY by the value's share of height: with height 300,
			// axisDivideSiseY 100 and value 40 it sits 120 px up. Each bar fills its cell of
			// width/axisDivideSiseX, inset by margin on both sides.
			float leftTopY = originalY - height * columnInfo[i][0]
					/ axisDivideSiseY;
			float cellLeft = originalX + i * cellwidth;
			canvas.drawRect(cellLeft + margin, leftTopY, originalX + (i + 1)
					* cellwidth - margin, originalY, mPaint);
		}
	}
	
	
	@Override
	protected void drawYAxis(Canvas canvas, Paint mPaint) {
	}

	@Override
	protected void drawYAxisScale(Canvas canvas, Paint mPaint) {
	}

	@Override
	protected void drawYAxisScaleValue(Canvas canvas, Paint mPaint) {
		mPaint.setColor(Color.WHITE);
		int len = (int) (axisDivideSiseY / axisValueY);
		int leftMarg = DensityUtil.dip2px(mContex, 12);
		int topMarg = DensityUtil.dip2px(mContex,3);
		// The label count is axisDivideSiseY / axisValueY rounded up, so 100 and 30 give 4 labels
		// (0, 30, 60 and 90) spaced height/4 apart.
		if (axisDivideSiseY % axisValueY != 0) {
			len = len + 1;
		}
		float cellHeigh = height / len;// 每格间距
		for (int i = 0; i < len; i++) {
			String s = (int) axisValueY * i + "";
			canvas.drawText(s, originalX - leftMarg, originalY - i * cellHeigh
					+ topMarg, mPaint);
		}
	}

	@Override
	protected void drawXAxis(Canvas canvas, Paint mPaint) {
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(3f);
		canvas.drawLine(originalX, originalY, originalX + width, originalY,
				mPaint);
	}

	@Override
	protected void drawXAxisScale(Canvas canvas, Paint mPaint) {
	}
	
	@Override
	protected void drawXAxisScaleValue(Canvas canvas, Paint mPaint) {
		int toptMarg = DensityUtil.dip2px(mContex,6);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(16);
		mPaint.setFakeBoldText(true);
		int size = xValue == null ? 0 : xValue.size();// 有size个数据
		if (size > 0) {
			// 每格的宽度
			int cellwithd = (int) (width / (size - 1));
			for (int i = 0; i < size; i++) {
				String xV = xValue.get(i);
				float left = mPaint.measureText(xV);
				// The last label is shifted left by its own width so it ends at the right edge;
				// with width 600 and four labels they start at 0, 200, 400 and 600 minus the text
				// width.
				if (i != size - 1)// 不是最后一个文字
					canvas.drawText(xV, originalX + i * cellwithd, originalY
							+ toptMarg, mPaint);
				else
					// 是最后一个文字
					canvas.drawText(xV, originalX + i * cellwithd - left,
							originalY + toptMarg, mPaint);
			}
		}
	}

}
