/*
 * Draws a chart frame around curves that subclasses supply. onDraw measures the label text, lays
 * out the title, the y labels on the left and the x labels below, and sets graphRect. It then
 * draws the grid, hands the clipped rectangle and the x and y ranges to drawSeries, and paints the
 * legend last. The x range comes from the viewport when its size is nonzero, otherwise from the
 * first and last points of the series; the y range comes from setMinMaxY or from the data.
 * Dragging and pinching change the viewport, which is clamped to the data and redrawn, and
 * textHeight and pad are refreshed in each onDraw before subclasses read them.
 */
package com.zendavia.smartpillow.view.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zendavia.smartpillow.util.DensityUtil;
import com.zendavia.smartpillow2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 图表基类: 标题、坐标轴标签、网格、视口(可拖动、缩放)和图例. 曲线由子类画.
 */
public abstract class GraphView extends View {

	/**
	 * One point of a series.
	 */
	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}

		public double getX() {
			return valueX;
		}

		public double getY() {
			return valueY;
		}
	}

	/**
	 * Sample text whose height is taken as the height of every label.
	 */
	public String testVLabel = "0";

	/**
	 * One paint is reused for text, grid, legend and series, so each step sets the colour, style
	 * and alignment it needs before it draws.
	 */
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Ranges are scanned and the legend rows are drawn in the order the series were added.
	 */
	protected final List<GraphViewSeries> graphSeries = new ArrayList<GraphViewSeries>();
	/**
	 * Label height and the gap around labels, both from the last onDraw.
	 */
	protected float textHeight;
	protected float pad;

	private final GraphViewStyle graphViewStyle = new GraphViewStyle();
	private final String title;
	private final Rect textBounds = new Rect();
	private final RectF graphRect = new RectF();
	private String[] horlabels;
	private String[] verlabels;
	// 视口: 起点和宽度(x 单位), 宽度为0时显示全部数据
	private double viewportStart;
	private double viewportSize;
	/**
	 * When set, minY and maxY return the manual values and the data is not scanned.
	 */
	private boolean manualYAxis;
	private double manualMinY;
	private double manualMaxY;
	private boolean scrollable;
	private boolean scalable;
	private boolean showLegend;
	private ScaleGestureDetector scaleDetector;
	/**
	 * X of the previous touch event, so each ACTION_MOVE scrolls by the distance moved since the
	 * one before.
	 */
	private float lastTouchX;

	public GraphView(Context context, String title) {
		super(context);
		// A null title becomes empty, and onDraw then reserves no title row.
		this.title = title == null ? "" : title;
		graphViewStyle.gridColor = getResources().getColor(R.color.chart_boder);
		graphViewStyle.horizontalLabelsColor = getResources().getColor(R.color.chart_label);
		graphViewStyle.verticalLabelsColor = graphViewStyle.horizontalLabelsColor;
		// The default text size is 12 sp, converted to pixels.
		graphViewStyle.textSize = DensityUtil.sp2px(context, 12f);
	}

	/**
	 * Draws the series into rect, which maps minX..maxX and minY..maxY.
	 */
	protected abstract void drawSeries(Canvas canvas, RectF rect, double minX, double maxX, double minY, double maxY);

	public void addSeries(GraphViewSeries series) {
		graphSeries.add(series);
		// The redraw recomputes the ranges, so they include the new series.
		invalidate();
	}

	public GraphViewStyle getGraphViewStyle() {
		return graphViewStyle;
	}

	/**
	 * Shows x from start to start + size.
	 */
	public void setViewPort(double start, double size) {
		viewportStart = start;
		viewportSize = size;
		invalidate();
	}

	/**
	 * Fixes the y range instead of taking it from the data.
	 */
	public void setMinMaxY(double min, double max) {
		manualYAxis = true;
		manualMinY = min;
		manualMaxY = max;
		invalidate();
	}

	/**
	 * Labels from the top of the y axis down, evenly spaced. null generates numbers.
	 */
	public void setVerticalLabels(String[] labels) {
		verlabels = labels;
		invalidate();
	}

	/**
	 * Labels from left to right, evenly spaced. null generates them from x.
	 */
	public void setHorizontalLabels(String[] labels) {
		horlabels = labels;
		invalidate();
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	/**
	 * Pinch zooms the viewport.
	 */
	public void setScalable(boolean scalable) {
		this.scalable = scalable;
		// The detector is created once, the first time scaling is turned on; turning scaling off
		// later keeps it, but onTouchEvent stops feeding it events.
		if (scalable && scaleDetector == null) {
			scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// A size of 0 means all data is shown, so the full data span is first made
					// into an explicit viewport that can be scaled.
					if (viewportSize == 0) {
						viewportStart = dataMinX();
						viewportSize = dataMaxX() - viewportStart;
					}
					// Zooming keeps the centre fixed: start 0, size 100 and scale factor 2 give
					// centre 50, size 50 and start 25, so 25..75 is shown.
					double center = viewportStart + viewportSize / 2;
					viewportSize /= detector.getScaleFactor();
					viewportStart = center - viewportSize / 2;
					clampViewport();
					invalidate();
					return true;
				}
			});
		}
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
		invalidate();
	}

	/**
	 * Label text of a value: whole numbers without decimals, others with one.
	 */
	protected String formatLabel(double value, boolean isValueX) {
		// rint equality detects whole numbers: 3.0 gives "3", and 2.34 goes through %.1f and gives
		// "2.3".
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return String.format("%.1f", value);
	}

	/**
	 * Reads only the first point of each series and relies on values being in ascending x; with no
	 * points at all it returns 0.
	 */
	private double dataMinX() {
		double min = Double.MAX_VALUE;
		for (GraphViewSeries s : graphSeries) {
			if (s.values.length > 0) {
				min = Math.min(min, s.values[0].valueX);
			}
		}
		return min == Double.MAX_VALUE ? 0 : min;
	}

	/**
	 * Reads only the last point of each series and relies on ascending x; with no points it
	 * returns 0.
	 */
	private double dataMaxX() {
		double max = -Double.MAX_VALUE;
		for (GraphViewSeries s : graphSeries) {
			if (s.values.length > 0) {
				max = Math.max(max, s.values[s.values.length - 1].valueX);
			}
		}
		return max == -Double.MAX_VALUE ? 0 : max;
	}

	protected double minX() {
		return viewportSize != 0 ? viewportStart : dataMinX();
	}

	protected double maxX() {
		return viewportSize != 0 ? viewportStart + viewportSize : dataMaxX();
	}

	/**
	 * Scans every point of every series, because y values have no order; with no points the result
	 * is 0.
	 */
	private double minY() {
		if (manualYAxis) {
			return manualMinY;
		}
		double min = Double.MAX_VALUE;
		for (GraphViewSeries s : graphSeries) {
			for (GraphViewData d : s.values) {
				min = Math.min(min, d.valueY);
			}
		}
		return min == Double.MAX_VALUE ? 0 : min;
	}

	private double maxY() {
		if (manualYAxis) {
			return manualMaxY;
		}
		double max = -Double.MAX_VALUE;
		for (GraphViewSeries s : graphSeries) {
			for (GraphViewData d : s.values) {
				max = Math.max(max, d.valueY);
			}
		}
		return max == -Double.MAX_VALUE ? 0 : max;
	}

	/**
	 * Keeps the viewport inside the data.
	 */
	private void clampViewport() {
		// The size is clamped to the data span before the start is pushed inside, so a viewport
		// wider than the data becomes exactly min..max. For data 0..100, start 90 and size 30, the
		// start moves to 70.
		double min = dataMinX();
		double max = dataMaxX();
		// With no data or a single x value there is no span to clamp to, so the viewport is left
		// unchanged.
		if (max <= min) {
			return;
		}
		if (viewportSize > max - min) {
			viewportSize = max - min;
		}
		if (viewportStart < min) {
			viewportStart = min;
		}
		if (viewportStart + viewportSize > max) {
			viewportStart = max - viewportSize;
		}
	}

	private String[] generateLabels(int num, double from, double to, boolean isValueX) {
		// A count of 0 or 1 falls back to five labels, which also keeps n - 1 from being zero;
		// from 0 to 100 the five labels are 0, 25, 50, 75 and 100.
		int n = num > 1 ? num : 5;
		String[] labels = new String[n];
		for (int i = 0; i < n; i++) {
			labels[i] = formatLabel(from + (to - from) * i / (n - 1), isValueX);
		}
		return labels;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a fixed height (wrap_content, scroll views) the chart is 160 dp high.
		int h = resolveSize(DensityUtil.dip2px(getContext(), 160), heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		GraphViewStyle style = graphViewStyle;
		// The ranges are taken once per frame, so the labels, the grid and drawSeries all use the
		// same values.
		double minX = minX(), maxX = maxX(), minY = minY(), maxY = maxY();
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(style.textSize);
		// The height of the sample text is used for every label, and pad, half of that height,
		// spaces everything else.
		paint.getTextBounds(testVLabel, 0, testVLabel.length(), textBounds);
		textHeight = textBounds.height();
		pad = textHeight / 2;

		// The plot starts half a label below pad so that the top y label, centred on the top grid
		// line, is not cut off; a title adds another label row and another pad.
		float top = pad + textHeight / 2;
		if (title.length() > 0) {
			paint.setColor(style.horizontalLabelsColor);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, getWidth() / 2f, pad + textHeight, paint);
			top += textHeight + pad;
		}
		// One label row plus two pads are left under the plot for the x labels.
		float bottom = getHeight() - textHeight - 2 * pad;
		String[] vLabels = verlabels != null ? verlabels
				: generateLabels(style.numVerticalLabels, maxY, minY, false);
		float left = style.verticalLabelsWidth;
		// A verticalLabelsWidth of 0 or less makes the margin the widest y label plus one pad on
		// each side.
		if (left <= 0) {
			for (String l : vLabels) {
				left = Math.max(left, paint.measureText(l));
			}
			left += 2 * pad;
		}
		float right = getWidth() - pad;
		graphRect.set(left, top, right, bottom);

		// 纵轴标签和横线
		int n = vLabels.length;
		for (int i = 0; i < n; i++) {
			// Rows are spread evenly from top to bottom, and a single label sits on the top line.
			float y = n == 1 ? top : top + (bottom - top) * i / (n - 1);
			paint.setColor(style.gridColor);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(style.verticalLabelsColor);
			paint.setTextAlign(style.verticalLabelsAlign);
			// The label's x inside the left margin depends on its alignment: centred in the
			// margin, right-aligned one pad before the plot, or left-aligned one pad from the view
			// edge.
			float x = style.verticalLabelsAlign == Paint.Align.CENTER ? left / 2
					: (style.verticalLabelsAlign == Paint.Align.RIGHT ? left - pad : pad);
			// Adding half the text height to the baseline centres the label on its grid line.
			canvas.drawText(vLabels[i], x, y + textHeight / 2, paint);
		}
		// 横轴标签和竖线, 两端的标签贴着边
		String[] hLabels = horlabels != null ? horlabels
				: generateLabels(style.numHorizontalLabels, minX, maxX, true);
		n = hLabels.length;
		for (int i = 0; i < n; i++) {
			float x = n == 1 ? left : left + (right - left) * i / (n - 1);
			paint.setColor(style.gridColor);
			canvas.drawLine(x, top, x, bottom, paint);
			paint.setColor(style.horizontalLabelsColor);
			paint.setTextAlign(i == 0 ? Paint.Align.LEFT : (i == n - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER));
			canvas.drawText(hLabels[i], x, bottom + pad + textHeight, paint);
		}

		canvas.save();
		// The clip extends one pad above, below and right of the plot, so strokes and dots on the
		// edges are not cut in half, while nothing spills into the y-label margin.
		canvas.clipRect(left, top - pad, right + pad, bottom + pad);
		drawSeries(canvas, graphRect, minX, maxX, minY, maxY);
		canvas.restore();
		// drawSeries may leave a shader or stroke style on the shared paint; clearing them keeps
		// the legend background solid.
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);

		if (showLegend) {
			drawLegend(canvas);
		}
	}

	private void drawLegend(Canvas canvas) {
		GraphViewStyle style = graphViewStyle;
		float rowHeight = textHeight + pad;
		// The legend box sits in the top-right corner of the plot, legendBorder in from its edges,
		// and is one row per series plus one pad high.
		float lx = graphRect.right - style.legendWidth - style.legendBorder;
		float ly = graphRect.top + style.legendBorder;
		paint.setColor(Color.argb(180, 100, 100, 100));
		canvas.drawRoundRect(new RectF(lx, ly, lx + style.legendWidth, ly + graphSeries.size() * rowHeight + pad), pad,
				pad, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < graphSeries.size(); i++) {
			GraphViewSeries s = graphSeries.get(i);
			float y = ly + pad + i * rowHeight;
			paint.setColor(s.style.color);
			canvas.drawRect(lx + pad, y, lx + pad + textHeight, y + textHeight, paint);
			paint.setColor(Color.WHITE);
			// The text baseline sits at the bottom of the colour swatch, so the two line up on
			// each row.
			canvas.drawText(s.description, lx + 2 * pad + textHeight, y + textHeight, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With neither mode enabled the default View handling runs, so the chart does not keep the
		// gesture.
		if (!scrollable && !scalable) {
			return super.onTouchEvent(event);
		}
		if (scalable) {
			scaleDetector.onTouchEvent(event);
			// While a pinch is in progress, the same events are not also used as a drag.
			if (scaleDetector.isInProgress()) {
				return true;
			}
		}
		if (scrollable) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				lastTouchX = event.getX();
				// 拖动时不让外层的ScrollView抢走事件
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				float dx = event.getX() - lastTouchX;
				lastTouchX = event.getX();
				// Dragging only works on an explicit viewport. Pixels become x units through the
				// ratio of viewport size to plot width: dragging 100 px right on a 500 px plot
				// with size 60 moves the start back by 12.
				if (viewportSize != 0 && graphRect.width() > 0) {
					viewportStart -= dx / graphRect.width() * viewportSize;
					clampViewport();
					invalidate();
				}
			}
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
