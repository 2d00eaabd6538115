/*
 * Month calendar view. setTimeInMillis, previousMonth and nextMonth move the shared Calendar and
 * call loadMonth. loadMonth queries SummaryDao for that month and rebuilds the cell list with
 * positions and report start times. onDraw and onTouchEvent both work from that list. setDeviceSN
 * takes effect only at the next month load, so it belongs before setTimeInMillis.
 */
package com.zendavia.smartpillow.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zendavia.smartpillow.bean.Summary;
import com.zendavia.smartpillow.db.SummaryDao;
import com.zendavia.smartpillow2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 弹出的月历: 有报告的日子画底色, 选中的日子红字, 点一天回调 OnCellTouchListener.
 * The week starts on Sunday; reports are the device's summaries (SummaryDao) of the shown month.
 */
public class PopCalendarView extends View {

	public interface OnCellTouchListener {
		void onTouch(Cell cell);
	}

	/**
	 * The shown month. loadMonth sets it to day 1, and getDate returns this same instance.
	 */
	private final Calendar calendar = Calendar.getInstance();
	/**
	 * The selected day. It is null until setActiveC is called, and then no day is drawn red.
	 */
	private Calendar activeC;
	/**
	 * Starts empty and is passed unchanged to the month query.
	 */
	private String deviceSN = "";
	private OnCellTouchListener onCellTouchListener;
	private final List<Cell> cells = new ArrayList<Cell>();
	private final String[] weekNames;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixel sizes read once from dimension resources.
	 */
	private final int cellWidth, cellHeight, cellMarginLeft, cellMarginTop, weekTopMargin, weekLeftMargin;
	private final int textColor, markColor;

	public PopCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		cellWidth = res.getDimensionPixelSize(R.dimen.cell_width);
		cellHeight = res.getDimensionPixelSize(R.dimen.cell_heigh);
		cellMarginLeft = res.getDimensionPixelSize(R.dimen.cell_margin_left);
		cellMarginTop = res.getDimensionPixelSize(R.dimen.cell_margin_top);
		weekTopMargin = res.getDimensionPixelSize(R.dimen.week_top_margin);
		weekLeftMargin = res.getDimensionPixelSize(R.dimen.week_left_margin);
		textColor = res.getColor(R.color.cal_text);
		markColor = res.getColor(R.color.bg_date_report_item);
		weekNames = res.getStringArray(R.array.arr_week);
		paint.setTextSize(res.getDimension(R.dimen.cell_text_size));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnCellTouchListener(OnCellTouchListener listener) {
		onCellTouchListener = listener;
	}

	/**
	 * Serial of the device whose reports are marked.
	 */
	public void setDeviceSN(String sn) {
		deviceSN = sn;
	}

	/**
	 * The day shown as selected.
	 */
	public void setActiveC(long millis) {
		// A new instance on each call, holding the given time. Only invalidate is needed, since
		// the cells do not depend on the selection.
		activeC = Calendar.getInstance();
		activeC.setTimeInMillis(millis);
		invalidate();
	}

	/**
	 * Shows the month of this time.
	 */
	public void setTimeInMillis(long millis) {
		calendar.setTimeInMillis(millis);
		loadMonth();
	}

	public void previousMonth() {
		calendar.add(Calendar.MONTH, -1);
		loadMonth();
	}

	public void nextMonth() {
		calendar.add(Calendar.MONTH, 1);
		loadMonth();
	}

	/**
	 * A calendar in the shown month.
	 */
	public Calendar getDate() {
		// Returns the live field, not a copy. It sits on day 1 of the shown month.
		return calendar;
	}

	private void loadMonth() {
		// Moving to day 1 lets DAY_OF_WEEK below give the first day's column.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		// 每天只有一条(记录最多的)汇总; 月份与 Calendar 一样从0开始
		int[] startTimes = new int[32];
		// Days without a summary keep 0, which Cell reads as no report.
		List<Summary> list = SummaryDao.getInstance(getContext()).getMonthData(deviceSN, year, month);
		for (Summary s : list) {
			startTimes[s.getDay()] = s.getStartTime();
		}
		cells.clear();
		// Sunday is column 0. A month starting on Wednesday gives 4 - 1 = 3.
		int firstCol = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			// pos counts cells from the top left. Day 10 with firstCol 3 is pos 12, which is row
			// 1, column 5.
			int pos = firstCol + day - 1;
			int left = cellMarginLeft + (pos % 7) * cellWidth;
			int top = cellMarginTop + (pos / 7) * cellHeight;
			// The rects are laid out once per load, so touch and drawing use the same positions.
			cells.add(new Cell(day, startTimes[day], new Rect(left, top, left + cellWidth, top + cellHeight)));
		}
		invalidate();
	}

	private boolean isActive(int day) {
		return activeC != null && activeC.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& activeC.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
				&& activeC.get(Calendar.DAY_OF_MONTH) == day;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 7列, 最多6行
		int width = cellMarginLeft * 2 + cellWidth * 7;
		// A 31-day month starting on Saturday needs all 6 rows: its last day is pos 36, which is
		// row 5.
		int height = cellMarginTop + cellHeight * 6;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(textColor);
		// At most 7 names are drawn, one per column, even if the array is longer.
		for (int i = 0; i < weekNames.length && i < 7; i++) {
			canvas.drawText(weekNames[i], weekLeftMargin + i * cellWidth + cellWidth / 2f, weekTopMargin, paint);
		}
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The mark circle's diameter is 80% of the smaller cell side.
		float radius = Math.min(cellWidth, cellHeight) * 0.4f;
		for (Cell cell : cells) {
			float cx = cell.bound.exactCenterX();
			float cy = cell.bound.exactCenterY();
			if (cell.getStartTime() > 0) {
				paint.setColor(markColor);
				canvas.drawCircle(cx, cy, radius, paint);
			}
			paint.setColor(isActive(cell.dayOfMonth) ? Color.RED : textColor);
			// Subtracting half of ascent + descent puts the vertical middle of the text on cy.
			canvas.drawText(String.valueOf(cell.dayOfMonth), cx, cy - (fm.ascent + fm.descent) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger lift selects a day, and the first cell that contains the point wins.
		if (event.getActionMasked() == MotionEvent.ACTION_UP && onCellTouchListener != null) {
			for (Cell cell : cells) {
				if (cell.hitTest((int) event.getX(), (int) event.getY())) {
					onCellTouchListener.onTouch(cell);
					break;
				}
			}
		}
		// Returning true for every event, including DOWN, keeps the following UP event coming to
		// this view.
		return true;
	}
}
