/*
 * Draws each series as a polyline with an optional filled area beneath it, over an optional shaded
 * normal band. drawSeries stores the rectangle and ranges in fields that toX and toY use to map
 * data to pixels. A point whose y equals the invalid value splits a series into separate segments.
 * In sleep-state mode the area hangs from the top edge with a depth gradient, the x labels are
 * computed from beginTime and the offsets, and marks are drawn from mainPoints. In learn-more mode
 * the band and the border points get labels.
 */
package com.zendavia.smartpillow.view.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zendavia.smartpillow.bean.CvPoint;
import com.zendavia.smartpillow2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 折线图. x 为从 startTime 起的分钟序号, 横轴标签是时刻.
 * isMySelft 时画睡眠状态曲线: x 为秒, y = 1 - 睡眠状态, 曲线下垂, 并画入睡/醒来/离床标记.
 */
public class LineGraphView extends GraphView {

	/**
	 * A mark of the sleep-state curve (asleep -101, wake -102).
	 */
	public static class BedBean {
		private GraphViewData data;
		private int x;
		private int y;
		private int status;

		public void setData(GraphViewData data) {
			this.data = data;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}

		public void setStatus(int status) {
			this.status = status;
		}
	}

	/**
	 * Sleep-state mode, see the class comment.
	 */
	public boolean isMySelft;

	/**
	 * Rate graphs: the normal band gets High/Normal/Low labels and the border points their values.
	 */
	public boolean isLearnMore;

	/**
	 * Start of the night in seconds, the time of x = 0.
	 */
	public int startTime;

	private boolean drawBackground = true;
	private boolean drawDataPoints;
	private float dataPointsRadius = 4;
	// 正常范围的色带
	private int rectLow;
	private int rectHigh;
	private int rectColor;
	private GraphViewData borderMin;
	private GraphViewData borderMax;
	/**
	 * Off until setInvaid is called, so by default no y value is treated as a gap.
	 */
	private boolean hasInvalid;
	private double invalidValue;
	// 睡眠状态图: 开始时间(秒)、时区偏移(秒)、附加偏移(秒)、真实时长(分钟)
	private int beginTime;
	private int timeZone;
	private int beginOffset;
	private int realViewportSize;
	private List<CvPoint> mainPoints;

	private final Path linePath = new Path();
	private final Path areaPath = new Path();
	/**
	 * Formats in the device's default time zone and is used for the labels outside sleep-state
	 * mode.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private RectF rect;
	/**
	 * Set at the start of each drawSeries and read by toX and toY, so those two give valid results
	 * only during a draw.
	 */
	private double minX, diffX, minY, diffY;

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
		invalidate();
	}

	public void setDrawDataPoints(boolean drawDataPoints) {
		this.drawDataPoints = drawDataPoints;
		invalidate();
	}

	public void setDataPointsRadius(float radius) {
		dataPointsRadius = radius;
		invalidate();
	}

	/**
	 * Shades y from low to high (the normal range). low == high draws nothing.
	 */
	public void setRect(int low, int high, int color) {
		rectLow = low;
		rectHigh = high;
		rectColor = color;
		invalidate();
	}

	/**
	 * The lowest and highest points, either may be null.
	 */
	public void setBorderData(GraphViewData min, GraphViewData max) {
		borderMin = min;
		borderMax = max;
		invalidate();
	}

	/**
	 * Points with this y are gaps in the line.
	 */
	public void setInvaid(int value) {
		// This setter requests no redraw, so the value takes effect on the next draw.
		hasInvalid = true;
		invalidValue = value;
	}

	/**
	 * Sleep-state mode: start time in seconds, the time zone's offset in seconds and an extra offset.
	 */
	public void setBeginAndOffset(int begin, int timeZoneOffset, int offset) {
		beginTime = begin;
		timeZone = timeZoneOffset;
		beginOffset = offset;
		invalidate();
	}

	/**
	 * Sleep-state mode: minutes the viewport stands for, whatever unit x has.
	 */
	public void setRealViewportSize(int minutes) {
		realViewportSize = minutes;
		invalidate();
	}

	/**
	 * Sleep-state mode: control points of the curve, those with a status are drawn as marks.
	 */
	public void setMainPoint(List<CvPoint> points) {
		mainPoints = points;
		invalidate();
	}

	@Override
	protected String formatLabel(double value, boolean isValueX) {
		if (!isValueX) {
			return super.formatLabel(value, false);
		}
		if (isMySelft) {
			// The label's distance from the left edge is taken in x units, then rescaled to
			// seconds of the real duration when one is set: for x 0..1000, 480 minutes and value
			// 500, this gives 500 / 1000 × 480 × 60 = 14400 s.
			double seconds = value - minX();
			if (realViewportSize > 0 && maxX() > minX()) {
				seconds = seconds / (maxX() - minX()) * realViewportSize * 60;
			}
			// 按时区偏移算当天的时分
			long t = beginTime + timeZone + beginOffset + Math.round(seconds);
			// Adding 86400 before the second modulo keeps negative times in range: t = 90000 gives
			// 60 minutes, "01:00", and t = -60 gives 1439 minutes, "23:59".
			int minuteOfDay = (int) (((t % 86400) + 86400) % 86400 / 60);
			return String.format("%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
		}
		// Here x counts minutes and startTime is in seconds, so value 30 shows the time startTime
		// + 1800 s, multiplied by 1000 for Date's milliseconds.
		return timeFormat.format(new Date((startTime + Math.round(value) * 60L) * 1000L));
	}

	private float toX(double x) {
		// Maps minX..minX + diffX linearly onto the rectangle's width; toY is flipped so that
		// larger values are drawn higher.
		return (float) (rect.left + (x - minX) / diffX * rect.width());
	}

	private float toY(double y) {
		return (float) (rect.bottom - (y - minY) / diffY * rect.height());
	}

	@Override
	protected void drawSeries(Canvas canvas, RectF rect, double minX, double maxX, double minY, double maxY) {
		this.rect = rect;
		this.minX = minX;
		this.minY = minY;
		// A zero range becomes 1 so toX and toY never divide by zero; all points then map to the
		// left or bottom edge.
		diffX = maxX - minX == 0 ? 1 : maxX - minX;
		diffY = maxY - minY == 0 ? 1 : maxY - minY;

		paint.setStyle(Paint.Style.FILL);
		// The band is drawn before the lines so the lines stay on top of it; equal or inverted
		// bounds skip it.
		if (rectHigh > rectLow) {
			paint.setColor(rectColor);
			canvas.drawRect(rect.left, toY(rectHigh), rect.right, toY(rectLow), paint);
		}
		for (GraphViewSeries s : graphSeries) {
			drawLine(canvas, s, maxY);
		}
		if (isMySelft && mainPoints != null) {
			drawMarks(canvas);
		}
		if (isLearnMore) {
			drawLearnMore(canvas);
		}
	}

	private void drawLine(Canvas canvas, GraphViewSeries s, double maxY) {
		// 背景填到横轴; 睡眠状态曲线向下, 填到顶线
		float base = isMySelft ? rect.top : rect.bottom;
		linePath.reset();
		areaPath.reset();
		boolean inSegment = false;
		float lastX = 0;
		for (GraphViewData d : s.values) {
			// An invalid point closes the open area down to the base at the last valid x; the next
			// valid point starts new line and area segments, so the gap stays empty in both.
			if (hasInvalid && d.valueY == invalidValue) {
				if (inSegment) {
					areaPath.lineTo(lastX, base);
					areaPath.close();
					inSegment = false;
				}
				continue;
			}
			float x = toX(d.valueX);
			float y = toY(d.valueY);
			if (!inSegment) {
				linePath.moveTo(x, y);
				// Each area segment starts on the base line below its first point, so closing it
				// encloses the region between the line and the base.
				areaPath.moveTo(x, base);
				inSegment = true;
			} else {
				linePath.lineTo(x, y);
			}
			areaPath.lineTo(x, y);
			lastX = x;
		}
		if (inSegment) {
			areaPath.lineTo(lastX, base);
			areaPath.close();
		}
		if (drawBackground) {
			paint.setStyle(Paint.Style.FILL);
			if (isMySelft) {
				// 颜色随深度: 清醒、浅睡、深睡 (y = 0, -1, -2 when maxY is 1)
				paint.setShader(new LinearGradient(0, toY(maxY - 1), 0, rect.bottom, new int[]{
						getResources().getColor(R.color.dreport_wake), getResources().getColor(R.color.dreport_light),
						getResources().getColor(R.color.dreport_deep)}, null, Shader.TileMode.CLAMP));
			} else {
				// Keeps the series colour's RGB and replaces its alpha byte with 0x40, so the fill
				// is a translucent version of the line colour.
				paint.setColor((s.style.color & 0x00FFFFFF) | 0x40000000);
			}
			canvas.drawPath(areaPath, paint);
			// The shader is cleared so the stroke below uses the plain series colour.
			paint.setShader(null);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(s.style.thickness);
		paint.setColor(s.style.color);
		canvas.drawPath(linePath, paint);
		// Stroke width and fill style are restored for the dots, marks and labels drawn after
		// this.
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		if (drawDataPoints) {
			// only points above the baseline (events) are dotted
			for (GraphViewData d : s.values) {
				if (d.valueY > minY && !(hasInvalid && d.valueY == invalidValue)) {
					canvas.drawCircle(toX(d.valueX), toY(d.valueY), dataPointsRadius, paint);
				}
			}
		}
	}

	/**
	 * Asleep and wake get a line with a label, a leave-bed span (-103 to -104) a shaded band
	 * with its minutes.
	 */
	private void drawMarks(Canvas canvas) {
		int labelColor = getGraphViewStyle().horizontalLabelsColor;
		// NaN means no leave-bed start has been seen; an end (-104) without a start (-103) is
		// shaded from the plot's left edge.
		float leaveX = Float.NaN;
		for (CvPoint p : mainPoints) {
			float x = toX(p.x);
			if (p.status == -101 || p.status == -102) {
				paint.setColor(labelColor);
				canvas.drawLine(x, rect.top, x, rect.bottom, paint);
				paint.setTextAlign(p.status == -101 ? Paint.Align.LEFT : Paint.Align.RIGHT);
				String label = getContext().getString(p.status == -101 ? R.string.asleep_time : R.string.get_bed);
				// The asleep label goes right of its line and the wake label left of it, each one
				// pad away, just above the plot bottom.
				canvas.drawText(label, p.status == -101 ? x + pad : x - pad, rect.bottom - pad, paint);
			} else if (p.status == -103) {
				leaveX = x;
			} else if (p.status == -104) {
				float from = Float.isNaN(leaveX) ? rect.left : leaveX;
				paint.setColor((getResources().getColor(R.color.sleep_state_wake) & 0x00FFFFFF) | 0x80000000);
				canvas.drawRect(from, rect.top, x, rect.bottom, paint);
				paint.setColor(labelColor);
				paint.setTextAlign(Paint.Align.CENTER);
				// The minute count shown is p.value divided by 60.
				String label = getContext().getString(R.string.leave_bed) + p.value / 60
						+ getContext().getString(R.string.minute);
				canvas.drawText(label, (from + x) / 2, rect.top + pad + textHeight, paint);
				// Cleared so the next leave-bed span needs its own start mark.
				leaveX = Float.NaN;
			}
		}
	}

	private void drawLearnMore(Canvas canvas) {
		int normal = getResources().getColor(R.color.learn_normal_color);
		int low = getResources().getColor(R.color.learn_LOW_color);
		if (rectHigh > rectLow) {
			float x = rect.right - pad;
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setColor(normal);
			// The Normal label is centred in the band: midway between its two edges, lowered by
			// half a text height for the baseline.
			canvas.drawText(getContext().getString(R.string.Normal), x, (toY(rectHigh) + toY(rectLow) + textHeight) / 2,
					paint);
			paint.setColor(low);
			canvas.drawText(getContext().getString(R.string.High), x, toY(rectHigh) - pad, paint);
			canvas.drawText(getContext().getString(R.string.Low), x, toY(rectLow) + pad + textHeight, paint);
		}
		drawBorderPoint(canvas, borderMax, true, normal, low);
		drawBorderPoint(canvas, borderMin, false, normal, low);
	}

	private void drawBorderPoint(Canvas canvas, GraphViewData d, boolean above, int normal, int low) {
		if (d == null) {
			return;
		}
		// With no band, every border point counts as normal; otherwise a point inside low..high
		// (inclusive) gets the normal colour and one outside gets the low colour.
		boolean inBand = rectHigh <= rectLow || (d.valueY >= rectLow && d.valueY <= rectHigh);
		paint.setColor(inBand ? normal : low);
		float x = toX(d.valueX);
		float y = toY(d.valueY);
		canvas.drawCircle(x, y, dataPointsRadius * 1.5f, paint);
		paint.setTextAlign(Paint.Align.CENTER);
		// The value label goes above the highest point and below the lowest, so it does not cover
		// the line.
		canvas.drawText(super.formatLabel(d.valueY, false), x, above ? y - pad : y + pad + textHeight, paint);
	}
}
