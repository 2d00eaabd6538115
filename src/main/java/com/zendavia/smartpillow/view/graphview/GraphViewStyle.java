/*
 * Holds the appearance settings that GraphView reads on every draw. The fields are package-visible
 * so GraphView can read them directly, while other code changes them through the setters. None of
 * the setters requests a redraw, so changes appear on the next draw.
 */
package com.zendavia.smartpillow.view.graphview;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * 图表的样式: 标签颜色、字号、标签数量、图例尺寸.
 * A count or width of 0 lets GraphView choose the value itself.
 */
public class GraphViewStyle {
	int verticalLabelsColor = Color.GRAY;
	int horizontalLabelsColor = Color.GRAY;
	int gridColor = Color.LTGRAY;
	/**
	 * In pixels; the GraphView constructor replaces it with 12 sp.
	 */
	float textSize = 24f;
	int verticalLabelsWidth;
	int numVerticalLabels;
	int numHorizontalLabels;
	int legendWidth = 120;
	int legendBorder = 10;
	Paint.Align verticalLabelsAlign = Paint.Align.LEFT;

	public void setVerticalLabelsColor(int color) {
		verticalLabelsColor = color;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setVerticalLabelsWidth(int width) {
		verticalLabelsWidth = width;
	}

	public void setNumVerticalLabels(int num) {
		numVerticalLabels = num;
	}

	public void setNumHorizontalLabels(int num) {
		numHorizontalLabels = num;
	}

	public void setLegendWidth(int width) {
		legendWidth = width;
	}

	public void setLegendBorder(int border) {
		legendBorder = border;
	}

	public void setVerticalLabelsAlign(Paint.Align align) {
		verticalLabelsAlign = align;
	}
}
