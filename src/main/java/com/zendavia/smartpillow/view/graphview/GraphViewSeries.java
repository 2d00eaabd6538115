package com.zendavia.smartpillow.view.graphview;

import com.zendavia.smartpillow.view.graphview.GraphView.GraphViewData;

/**
 * 一条曲线: 说明(图例中显示)、颜色线宽、数据点.
 */
public class GraphViewSeries {

	/**
	 * Line colour and thickness in pixels.
	 */
	public static class GraphViewSeriesStyle {
		public int color;
		public int thickness;

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}

	final String description;
	final GraphViewSeriesStyle style;
	/**
	 * Points in ascending x. A null array is kept as an empty one.
	 */
	final GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values) {
		this.description = description;
		this.style = style;
		this.values = values == null ? new GraphViewData[0] : values;
	}
}
