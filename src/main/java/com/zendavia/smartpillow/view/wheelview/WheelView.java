/*
 * Draws adapter items in rows around a centre row, with the selected item shifted by offset
 * pixels. Touch moves go through moveBy, which changes the selection each time offset passes half
 * a row. On release, a fast enough fling runs the Scroller; then a short snap scroll brings offset
 * to zero and settle reports the selection. scrollRunnable drives both animations frame by frame,
 * and state tells it which step follows when the Scroller finishes.
 */
package com.zendavia.smartpillow.view.wheelview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.zendavia.smartpillow.util.DensityUtil;
import com.zendavia.smartpillow2.R;

/**
 * 滚轮选择器: 拖动或甩动后停在最近的一项, 停下时回调 OnItemSelectedListener.
 * setCurrentItem does not call the listener.
 */
public class WheelView extends View {
	private static final int STATE_IDLE = 0;
	private static final int STATE_FLING = 1;
	private static final int STATE_SNAP = 2;

	private WheelAdapter adapter;
	private OnItemSelectedListener onItemSelectedListener;
	private boolean cyclic;
	// 可见的项数
	private int itemNum = 7;
	// 非中间项的字号比例
	private float rate = 1f;
	private float textSize;
	private int gravity;
	private int textColorOut;
	private int textColorCenter;
	private int dividerColor;

	private int selectedItem;
	// 选中项偏离中线的像素, 向下为正
	private float offset;
	private int state = STATE_IDLE;
	private float lastY;
	/**
	 * Last Scroller y, so each frame moves by the change since the previous frame; set to 0
	 * whenever a scroll starts from 0.
	 */
	private int lastScrollY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int minFlingVelocity;

	private final Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			// When the Scroller finishes, a fling is followed by a snap, and a snap by settle.
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				moveBy(y - lastScrollY);
				lastScrollY = y;
				postOnAnimation(this);
			} else if (state == STATE_FLING) {
				startSnap();
			} else if (state == STATE_SNAP) {
				settle();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.wheelview2);
		gravity = a.getInt(R.styleable.wheelview2_gravity, Gravity.CENTER);
		textColorOut = a.getColor(R.styleable.wheelview2_textColorOut, 0xFFA8A8A8);
		textColorCenter = a.getColor(R.styleable.wheelview2_textColorCenter, 0xFF2A2A2A);
		dividerColor = a.getColor(R.styleable.wheelview2_dividerColor, 0xFFD5D5D5);
		a.recycle();
		textSize = DensityUtil.sp2px(context, 16);
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Re-applies the current index so it is clamped to the new item count and any running
		// animation stops.
		setCurrentItem(selectedItem);
		requestLayout();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/**
	 * Text size in sp.
	 */
	public void setTextSize(float size) {
		textSize = DensityUtil.sp2px(getContext(), size);
		requestLayout();
		invalidate();
	}

	/**
	 * Text size of the items off the centre, relative to the centre item.
	 */
	public void setRate(float rate) {
		this.rate = rate;
		invalidate();
	}

	public void setItemNum(int itemNum) {
		this.itemNum = itemNum;
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count > 0) {
			// With no items the index is stored as given and gets clamped once an adapter with
			// items is set.
			selectedItem = Math.max(0, Math.min(index, count - 1));
		} else {
			selectedItem = index;
		}
		// Stopping any animation keeps a running fling or snap from moving the wheel off the item
		// just set.
		scroller.forceFinished(true);
		removeCallbacks(scrollRunnable);
		state = STATE_IDLE;
		offset = 0;
		invalidate();
	}

	private float itemHeight() {
		// Each row is twice the text size high, which sets both the measured height and the row
		// spacing.
		return textSize * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.setTextSize(textSize);
		float w = 0;
		int count = adapter == null ? 0 : adapter.getItemsCount();
		for (int i = 0; i < count; i++) {
			w = Math.max(w, paint.measureText(adapter.getItem(i)));
		}
		int width = (int) w + getPaddingLeft() + getPaddingRight();
		// The height fits exactly itemNum rows plus padding.
		int height = (int) (itemHeight() * itemNum) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		float centerY = getHeight() / 2f;
		float ih = itemHeight();
		float x;
		int hGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if (hGravity == Gravity.LEFT) {
			paint.setTextAlign(Paint.Align.LEFT);
			x = getPaddingLeft();
		} else if (hGravity == Gravity.RIGHT) {
			paint.setTextAlign(Paint.Align.RIGHT);
			x = getWidth() - getPaddingRight();
		} else {
			paint.setTextAlign(Paint.Align.CENTER);
			x = getWidth() / 2f;
		}
		// One extra row is drawn beyond each visible edge so items scrolling in appear at once;
		// itemNum 7 gives i from -4 to 4.
		int half = itemNum / 2 + 1;
		for (int i = -half; i <= half && count > 0; i++) {
			int index = selectedItem + i;
			if (cyclic) {
				// The double modulo wraps negative indexes: with 10 items, -1 becomes 9.
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			float y = centerY + i * ih + offset;
			// A row counts as the centre row while it is within half a row of the middle line, so
			// the highlight follows the drag.
			boolean center = Math.abs(y - centerY) < ih / 2;
			paint.setColor(center ? textColorCenter : textColorOut);
			paint.setTextSize(center ? textSize : textSize * rate);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Subtracting half of ascent plus descent centres the glyphs vertically on y.
			canvas.drawText(adapter.getItem(index), x, y - (fm.ascent + fm.descent) / 2, paint);
		}
		paint.setColor(dividerColor);
		canvas.drawLine(0, centerY - ih / 2, getWidth(), centerY - ih / 2, paint);
		canvas.drawLine(0, centerY + ih / 2, getWidth(), centerY + ih / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				scroller.forceFinished(true);
				removeCallbacks(scrollRunnable);
				state = STATE_IDLE;
				lastY = event.getY();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				moveBy(event.getY() - lastY);
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.computeCurrentVelocity(1000);
				int vy = (int) velocityTracker.getYVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				if (Math.abs(vy) > minFlingVelocity) {
					state = STATE_FLING;
					lastScrollY = 0;
					// The very wide bounds let the fling run freely; moveBy alone stops a
					// non-cyclic wheel at its ends.
					scroller.fling(0, 0, 0, vy, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
					postOnAnimation(scrollRunnable);
				} else {
					startSnap();
				}
				break;
		}
		return true;
	}

	/**
	 * Moves the wheel by dy pixels; each half item passed makes the next item the selected one.
	 */
	private void moveBy(float dy) {
		int count = adapter.getItemsCount();
		float ih = itemHeight();
		offset += dy;
		// With a row height of 40, an offset of 25 passes 20: the item above is selected and the
		// offset becomes -15, so nothing jumps on screen.
		while (offset > ih / 2) {
			// A non-cyclic wheel stops changing items at the first item.
			if (!cyclic && selectedItem == 0) {
				break;
			}
			selectedItem = (selectedItem - 1 + count) % count;
			offset -= ih;
		}
		while (offset < -ih / 2) {
			if (!cyclic && selectedItem == count - 1) {
				break;
			}
			selectedItem = (selectedItem + 1) % count;
			offset += ih;
		}
		// 不循环时两端拖不出去
		if (!cyclic && ((selectedItem == 0 && offset > 0) || (selectedItem == count - 1 && offset < 0))) {
			offset = 0;
		}
		invalidate();
	}

	private void startSnap() {
		// Scrolls by the negated offset rounded to whole pixels over 200 ms; an offset below about
		// half a pixel settles at once.
		int distance = Math.round(-offset);
		if (distance == 0) {
			settle();
			return;
		}
		state = STATE_SNAP;
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, distance, 200);
		postOnAnimation(scrollRunnable);
	}

	private void settle() {
		state = STATE_IDLE;
		// Zeroing the offset drops any fraction left over from rounding the snap distance.
		offset = 0;
		invalidate();
		if (onItemSelectedListener != null) {
			onItemSelectedListener.onItemSelected(selectedItem);
		}
	}
}
