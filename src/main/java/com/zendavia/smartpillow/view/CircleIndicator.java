/*
 * Draws one dot per ViewPager page, plus a selection dot on top. setViewPager reads the current
 * item and registers a page-change listener. That listener writes position and offset. onDraw
 * places the selection at startX + (position + offset) * step, so a fractional offset puts it
 * between two dots. onMeasure sizes the view from the page count. getCount returns 0 until a pager
 * with an adapter is bound, and then nothing is drawn.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.zendavia.smartpillow2.R;

/**
 * ViewPager 页面指示器: 每页一个圆点, 当前页用选中颜色画.
 * ci_mode: inside 选中圆点随滑动移动, 盖在圆点上; outside 同样移动, 画成圆点外的一圈;
 * solo 翻页后才跳到新位置.
 */
public class CircleIndicator extends View {
	/**
	 * Compared with the ints read from the ci_gravity and ci_mode attributes.
	 */
	private static final int GRAVITY_CENTER = 0;
	private static final int GRAVITY_LEFT = 1;
	private static final int GRAVITY_RIGHT = 2;
	private static final int MODE_INSIDE = 0;
	private static final int MODE_OUTSIDE = 1;
	private static final int MODE_SOLO = 2;

	private float radius;
	private float margin;
	private int gravity;
	private int mode;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint selPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewPager viewPager;
	/**
	 * Page index and scroll fraction of the selection dot, written by the pager callbacks.
	 */
	private int position;
	private float offset;

	public CircleIndicator(Context context) {
		this(context, null);
	}

	public CircleIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
		radius = a.getDimension(R.styleable.CircleIndicator_ci_radius, 4 * density);
		margin = a.getDimension(R.styleable.CircleIndicator_ci_margin, 8 * density);
		paint.setColor(a.getColor(R.styleable.CircleIndicator_ci_background, 0xFFCCCCCC));
		selPaint.setColor(a.getColor(R.styleable.CircleIndicator_ci_selected_background, 0xFF008EEA));
		gravity = a.getInt(R.styleable.CircleIndicator_ci_gravity, GRAVITY_CENTER);
		mode = a.getInt(R.styleable.CircleIndicator_ci_mode, MODE_INSIDE);
		a.recycle();
		// Outside mode draws the selection as a ring whose stroke is half the dot radius, for
		// example 2 px for a 4 px radius.
		if (mode == MODE_OUTSIDE) {
			selPaint.setStyle(Paint.Style.STROKE);
			selPaint.setStrokeWidth(radius / 2);
		}
	}

	/**
	 * 绑定 ViewPager, 其 adapter 须已设置.
	 */
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		position = viewPager.getCurrentItem();
		offset = 0;
		viewPager.addOnPageChangeListener(pageChangeListener);
		// requestLayout is needed because the measured width depends on the new pager's page
		// count.
		requestLayout();
		invalidate();
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
			// Inside and outside modes follow the finger. Solo ignores scrolling and waits for
			// onPageSelected.
			if (mode != MODE_SOLO) {
				position = pos;
				offset = positionOffset;
				invalidate();
			}
		}

		@Override
		public void onPageSelected(int pos) {
			if (mode == MODE_SOLO) {
				position = pos;
				offset = 0;
				invalidate();
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private int getCount() {
		if (viewPager == null) {
			return 0;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	/** outside 模式的外圈比圆点大 */
	private float selRadius() {
		// With radius 4, the ring in outside mode has radius 6.
		return mode == MODE_OUTSIDE ? radius * 1.5f : radius;
	}

	/** 选中圆点 (含外圈线宽) 超出圆点的宽度 */
	private float overhang() {
		// With radius 4 in outside mode, the ring radius is 6 and the stroke is 2, so the overhang
		// is 6 + 1 - 4 = 3 px per side. In the other modes the fill paint keeps the default stroke
		// width of 0, and the overhang is 0.
		return selRadius() + selPaint.getStrokeWidth() / 2 - radius;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Width is the dots, the gaps between them and the overhang at both ends, plus padding.
		// The +1 covers the truncated fraction. For 3 dots, radius 4, margin 8 and no overhang: 24
		// + 16 = 40, plus 1.
		int w = (int) (count * 2 * radius + Math.max(count - 1, 0) * margin
				+ 2 * overhang()) + getPaddingLeft() + getPaddingRight() + 1;
		int h = (int) (2 * (radius + overhang())) + getPaddingTop() + getPaddingBottom() + 1;
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		// step is the distance between neighbouring dot centres.
		float step = 2 * radius + margin;
		float total = count * 2 * radius + (count - 1) * margin;
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		// 第一个圆点的圆心
		float startX;
		if (gravity == GRAVITY_LEFT) {
			// Left gravity keeps the overhang inside the left padding.
			startX = left + overhang() + radius;
		} else if (gravity == GRAVITY_RIGHT) {
			startX = right - overhang() - total + radius;
		} else {
			// Centred: the span of the dots is centred in the padded area, and the first centre
			// sits one radius in from the span's start.
			startX = (left + right - total) / 2 + radius;
		}
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(startX + i * step, cy, radius, paint);
		}
		// Drawn last so it covers the dot beneath. Position 1 with offset 0.5 puts it halfway
		// between the second and third dots.
		canvas.drawCircle(startX + (position + offset) * step, cy, selRadius(), selPaint);
	}
}
