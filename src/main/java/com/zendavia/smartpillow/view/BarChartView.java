/*
 * Draws a per-day chart of sleep or vital-sign values as dots or bars over horizontal scale lines,
 * with date labels below, an optional shaded band, and a touch that selects one item. Callers
 * supply the items, colors and units through setData, the scale labels, band, y maximum and
 * display mode through setdrawAppropriateRec, and the dates through setWeekDateList. onSizeChanged
 * fixes the plot's height and width, and each onDraw recomputes slot widths in getArea before
 * drawing the band, scale lines and items. While drawing, each item's left and right x are
 * recorded so identifyWhichItemClick can map a touch to an index, which means hit tests only work
 * after the current data has been drawn once. A selection stores that index and the item's center
 * x, and the next draw shows a rounded hint box and a vertical line there.
 */
package com.zendavia.smartpillow.view;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import com.zendavia.smartpillow.bean.BarChartEntity;
import com.zendavia.smartpillow.util.ActivityUtil;
import com.zendavia.smartpillow.util.CalculateUtil;
import com.zendavia.smartpillow2.R;

import java.util.ArrayList;
import java.util.List;

public class BarChartView extends View {
	// 睡眠效率，体动次数，站起次数，呼吸率，呼吸暂停，心率,打鼾
	private String unitY;
	private String unitX;
	
	public static final int CHART_TYPE_GO_BED_TIME = 1;  //入睡时间
	public static final  int CHART_TYPE_LEAVE_BED_TIME = 2;    // 离床时间
	public static final  int CHART_TYPE_SLEEP_EFFICIENCY = 3;   //睡眠效率
	public static final  int CHART_TYPE_LEAVE_BED_COUNT = 4;   //离床次数，次数取整
	public static final  int CHART_TYPE_BODY_MOVE_COUNT = 5;   //体动次数，次数取整
	public static final  int CHART_TYPE_BREATH_RATE = 6;    //呼吸率
	public static final  int CHART_TYPE_SNORE = 7;         //打鼾
	public static final  int CHART_TYPE_HEART_RATE = 8;     // 心率
	public static final  int CHART_TYPE_BREATH_PAUSE = 9;    //呼吸暂停
	
	public static final int INVALID_POSITION = -1;  //无效点击时的position值
	/**
	 * Highest item value, or the value passed to setdrawAppropriateRec; drawScaleLine derives its
	 * per-line values from it.
	 */
	private float  maxYValue;  //y轴最大值 barchartEntity内部的最大值
	/**
	 * Value that maps to the full plot height: an item's pixel height is value * maxHeight /
	 * maxYDivisionValue.
	 */
	private float  maxYDivisionValue;  //y轴最大值 划线时的划分值
	
	private int len = 200;

	private RectF mDrawArea;
	private Context mContext;
	private Paint textPaint;
	private Paint maskPaint;  //区间颜色
	private Paint axisPaintX; //x轴颜色
	private Paint axisPaintY; //y轴颜色
	private Paint barPaint;   //矩形柱状图画笔
	private Paint mPaint; //虚线画笔
	/** 横坐标从左到右，点击的位置，从0开始*/
	private int mClickPosition;
	/** 边上可画实线的区域高度 */
	private int maxHeight;
	
	private int mTotalWidth;

	private int mTotalHeight;
	/** 边上可画实线的y值 */
	private int mStartY;
	/** 边上可画实线的x值,x轴刻度值离边距离 */
	private float mStartX;
	
	/** 取数据从左到右排列*/
	private List<BarChartEntity> mData;
	/** 颜色*/
	private int[] barColors;
	/** 角标处*/
	private Rect mBarRectClick;
	private Rect mBarRect;
	
	// 点击线画笔
	private Paint borderPaint;
	private GestureDetector mGestureListener;

	private OnItemBarClickListener mOnItemBarClickListener;
	
	// 控制是否绘制点击提示
	private boolean isDrawBorder;
	
	// 绘制区间
	private RectF mAppropriateArea;
	//	图表顶部距离
	private int topMargin;
	//	图表底部距离,下方x坐标显示的位置,不包括paddingBottom
	private int bottomMargin;
//	图表右侧距离,不包括paddingRight
	private int rightMargin;
//	图表左侧距离，不包括paddingLeft
	private int leftMargin;
	// 自定义点的颜色
	private ArrayList<Integer> colorList = new ArrayList<Integer>();
	/**
	 * Horizontal distance from the ACTION_DOWN point to the current finger position; lastPointX is
	 * only updated on ACTION_DOWN.
	 */
	private float movingThisTime = 0;
	//按条bar,从左到右排,每个Bar左-右的x轴坐标
    private List<Integer> mBarLeftXPoints = new ArrayList<Integer>();
    private List<Integer> mBarRightXPoints = new ArrayList<Integer>();
    // x轴日期
    List<String> dateList = new ArrayList<String>();
    int currentType = CHART_TYPE_GO_BED_TIME;
    // 外层ScrollView，滑动时禁止其拦截事件
    private ScrollView scrollView;

    ArrayList<Integer> xList = new ArrayList<Integer>();
	float mDarwBarWith;
	
	/**
	 * Scale factor on every plotted height; at 1 a value of maxYDivisionValue reaches the top of
	 * the plot.
	 */
	private float percent = 1;
	private float lastPointX;
	
	private Paint unitPaint;
	
	private TimeInterpolator pointInterpolator = new DecelerateInterpolator();
	private String areaLabel;
	private float barWidth;
	private float barSpace;
	/**
	 * Subtracted from every item's left x, shifting all items left by this many pixels.
	 */
	private float leftMoving;
	int maxPosiont;
	int minPosition;
	// true 绘制长条，false 绘制点
	boolean isDrawBar = false;

	private int chartType;
	
	
	
	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}
	
	public void setOnItemBarClickListener(OnItemBarClickListener onRangeBarClickListener) {
		this.mOnItemBarClickListener = onRangeBarClickListener;
	}

	public BarChartView(Context context) {
		super(context);
		init(context);
	}

	public BarChartView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BarChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);

	}

	/**
	 * Margins are converted from dp once here; the paints that are null-checked are only built on
	 * the first call.
	 */
	private void init(Context context) {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 关闭硬件加速
		mContext = context;
		xList.add(4);
		xList.add(8);
		xList.add(12);
		xList.add(16);
		xList.add(20);
		xList.add(24);
		topMargin = ActivityUtil.dip2px(getContext(), 30);
		bottomMargin = ActivityUtil.dip2px(getContext(), 30);
		rightMargin = ActivityUtil.dip2px(getContext(), 16);
		leftMargin = ActivityUtil.dip2px(getContext(), 10);
		mGestureListener = new GestureDetector(context, new RangeBarOnGestureListener());
		if (textPaint == null) {
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(ActivityUtil.dip2px(getContext(), 10));
			textPaint.setColor(context.getResources().getColor(R.color.input_border));
		}
		if (maskPaint == null) {
			maskPaint = new Paint();
			maskPaint.setAntiAlias(true);
			maskPaint.setColor(context.getResources().getColor(R.color.black_10));
		}
		if (axisPaintX == null) {
			axisPaintX = new Paint();
			axisPaintX.setStyle(Paint.Style.STROKE);
			axisPaintX.setColor(context.getResources().getColor(R.color.input_border));
			axisPaintX.setStrokeWidth(2);
		}
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(context.getResources().getColor(R.color.input_border));
			mPaint.setStrokeWidth(2);
			// Dashed vertical lines: 15 px dash followed by a 2 px gap.
			mPaint.setPathEffect(new DashPathEffect(new float[]{15, 2}, 0));
			mPaint.setDither(true);
			mPaint.setAntiAlias(true);	
			
		}
		unitPaint = new Paint();
		unitPaint.setAntiAlias(true);
		Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);  
		unitPaint.setTypeface(typeface);
		unitPaint.setTextSize(ActivityUtil.dip2px(getContext(), 10));
		barPaint = new Paint();
		// barColors is still null when the constructor runs, so the bar paint starts with the
		// input_border color.
		barPaint.setColor(barColors != null && barColors.length > 0 ? barColors[0] : context.getResources().getColor(R.color.input_border));
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.FILL);
		borderPaint.setColor(context.getResources().getColor(R.color.red));
		borderPaint.setStrokeWidth(ActivityUtil.dip2px(mContext, 2));
		mBarRectClick = new Rect(0,0,0,0);
		mBarRect = new Rect(0,0,0,0);
		mDrawArea = new RectF(0,0,0,0);
	}

	
	/**
	 * 传入BarChartEntity的数据
	 * @param data 坐标、颜色、值 a list of barInfo
	 */
	public void setData(List<BarChartEntity> data, int[] colors,String uX,String uY) {
		// drawBar reads colors.length, so a null colors array fails on the next draw.
		mData = data;
		// A selection made in the previous data may lie past the end of this one.
		isDrawBorder = false;
		barColors = colors;
		unitX = uX;
		unitY = uY;
		// With isCalMaxValue true, both the y maximum and the division value are recomputed here
		// and overwrite any maxY passed earlier to setdrawAppropriateRec; with it false, both keep
		// the values from that call.
		if (data != null && data.size() > 0) {
			if (isCalMaxValue) {
				maxYValue =  calculateMax(data);
			}
			getRange(maxYValue);

		}
		
	}
	// 获取一周的日期
	public void setWeekDateList(List<String> dateStrings) {
		// A list of exactly seven entries switches getArea to the spaced week layout, and drawBar
		// reads one date per item, so the list needs at least as many entries as mData.
		dateList = dateStrings;
	}
	// 控制心率等运动模式
	boolean isSport;
	public void setSportMode(boolean isSport) {
		this.isSport = isSport;
	}
	
	public void calculateMinPostionOrMaxPostion() {
	}
	
	BarChartEntity entity ;
	/**
	 * Besides returning the rounded maximum, records the indexes of the smallest and largest sums
	 * in minPosition and maxPosiont; a tie keeps the first index.
	 */
	private float calculateMax(List<BarChartEntity> data) {
		float maxYValue = -1;
		float minYValue = 1000;
		float  maxSum = data.get(0).getSum();
		for (int i = 0; i < data.size(); i++) {
			entity = data.get(i);
			if (entity.getSum() > maxSum) {
				maxSum = entity.getSum();
			}
			if (entity.getSum() < minYValue) {
				minYValue = entity.getSum();
				minPosition = i;
			}
			
			if (entity.getSum() > maxYValue) {
				maxYValue = entity.getSum();
				maxPosiont = i;
			}
		}
		// Example: a largest sum of 73 gives 73 % 50 = 23 and 73 + 50 - 23 = 100; a largest sum of
		// 12 gives 12 + 5 - 2 = 15; 0 or a negative sum is returned unchanged.
		switch (currentType) {
		case CHART_TYPE_GO_BED_TIME: 
			// 入睡时间
			maxSum = 100;
			break;
		default:
			// 向上取整到50或5的倍数
			if (maxSum > 30) {
				if (maxSum % 50 != 0) {
					maxSum = maxSum + 50 - (maxSum % 50);
				}
			}else if (maxSum > 0 && maxSum <= 30) {
				if (maxSum % 5 != 0) {
					maxSum = maxSum + 5 - (maxSum % 5);
				}
			}
			break;
		}
		
		return maxSum;
	}
    int appriateHightValue = 0;
    int appriateLowValue = 0;
	/**
	 * The division value is replaced by the rounded maximum only when isCalMaxValue is set.
	 */
	private void getRange(float maxSun) {
		// 获取最大值的范围
        int scale = CalculateUtil.getScale(maxSun);  // 位数
        float f = (float) (maxSun / Math.pow(10.0, scale));//处理后的值，由于位数增多，需要用double
        if (isCalMaxValue) {
        	 this.maxYDivisionValue = maxSun;
		}
        mStartX = CalculateUtil.getDivisionTextMaxWidth(10000000, mContext);
        // The left offset used by getArea, drawBar and the scale labels ends up as 25 dp.
        mStartX = ActivityUtil.dip2px(mContext, 25);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	private int paddingBottom;
	private int paddingTop;
	private int paddingRight;
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mTotalWidth = w;
		// 20 dp on the right is kept out of the plot width; drawScaleLine adds it back so its
		// lines reach w - paddingRight - rightMargin.
		mTotalWidth = w - ActivityUtil.dip2px(mContext, 20);
		mTotalHeight = h;
		// Example: h = 400 with no padding and both margins 30 px gives a plot height of 340, so
		// values run from y = 370 (mStartY) up to y = 30.
		maxHeight = h - getPaddingTop() - getPaddingBottom() - bottomMargin - topMargin;
		paddingBottom = getPaddingBottom();
		paddingTop = getPaddingTop();
		getPaddingLeft();
		paddingRight = getPaddingRight();
	}


	/**
	 * 计算单独显示大小的点的位置
	 */
	private void getArea() {
		
		// Any date list other than seven entries gives equal slots with no gap, e.g. (700 - 25) /
		// 30 = 22.5 px per entry. For a week, with 700 px width and 25 px offsets at density 1:
		// (700 - 50 - 25) / 7 ≈ 89.3, so barWidth ≈ 44.6 and barSpace ≈ 44.6, and each item takes
		// one slot. Requires mData to be non-empty.
		if (dateList.size() != 7) {
			mDarwBarWith = (mTotalWidth - mStartX ) / mData.size();
			barWidth = mDarwBarWith;
			barSpace = 0;
		}else {
			// 绘制一周7天的数据点
			barWidth = (mTotalWidth - mStartX * 2 - ActivityUtil.dip2px(mContext, 25)) / mData.size() / 2;
			barSpace = (mTotalWidth - mStartX * 2 - ActivityUtil.dip2px(mContext, 25)) / mData.size() - barWidth;
		}
			
		// Baseline of the plot; all item heights are measured upward from here.
		mStartY = mTotalHeight - bottomMargin - paddingBottom;
		// 控制文字的最大宽度
		mDrawArea = new RectF(mStartX - ActivityUtil.dip2px(mContext, 10), paddingTop, 
				mTotalWidth +  ActivityUtil.dip2px(mContext, 10), mTotalHeight - paddingBottom);
	}
	
	
	
	// 区间和标签
	
	private void drawAppropriateRec(Canvas canvas, String label, int hiValue, int lowValue) {
		// Example: mStartY 370, maxHeight 340, division value 100 and hiValue 80 give top = 370 -
		// 272 = 98.
		int top = (int) (mStartY - ((hiValue * maxHeight) / maxYDivisionValue * percent));
		int bottom = (int) (mStartY - ((lowValue * maxHeight) / maxYDivisionValue * percent));
		mAppropriateArea = new RectF(mStartX + barWidth / 2, top, mTotalWidth  + barWidth / 2, bottom);
		canvas.drawRect(mAppropriateArea, maskPaint);
		// The label ends at the band's right edge, with its baseline on the band's top.
		canvas.drawText(label, mTotalWidth + barWidth / 2 - textPaint.measureText(label), top, textPaint);
	}

	
	
	// 绘制最大或最小值的标签
	protected void drawMaxOrMin(Canvas canvas, int maxPotion) {
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// Offset from a baseline to the text's vertical middle, so the label is centered on the
		// item's y.
		float distance = (fontMetrics.bottom - fontMetrics.top)/2 - fontMetrics.bottom; 
		int y = (int) (mStartY  - (mData.get(maxPotion).getyValue()[0] * maxHeight) / maxYDivisionValue * percent);
		String maxOrMinLabel;
		if (xValue.size() > 0) {
			maxOrMinLabel = xValue.get(maxPotion);
		}else {
			float value = mData.get(maxPotion).getyValue()[0];
			maxOrMinLabel = (value == 0 ? "" : value + "");
		}
		
		// Placed by slot width only, starting one slot to the right of mStartX, without barSpace
		// or leftMoving.
		canvas.drawText(maxOrMinLabel, mStartX + (maxPotion+1) * barWidth, y - distance, textPaint);
	}

	private String getMaxOrMinLabel(float value) {
		String maxOrMinLabel = "";
		if (value > 0) {
			int type = chartType;
		}
		return maxOrMinLabel;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null || mData.isEmpty()) {
			return;
		}
		// Empty or null data draws nothing, not even a white background.
		canvas.drawColor(Color.WHITE);
		getArea();
			if (isDrawAppriate) {
				drawAppropriateRec(canvas, areaLabel, appriateHightValue,appriateLowValue);
			}
			drawScaleLine(canvas);
			// The clip comes after the band and scale labels so those may extend past the item
			// area; its bottom is pushed down by a full area height so the date labels below
			// mStartY stay visible.
			canvas.clipRect(mDrawArea.left, mDrawArea.top, mDrawArea.right, mDrawArea.bottom + mDrawArea.height());
			drawBar(canvas);
	}

	/**
	  * 绘制数据点或柱、x轴日期及竖线
	 */
	private void drawBar(Canvas canvas) {
		// The hit-test lists are rebuilt on every draw, so they always describe the last drawn
		// layout.
		mBarLeftXPoints.clear();
	    mBarRightXPoints.clear();
		
		mBarRect.bottom = mStartY;
		int size = mData == null ? 0 : mData.size();

		for (int i = 0; i < size; i++) {

			// Item geometry and the x positions are only computed inside this branch.
			if (barColors.length > 0) {

				mBarRect.left = (int) (mStartX +  barWidth * i + barSpace * i - leftMoving);
				// Adds half the slot width: drawCircle draws a dot centered half a slot above this
				// top, and bars pass top minus half a slot, so either shape lands at the value's
				// height.
				mBarRect.top = (int) (mStartY - (mData.get(i).getyValue()[0] *maxHeight) /maxYDivisionValue * percent  + (barWidth / 2));
				mBarRect.right = (int) (mBarRect.left + barWidth);
				// 绘制下边的时间
				String date = dateList.get(i);
					// Dates are shown under the first item, under every fifth item below index 27,
					// and under the last item; for 30 items that is 0, 5, 10, 15, 20, 25 and 29.
					// The width of "00" serves as the vertical gap below the baseline.
					if (i < 27 ) {
						if (i == 0) {
							canvas.drawText(date, (mBarRect.right - (mBarRect.right - mBarRect.left) / 2 - textPaint.measureText(date) / 2)   , mStartY + textPaint.measureText("00"), textPaint);
						}else {
							if (i % 5 == 0) {
								canvas.drawText(date, (mBarRect.right - (mBarRect.right - mBarRect.left) / 2 - textPaint.measureText(date) / 2)   , mStartY + textPaint.measureText("00"), textPaint);
							}
						}
					}
					if (i == mData.size() - 1) {
						canvas.drawText(date, (mBarRect.right - (mBarRect.right - mBarRect.left) / 2 - textPaint.measureText(date) / 2)   , mStartY + textPaint.measureText("00"), textPaint);
					}
					if (i == 0) {
						// The first item's vertical guide is solid in the text color; every later
						// one is dashed.
						canvas.drawLine(mBarRect.right - (mBarRect.right - mBarRect.left) / 2, mBarRect.bottom, mBarRect.right - (mBarRect.right - mBarRect.left) / 2, topMargin, textPaint);
					}else {
						canvas.drawLine(mBarRect.right - (mBarRect.right - mBarRect.left) / 2, mBarRect.bottom, mBarRect.right - (mBarRect.right - mBarRect.left) / 2, topMargin, mPaint);
					}
		}
		// Items whose first value is zero get no shape but still get a recorded x range, so they
		// can still be selected.
		if (mData.get(i).getyValue()[0] != 0) {
			if (isDrawBar) {
				// Without a color for this index, Color.WHITE is passed, which drawCircle treats
				// as "keep the current bar paint color".
				if (colorList.size() > 0 && colorList.size() > i) {
					drawCircle(canvas, mBarRect.left, mBarRect.top - barWidth / 2, mBarRect.right, mBarRect.bottom, colorList.get(i));
				}else {
					drawCircle(canvas, mBarRect.left, mBarRect.top - barWidth / 2, mBarRect.right, mBarRect.bottom, Color.WHITE);
				}
			}else {
				if (colorList.size() > 0 && colorList.size() > i) {
					drawCircle(canvas, mBarRect.left, mBarRect.top, mBarRect.right, mBarRect.bottom, colorList.get(i));
				}else {
					drawCircle(canvas, mBarRect.left, mBarRect.top, mBarRect.right, mBarRect.bottom, Color.WHITE);
				}

			}
		}
			mBarLeftXPoints.add(mBarRect.left);
			mBarRightXPoints.add(mBarRect.right);
		}
		
		
		// 绘制点击
		if (isDrawBorder && mData.get(mClickPosition).getyValue()[0] != 0) {
			drawHint(canvas);
			// 点击线使用被点击点的颜色
			if (colorList.size() > 0 && colorList.size() > mClickPosition) {
				borderPaint.setColor(colorList.get(mClickPosition));
			}
			// centerX was set by identifyWhichItemClick when the item was picked; without a color
			// for it the line keeps the paint's last color, red at first.
			canvas.drawLine(centerX, mStartY, centerX, topMargin - ActivityUtil.dip2px(mContext, 10), borderPaint);
		}
	}
	
	// 图形
	private void drawCircle(Canvas canvas, float left, float top, float right, float bottom, int colorCircle) {
		// Example for a 44 px slot: r = 12, ex = 22, bx = 17, so a bar spans left + 10 to left +
		// 34 and a dot has radius 17 centered in the slot.
		int r = (int) ((right - left) / 3.5);
		int ex = (int) ((right - left) / 2);
		int bx = (int) ((right - left) / 2.5);
	      if (isDrawBar) {
		    	  RectF rectF = new RectF(ex + left - r, top, right - ex + r, bottom);
		    	  // setColor persists on the shared paint, so a white entry reuses whatever color
		    	  // was set last.
		    	  if (colorCircle != Color.WHITE) {
					barPaint.setColor(colorCircle);
				}
		    	  canvas.drawRect(rectF, barPaint);
		}else {
			  // Only rectF's left and top are used, as the dot's center: the middle of the slot,
			  // half a slot above the given top.
			  RectF rectF = new RectF(ex + left ,  top - ex, right - ex , top + ex);
	    	  if (colorCircle != Color.WHITE) {
				barPaint.setColor(colorCircle);
			}
	    	  canvas.drawCircle(rectF.left, rectF.top, bx, barPaint);
		}
	}
	
	private RectF drawRoundRect(Canvas canvas, float height) {
		// The argument is the text width; the box is 4/3 of it wide and centered on the selected
		// item.
		int mLeft = (int) (centerX - height / 1.5); 
		int mRight = (int) (centerX + height / 1.5); 
		// Near the left or right edge the box is pinned to that edge and widened to 1.5 times the
		// text width.
		if (mLeft <= mStartX) {
			mLeft = (int) mStartX;
			mRight = (int) (mStartX + (height * 1.5));
		}
		if (mRight >= mTotalWidth - paddingRight - rightMargin) {
			mRight = mTotalWidth - paddingRight - rightMargin;
			mLeft = (int) (mTotalWidth - (height * 1.5));
		}
		// The box sits between 30 dp and 10 dp above topMargin, above the plot.
		RectF rectf = new RectF(mLeft, topMargin  - (ActivityUtil.dip2px(mContext, 30)), mRight, topMargin - ActivityUtil.dip2px(mContext, 10));
		// 圆角
		int r = ActivityUtil.dip2px(mContext, 5);
		// The bar paint is shared with the items, so its color is restored after filling the box.
		int oldColor = barPaint.getColor();
		int newColor = getResources().getColor(R.color.input_border);
		barPaint.setColor(newColor);
		canvas.drawRoundRect(rectf, r, r, barPaint);
		barPaint.setColor(oldColor);
		return rectf;
	}
	
	float cal;
	float dis;
	float step;
	
	private void drawHint(Canvas canvas) {
		BarChartEntity barChartEntity;
		if (mData.size() > mClickPosition) {
			barChartEntity = mData.get(mClickPosition);
		}else {
			return;
		}
		if (barChartEntity == null) {
	    	return;
	    }
		// Keeps up to three values of the selected item in fields; the second and third are only
		// replaced when present.
		step = barChartEntity.getyValue()[0];
		if (barChartEntity.getyValue().length >= 2) {
			cal = barChartEntity.getyValue()[1];
		}
		if (barChartEntity.getyValue().length >= 3) {
			dis = barChartEntity.getyValue()[2];
		}
		// 月日
		String monthAndDayStr;
		// The hint reads yMd at the selected index, so yMd must cover every index that can be
		// selected; the touch paths in onTouchEvent check this, setClicked does not.
		if (xValue.size() > 0) {
			monthAndDayStr = yMd.get(mClickPosition) + " | " +  xValue.get(mClickPosition);
		}else {
			float value = mData.get(mClickPosition).getyValue()[0];
			monthAndDayStr = yMd.get(mClickPosition) + " | " + (value == 0 ? "" : value + "");  
		}
		
		// The box is sized with textPaint, while the text is drawn at 12 dp with a new paint.
		RectF rectf = drawRoundRect(canvas, textPaint.measureText(monthAndDayStr));
		Paint paint = new Paint();
		// 绘制文字颜色
		paint.setColor(Color.WHITE);
		// 文字大小单位：dp
		paint.setTextSize(ActivityUtil.dip2px(mContext, 12));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);    //设置填充样式
		// 重要 居中绘制
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float top = fontMetrics.top;
		float bottom = fontMetrics.bottom;
		// 重要 居中绘制
		int baseLineY = (int) (rectf.centerY() - top/2 - bottom/2);
		
		canvas.drawText(monthAndDayStr, rectf.centerX(), baseLineY, paint);
	}

	ArrayList<String> scaleList = new ArrayList<String>();
	ArrayList<String> yMd = new ArrayList<String>();
	/**
	 * 绘制刻度线和刻度值
	 * @param canvas
	 */
	private void drawScaleLine(Canvas canvas) {
		String value;
		// Lines are spaced one fifth of the plot height apart, so six labels fill the axis from
		// the baseline to the top.
		float everyHeight = maxHeight / 5.0f;
		for (int i = 0; i < scaleList.size(); i++) {
			// One line per entry in scaleList; with no labels set, no scale lines are drawn.
			float startY = mStartY - (everyHeight * i);
			float averageValue ;
			if (i == 5) {
				averageValue = maxYValue;
			}else {
			    averageValue = maxYValue / 5 * i;
			}
			value = scaleList.get(i);
			if (value.length() == 1) {
				// Labels are right-aligned against mStartX and lowered by half the width of "0",
				// which stands in for half the text height.
				canvas.drawText(value, mStartX - textPaint.measureText(value),  startY + textPaint.measureText("0")   / 2, textPaint);
			}else {
				canvas.drawText(value, mStartX - textPaint.measureText(value),  startY   + textPaint.measureText("0")/2, textPaint);
			}
			
			if (i == 0) {
		    	canvas.drawLine(mStartX + barWidth / 2, startY, mTotalWidth + ActivityUtil.dip2px(mContext, 20) - paddingRight - rightMargin  , startY, axisPaintX);
			}else {
				// 刻度线
				canvas.drawLine(mStartX + barWidth / 2, startY, mTotalWidth + ActivityUtil.dip2px(mContext, 20) - paddingRight - rightMargin , startY, axisPaintX);
			}
		}
	}


	private float centerX;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down point is the reference for the drag distance measured on ACTION_MOVE.
			lastPointX = event.getX();
			int position = identifyWhichItemClick(event.getX(), event.getY());
			if (position != INVALID_POSITION) {
				// A touch selects an item only when a listener is set and yMd has a non-empty
				// entry for it.
				if (mOnItemBarClickListener != null && yMd.size() > position && !TextUtils.isEmpty(yMd.get(position))) {
					mOnItemBarClickListener.onClick(position);
					setClicked(position);
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
		    float movex = event.getX();
		    movingThisTime = lastPointX - movex;
			// A drag shorter than one slot width neither selects nor stops the ScrollView from
			// intercepting, so small vertical moves still scroll the page.
			if (Math.abs(movingThisTime) > barWidth) {
				if (scrollView != null) {
					scrollView.requestDisallowInterceptTouchEvent(true);
				}
				int	position1 = identifyWhichItemClick(event.getX(), event.getY());
				if (position1 != INVALID_POSITION) {
					if (mOnItemBarClickListener != null && yMd.size() > position1 && !TextUtils.isEmpty(yMd.get(position1))) {
						mOnItemBarClickListener.onClick(position1);
						setClicked(position1);
						invalidate();
					}
				}
				break;
			}else {
				break;
			}
		case MotionEvent.ACTION_UP:
		// After re-enabling interception this falls through to default; onTouchEvent returns true
		// for every action so that later events of the gesture keep arriving.
		case MotionEvent.ACTION_CANCEL:if (scrollView != null) {
				scrollView.requestDisallowInterceptTouchEvent(false);
			}
		default:
			break;
		}
		return true;
	}
	

	/**
	 * @param customPointColor  自定义点的颜色
	 */
	public void setCustomPointColor(ArrayList<Integer> customPointColor) {
		// The list is copied, so later changes to the caller's list don't alter the colors.
		colorList.clear();
		if (customPointColor != null) {
			colorList.addAll(customPointColor);
		}
	}
	
	boolean isDrawAppriate = false;
	boolean isCalMaxValue = true;
	
	/**
	 * Sets the band, the scale labels, the y maximum, per-item display labels (xVal), per-item
	 * date strings (yMonthDay), and whether items are drawn as bars (true) or dots (false). Null
	 * lists leave the previous contents in place.
	 */
	public void setdrawAppropriateRec(boolean isDrawAppropriateRec, String label, int hightValue, int lowValue, ArrayList<String> scaleInfo, float maxY, boolean callMax, ArrayList<String> xVal, ArrayList<String> yMonthDay, boolean needToDrawPointOrBar) {
		isDrawAppriate = isDrawAppropriateRec;
		areaLabel = label;
		appriateHightValue = hightValue;
		appriateLowValue = lowValue;
		if (scaleInfo != null) {
			scaleList.clear();
			scaleList.addAll(scaleInfo);
		}
		// With callMax true this maxY only lasts until the next setData, which recomputes both
		// maxima.
		this.maxYValue = maxY;
		this.isCalMaxValue = callMax;
		if (!callMax) {
			this.maxYDivisionValue = maxY;
		}
		if (xVal != null) {
			xValue.clear();
			xValue.addAll(xVal);
		}
		if (yMonthDay != null) {
			yMd.clear();
			yMd.addAll(yMonthDay);
		}
		isDrawBar = needToDrawPointOrBar;
	}
	
	ArrayList<String> xValue = new ArrayList<String>();

	public void setClicked(int position) {
			// Takes effect on the next draw; the index isn't range-checked here.
			isDrawBorder = true;
			mClickPosition = position;
	}
	
	private class RangeBarOnGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int position = identifyWhichItemClick(e.getX(), e.getY());
			if (position != INVALID_POSITION) {
				if (mOnItemBarClickListener != null) {
					mOnItemBarClickListener.onClick(position);
					setClicked(position);
					invalidate();
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			if (e1.getX() - e2.getX() > barWidth && Math.abs(velocityX) > 0) {
				// right to left
                int position = identifyWhichItemClick(e2.getX(), e2.getY());
    			if (position != INVALID_POSITION) {
    				if (mOnItemBarClickListener != null) {
    					mOnItemBarClickListener.onClick(position);
    					setClicked(position);
    					invalidate();
    				}
    			}
			} else if (e2.getX() - e1.getX() > barWidth && Math.abs(velocityX) > 0) {
				// left to right
                int position = identifyWhichItemClick(e2.getX(), e2.getY());
    			if (position != INVALID_POSITION) {
    				if (mOnItemBarClickListener != null) {
    					mOnItemBarClickListener.onClick(position);
    					setClicked(position);
    					invalidate();
    				}
    			}
			}
             else if (e1.getY() - e2.getY() > barWidth && Math.abs(velocityY) > 0) {
                  // bottom to top
            	 
			} else if (e1.getY() - e2.getY() > barWidth && Math.abs(velocityY) > 0) {
			} else {

			}
			return true;
		}
	}
	
	/**
	 * 检测被点击bar的index
	 * @param x 触点的x坐标
	 * @param y
	 * @return
	 */
	private int identifyWhichItemClick(float x, float y) {
        
        float leftx, rightx;
        // Scans left to right and stops at the first item starting right of x, so a touch left of
        // the first item or in the gap between items returns INVALID_POSITION.
        if (mData != null) {
            for (int i = 0; i < mData.size() ; ++i) {
            	leftx = mBarLeftXPoints.get(i);
                rightx = mBarRightXPoints.get(i);
                if (x < leftx) {
                    break;
                } else if (leftx <= x && x <= rightx) {
                	// Stored as a side effect for drawBar and drawRoundRect, which place the
                	// selection line and hint box here.
                	centerX = (leftx + rightx) / 2; 
                    return i;
                } 

            }
         }
        return INVALID_POSITION;
        
    }
	
	public interface OnItemBarClickListener {
		void onClick(int value);
	}
}
