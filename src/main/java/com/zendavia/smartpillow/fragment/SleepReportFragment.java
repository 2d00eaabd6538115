/*
 * Shows a sleep report for one night or for a calendar month, and downloads new sleep history from
 * the paired device over BLE. The night view reads one stored Analysis and its Detail and draws
 * scores, rating icons and line graphs; the month view loads the month's analyses on a background
 * thread and draws per-day bar charts and a stacked column chart. A sync is a chain: querySummary,
 * the summary callback fills summList, the handler starts a worker that requests details one by
 * one while waiting on lock, and the detail callback counts each reply in detailReplies and saves
 * everything after the last one.
 */
package com.zendavia.smartpillow.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavia.smartpillow.bean.Analysis;
import com.zendavia.smartpillow.bean.BarChartEntity;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.CvPoint;
import com.zendavia.smartpillow.bean.Detail;
import com.zendavia.smartpillow.bean.Summary;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bluetooth.CONNECTION_STATE;
import com.zendavia.smartpillow.bluetooth.CallbackData;
import com.zendavia.smartpillow.bluetooth.CallbackType;
import com.zendavia.smartpillow.bluetooth.IBaseCallback;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.db.AnalysisDao;
import com.zendavia.smartpillow.db.DetailDao;
import com.zendavia.smartpillow.db.SummaryDao;
import com.zendavia.smartpillow.util.ActivityUtil;
import com.zendavia.smartpillow.util.Bazier;
import com.zendavia.smartpillow.util.DensityUtil;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.SleepUtil;
import com.zendavia.smartpillow.util.StringUtil;
import com.zendavia.smartpillow.util.TimeUtil;
import com.zendavia.smartpillow.util.ViewHolder;
import com.zendavia.smartpillow.view.BarChartView;
import com.zendavia.smartpillow.view.ReportTypePop;
import com.zendavia.smartpillow.view.calendar.Cell;
import com.zendavia.smartpillow.view.calendar.PopCalendarView;
import com.zendavia.smartpillow.view.graphview.GraphView.GraphViewData;
import com.zendavia.smartpillow.view.graphview.GraphViewSeries;
import com.zendavia.smartpillow.view.graphview.GraphViewStyle;
import com.zendavia.smartpillow.view.graphview.LineGraphView;
import com.zendavia.smartpillow2.R;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * mActivity, mSetting and TAG are inherited, not declared here. The header views live as long as
 * the fragment, while contentLayout is emptied and refilled with a day or month layout on each
 * rebuild, so the day and month view fields point at the latest inflation.
 */
public class SleepReportFragment extends BaseFragment {

	/**
	 * Values held in reportType; dTypes offers exactly these two in the type popup, and
	 * initReportType acts on no other value.
	 */
	public static final byte REPORT_DAY = 0;

	public static final byte REPORT_MONTH = 2;

	/**
	 * Read by initUI: when true it is cleared and a sync is started through ivSync after a 3000 ms
	 * delay, so one set starts one sync.
	 */
	public static boolean needDownloadReport = false;

	/**
	 * Graph kinds for createGraphView, which picks the y range and the shaded band from them;
	 * heart and breath rate get a band, the four event kinds a 0..3 range with an empty band.
	 */
	static final byte GRAPH_TYPE_HR = 0;

	static final byte GRAPH_TYPE_BR = 1;

	static final byte GRAPH_TYPE_BM = 2;

	static final byte GRAPH_TYPE_SN = 3;

	static final byte GRAPH_TYPE_LEAVEBED = 4;

	static final byte GRAPH_TYPE_BR_PAUSE = 5;

	private ScrollView scrollView;

	private BarChartView go2bedtimeChartView;

	private BarChartView leavebedtimeChartView;

	private BarChartView sleepEfficiencyChartView;

	private BarChartView leaveBedTimesChartView;

	private BarChartView asleepDurationChartView;

	private BarChartView bodyMoveTimesChartView;

	private BarChartView breathRateChartView;

	private BarChartView snoreChartView;

	private BarChartView heartRateChartView;

	private BarChartView breathPauseChartView;

	private ColumnChartView deepLightSleepChart;

	private ColumnChartData deepLightSleepData;

	private TextView tvFenXianTips;

	/**
	 * Text size used on both axes of the deep/light sleep column chart.
	 */
	private int chartLabelTextSize = 8;

	private LinearLayout fenxianTipsLayout, sleepStateChartLayout, leaveBedChartLayout, hrChartLayout, brChartLayout,
			bodyMoveChartLayout, snoreChartLayout, breathPauseChartLayout;

	/**
	 * Message codes for handler. Summary and detail codes come from the BLE callback, progress
	 * carries the percentage in arg1, and MSG_UPDATE_MONTH_DATA comes from the loader thread in
	 * findData.
	 */
	private static final byte MSG_DOWNLOAD_SUMMARY_SUCCESS = 1;

	private static final byte MSG_DOWNLOAD_SUMMARY_FAIL = 2;

	private static final byte MSG_DOWNLOAD_DETAIL_SUCCESS = 3;

	private static final byte MSG_DOWNLOAD_DETAIL_FAIL = 4;

	private static final byte MSG_DOWNLOAD_PROGRESS = 5;

	private static final byte MSG_UPDATE_MONTH_DATA = 6;

	private View headerLayout;

	private PopupWindow dayDatePop, monthDatePop;

	private View dayReportLayout, monthReportLayout;

	private LinearLayout contentLayout;

	private ImageView ivPre, ivNext, ivSync, ivDate, ivPreDate, ivNextDate, ivGo2BedTime, ivOnBedTime,
			ivDeepTime, ivLeaveBedCount, ivBodyMoveCount, ivSnoreCount, ivAvgBr, ivAvgHr, ivSleepEfficiency,
			ivGo2BedTimeLevel, ivLeaveBedTimeLevel, ivRemind, ivAsleepDuration;

	private TextView tvDate, tvGo2BedTime, tvOnBedTime, tvDeepTime, tvLeaveBedCount, tvBodyMoveCount, tvSnoreCount,
			tvAvgBr, tvAvgBr1, tvAvgHr, tvAvgHr1, tvReportType, tvScore, tvLevel, tvSleepTime, tvSleepDuration,
			tvWakeDuration, tvLightDuration, tvDeepDuration, tvRemind, tvSleepEfficiency, tvSleepXiaolv, tvTargetGo2BedTime, tvTargetLeaveBedTime,
			tvGo2BedTime1, tvLeaveBedTime1, tvAsleepDuration,
			tvDatePopTitle;

	private ProgressDialog loadDialog;

	/**
	 * Static, so the chosen view outlives this instance; setReportType, the type popup and a
	 * finished sync change it, and initReportType reads it.
	 */
	private static byte reportType = REPORT_DAY;

	private BleDevice device;

	/**
	 * Night shown by the day report; null gives the no-report layout. It also seeds the month when
	 * mYear is 0 and the date the day calendar opens on.
	 */
	private Analysis dayAnalysis;

	/**
	 * Month shown by the month report, mMonth zero-based like Calendar.MONTH, so 0 is January and
	 * 11 December. An mYear of 0 means none chosen yet, and initReportType then fills both.
	 */
	private int mYear, mMonth;

	private SummaryDao summaryDao;

	private DetailDao detailDao;

	private AnalysisDao analysisDao;

	/**
	 * Zero-based month numbers of the loaded year that have summaries, as loaded by findData;
	 * CalendarAdapter highlights a cell when this list contains its position.
	 */
	private List<Integer> monthData = null;

	private PopCalendarView calendarView;

	private CalendarAdapter mAdapter;

	/**
	 * Written on the findData thread and read on the UI thread after MSG_UPDATE_MONTH_DATA. The
	 * chart builders step through it together with days 1..N and move on only when the day
	 * matches, so it has to be sorted by day with at most one entry per day.
	 */
	private List<Analysis> monthAnalysis = null;

	/**
	 * Milliseconds the sync waits before querySummary: 3000 when initUI starts the sync itself,
	 * else 0. The posted runnable sets it back to 0 after use.
	 */
	private int downloadDelay = 0;

	/**
	 * timeFormat gives the HH:mm labels; yMdFormat gives the per-bar dates handed to the bar
	 * charts.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm"),
			yMdFormat = new SimpleDateFormat("yyyy-MM-dd");
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");

	/**
	 * Scratch lists refilled by each month bar builder after clearList. xLabels and values get one
	 * entry per day; valueLable, colors and yyMMdd get one per day only while unmatched analyses
	 * remain, so they can be shorter. The same five list objects serve every builder, and
	 * bindBarChartData reads valueLable and yyMMdd straight from these fields, so each builder
	 * binds before the next one clears them.
	 */
	private ArrayList<String> xLabels = new ArrayList<>(), yyMMdd = new ArrayList<>();

	private List<Float> values = new ArrayList<>();

	private ArrayList<String> valueLable = new ArrayList<>();

	private ArrayList<Integer> colors = new ArrayList<>();

	/**
	 * Brings results back from the BLE callback and the month loader thread; once isAdded is
	 * false, messages are dropped, so views are not touched after the fragment is detached.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isAdded()) {
				return;
			}
			// findData set monthAnalysis and monthData before sending this message.
			if (msg.what == MSG_UPDATE_MONTH_DATA) {
				loadDialog.dismiss();
				initMonthReport();
			} else if (msg.what == MSG_DOWNLOAD_PROGRESS) {
				// arg1 is 0..100, matching setMax(100) in initUI.
				progressDialog.setProgress(msg.arg1);
			} else if (msg.what == MSG_DOWNLOAD_SUMMARY_SUCCESS) {
				// The summary callback filled summList before sending this message; its size fixes
				// how many details are requested.
				final int len = summList.size();
				if (len > 0) {
					// A separate thread because the loop blocks on lock between requests; blocking
					// here would stall this handler, including the progress messages it must
					// deliver.
					new Thread() {
						@Override
						public void run() {
							LogUtil.log(TAG + " handler downlaod summery len:" + len);
							// Stops once a request failed.
							for (int i = 0; i < len && detailReplies == i; i++) {
								LogUtil.log(TAG + " handler start download detail-------i:" + i);
								// Detail requests are serialized. Each queryDetail is followed by
								// a wait on lock until the detail callback has counted its reply,
								// which may come before the wait starts. That keeps replies in
								// summList order, and the callback relies on that order to assign
								// start times by index.
								bleHelper.queryDetail(summList.get(i).getStartTime());
								synchronized (lock) {
									try {
										LogUtil.log(TAG + " handler before wait-------i:" + i);
										// A loop rather than one wait: it rechecks after a
										// spurious wakeup, and when the reply came early
										// detailReplies already exceeds i and no wait happens at
										// all.
										while (detailReplies == i) {
											lock.wait();
										}
										LogUtil.log(TAG + " handler after wait-------i:" + i);
									} catch (InterruptedException e) {
										// After an interrupt the for condition is tested with the
										// next i: if the reply is still missing, detailReplies
										// equals i, not i + 1, and the loop ends. With i = 2 and
										// detailReplies = 2, the next test compares 2 with 3 and
										// stops.
										e.printStackTrace();
										LogUtil.log(TAG + " handler waie exception-------e:" + e.getMessage() + ",i:"
												+ i);
									}
								}
								LogUtil.log(TAG + " handler wake-------i:" + i);
							}
						}
					}.start();
				} else {
					// No summaries means no detail request and so no reply that would close the
					// dialog; it is hidden here instead.
					Toast.makeText(mActivity, R.string.tips_download_no_data, Toast.LENGTH_SHORT).show();
					hideDialog();
				}
			} else if (msg.what == MSG_DOWNLOAD_SUMMARY_FAIL) {
				hideDialog();
				Toast.makeText(mActivity, R.string.tips_download_data_fail, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_DOWNLOAD_DETAIL_FAIL) {
				// The callback also calls endDetailWorker on this path, so the worker stops
				// waiting.
				hideDialog();
				Toast.makeText(mActivity, R.string.tips_download_data_fail, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_DOWNLOAD_DETAIL_SUCCESS) {
				hideDialog();
				// Shows the analysis of the last downloaded record, in the day report. anList is
				// appended in the same order as summList.
				if (!anList.isEmpty()) {
					dayAnalysis = anList.get(anList.size() - 1);
				}
				// A finished sync switches to the day report, whatever view was shown before.
				reportType = REPORT_DAY;
				initReportType();
			}
		}
	};

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");

	/**
	 * Ascending numeric order, used by getSelectableValue.
	 */
	private Comparator<Byte> comparator = new Comparator<Byte>() {
		@Override
		public int compare(Byte lhs, Byte rhs) {
			return lhs < rhs ? -1 : (lhs > rhs ? 1 : 0);
		}
	};

	/**
	 * Selecting a type in the popup stores it and rebuilds contentLayout for it.
	 */
	private ReportTypePop.OnTypeSelectedListener typeSelectedListener = new ReportTypePop.OnTypeSelectedListener() {
		@Override
		public void onTypeSelected(final byte dType) {
			reportType = dType;
			initReportType();
		}
	};

	/**
	 * Selectable report types. getSelectableValue removes the current type and appends it again,
	 * so the order of this static list changes with use while its contents stay the same.
	 */
	private static final ArrayList<Byte> dTypes = new ArrayList<>();

	private ReportTypePop popDeviceType;

	private BleHelper bleHelper;

	/**
	 * Sync progress dialog; onStateChanged takes its being shown as the sign that a sync is
	 * running, and only hideDialog dismisses it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Summaries of the current sync in the order the device sent them; reply n of the detail phase
	 * belongs to entry n.
	 */
	private List<Summary> summList = new ArrayList<>();

	/**
	 * Details and their analyses collected during a sync and saved together after the last reply.
	 * A reply with no samples adds to neither, so these lists can be shorter than summList.
	 */
	private List<Detail> detailList = new ArrayList<>();

	private List<Analysis> anList = new ArrayList<>();

	/**
	 * Monitor shared by the detail worker thread (which waits) and the BLE detail callback (which
	 * notifies). This fragment's own object, so no other code locks or notifies on it.
	 */
	private final Object lock = new Object();

	/**
	 * Detail replies of this sync so far, set under lock by the detail callback; -1 once a request
	 * failed. Reply n is paired with summary n, and the worker waits until its request is answered.
	 */
	private int detailReplies;

	static {
		dTypes.add(REPORT_DAY);
		dTypes.add(REPORT_MONTH);
	}

	/**
	 * Takes effect the next time initReportType runs; a view already shown is not rebuilt by this
	 * call.
	 */
	public static void setReportType(byte reportType) {
		SleepReportFragment.reportType = reportType;
	}

	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_sleepreport;
	}

	@Override
	protected void initData() {
		// Gets the BLE helper and the three DAO instances that the rest of the class uses through
		// these fields.
		popDeviceType = new ReportTypePop(mActivity);
		bleHelper = BleHelper.getInstance(mActivity);
		summaryDao = SummaryDao.getInstance(mActivity);
		detailDao = DetailDao.getInstance(mActivity);
		analysisDao = AnalysisDao.getInstance(mActivity);
	}

	/**
	 * Finds only the header views that stay for the fragment's life; report views are looked up
	 * after their layouts are inflated.
	 */
	@Override
	protected void findView(View view) {
		headerLayout = view.findViewById(R.id.layout_header);
		contentLayout = (LinearLayout) view.findViewById(R.id.layout_report);
		tvReportType = (TextView) view.findViewById(R.id.tv_report_type);
		ivDate = (ImageView) view.findViewById(R.id.iv_cal);
		ivSync = (ImageView) view.findViewById(R.id.iv_sync);
	}

	/**
	 * Must run after layout_report_day has been inflated into contentLayout; the fields are
	 * rebound on each rebuild because the old views were removed.
	 */
	private void findDayReportView(View view) {
		tvScore = (TextView) view.findViewById(R.id.tv_sleep_score);
		tvLevel = (TextView) view.findViewById(R.id.tv_sleep_level);
		tvSleepTime = (TextView) view.findViewById(R.id.tv_sleep_time);
		tvSleepDuration = (TextView) view.findViewById(R.id.tv_sleep_duration);

		ivGo2BedTime = (ImageView) view.findViewById(R.id.iv_go2bed_time);
		ivOnBedTime = (ImageView) view.findViewById(R.id.iv_onbed_time);
		ivDeepTime = (ImageView) view.findViewById(R.id.iv_deep_time);
		ivLeaveBedCount = (ImageView) view.findViewById(R.id.iv_leave_bed);
		ivBodyMoveCount = (ImageView) view.findViewById(R.id.iv_body_move);
		ivSnoreCount = (ImageView) view.findViewById(R.id.iv_snore_count);
		ivAvgBr = (ImageView) view.findViewById(R.id.iv_avg_br);
		ivAvgHr = (ImageView) view.findViewById(R.id.iv_avg_hr);
		ivSleepEfficiency = (ImageView) view.findViewById(R.id.iv_sleep_efficiency);
		ivGo2BedTimeLevel = (ImageView) view.findViewById(R.id.iv_go2bed_time_level);
		ivLeaveBedTimeLevel = (ImageView) view.findViewById(R.id.iv_leavebed_time_level);

		tvGo2BedTime = (TextView) view.findViewById(R.id.tv_go2bed_time);
		tvOnBedTime = (TextView) view.findViewById(R.id.tv_onbed_time);
		tvDeepTime = (TextView) view.findViewById(R.id.tv_deep_time);
		tvLeaveBedCount = (TextView) view.findViewById(R.id.tv_leave_bed);
		tvBodyMoveCount = (TextView) view.findViewById(R.id.tv_body_move);
		tvSnoreCount = (TextView) view.findViewById(R.id.tv_snore_count);
		tvAvgBr = (TextView) view.findViewById(R.id.tv_avg_br);
		tvAvgHr = (TextView) view.findViewById(R.id.tv_avg_hr);
		tvAvgHr1 = (TextView) view.findViewById(R.id.tv_avg_hr1);
		tvAvgBr1 = (TextView) view.findViewById(R.id.tv_avg_br1);
		tvWakeDuration = (TextView) view.findViewById(R.id.tv_wake_duration);
		tvLightDuration = (TextView) view.findViewById(R.id.tv_light_duration);
		tvDeepDuration = (TextView) view.findViewById(R.id.tv_deep_duration);
		ivRemind = (ImageView) view.findViewById(R.id.iv_remind);
		tvRemind = (TextView) view.findViewById(R.id.tv_remind);
		tvSleepEfficiency = (TextView) view.findViewById(R.id.tv_sleep_efficiency);
		tvSleepXiaolv = (TextView) view.findViewById(R.id.tv_sleep_xiaolv);

		tvTargetGo2BedTime = (TextView) view.findViewById(R.id.tv_target_go2bedtime);
		tvTargetLeaveBedTime = (TextView) view.findViewById(R.id.tv_target_leavebedtime);

		tvGo2BedTime1 = (TextView) view.findViewById(R.id.tv_go2bed_time1);
		tvLeaveBedTime1 = (TextView) view.findViewById(R.id.tv_leavebed_time1);

		tvAsleepDuration = (TextView) view.findViewById(R.id.tv_asleep_duration);
		ivAsleepDuration = (ImageView) view.findViewById(R.id.iv_asleep_duration_level);

		leaveBedChartLayout = (LinearLayout) view.findViewById(R.id.layout_leavebed_chart);
		hrChartLayout = (LinearLayout) view.findViewById(R.id.layout_hr_chart);
		brChartLayout = (LinearLayout) view.findViewById(R.id.layout_br_chart);
		bodyMoveChartLayout = (LinearLayout) view.findViewById(R.id.layout_bodymove_chart);
		snoreChartLayout = (LinearLayout) view.findViewById(R.id.layout_snore_chart);
		breathPauseChartLayout = (LinearLayout) view.findViewById(R.id.layout_br_pause);
		sleepStateChartLayout = (LinearLayout) view.findViewById(R.id.layout_sleepstate_chart);
		fenxianTipsLayout = (LinearLayout) view.findViewById(R.id.layout_fenxian_tips);
	}

	/**
	 * Binds the date bar of the layout just inflated. The day form formats a start time in
	 * seconds; the month form prints the year and month + 1, so month 0 reads 01 and month 11
	 * reads 12.
	 */
	private void initDateView(View view, boolean isDayReport, int startTime, int year, int month) {
		ivPre = (ImageView) view.findViewById(R.id.iv_pre);
		ivNext = (ImageView) view.findViewById(R.id.iv_next);
		tvDate = (TextView) view.findViewById(R.id.tv_date);
		tvDate.setOnClickListener(this);
		ivPre.setOnClickListener(this);
		ivNext.setOnClickListener(this);
		if (isDayReport) {
			// Multiplying by 1000L widens to long first, so large second counts do not overflow
			// int.
			tvDate.setText(StringUtil.SIMPLE_DATE_FORMAT.format(new Date(startTime * 1000L)));
		} else {
			tvDate.setText(String.format("%4d-%02d", year, month + 1));
		}
	}

	/**
	 * Must run after layout_report_month is inflated; each bar chart is handed the enclosing
	 * ScrollView.
	 */
	private void findMonthReportView(View view) {
		scrollView = (ScrollView) view.findViewById(R.id.scrollview);
		go2bedtimeChartView = (BarChartView) view.findViewById(R.id.chartview_go2bed_time);
		leavebedtimeChartView = (BarChartView) view.findViewById(R.id.chartview_leavebed_time);
		sleepEfficiencyChartView = (BarChartView) view.findViewById(R.id.chartview_sleep_efficiency);
		leaveBedTimesChartView = (BarChartView) view.findViewById(R.id.chartview_leavebed_times);
		asleepDurationChartView = (BarChartView) view.findViewById(R.id.chartview_asleep_time);
		bodyMoveTimesChartView = (BarChartView) view.findViewById(R.id.chartview_bodymove_times);
		breathRateChartView = (BarChartView) view.findViewById(R.id.chartview_br);
		snoreChartView = (BarChartView) view.findViewById(R.id.chartview_snore);
		heartRateChartView = (BarChartView) view.findViewById(R.id.chartview_hr);
		breathPauseChartView = (BarChartView) view.findViewById(R.id.chartview_breath_pause);
		deepLightSleepChart = (ColumnChartView) view.findViewById(R.id.chart_deep_light_sleep);
		tvFenXianTips = (TextView) view.findViewById(R.id.tv_fenxian_tips);

		go2bedtimeChartView.setScrollView(scrollView);
		leavebedtimeChartView.setScrollView(scrollView);
		sleepEfficiencyChartView.setScrollView(scrollView);
		leaveBedTimesChartView.setScrollView(scrollView);
		asleepDurationChartView.setScrollView(scrollView);
		bodyMoveTimesChartView.setScrollView(scrollView);
		breathRateChartView.setScrollView(scrollView);
		snoreChartView.setScrollView(scrollView);
		heartRateChartView.setScrollView(scrollView);
		breathPauseChartView.setScrollView(scrollView);
	}

	@Override
	protected void initListener() {
		popDeviceType.setTypeSelectedListener(typeSelectedListener);
		tvReportType.setOnClickListener(this);
		ivDate.setOnClickListener(this);
		ivSync.setOnClickListener(this);
	}

	/**
	 * Loads the latest analysis for the user's device, builds the non-cancelable sync and loading
	 * dialogs, then draws the report for reportType; a pending download request is started last,
	 * once the views exist.
	 */
	@Override
	protected void initUI() {
		device = GlobalInfo.getUserDevice();
		if (device != null) {
			dayAnalysis = analysisDao.getLastAnalysis(device.getSn());
		}
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setIcon(android.R.drawable.ic_dialog_info);
		progressDialog.setTitle(R.string.title_download_history_data);
		progressDialog.setMessage(getString(R.string.msg_download_history_data));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		loadDialog = new ProgressDialog(mActivity);
		loadDialog.setIcon(android.R.drawable.ic_dialog_info);
		loadDialog.setTitle(R.string.month_report);
		loadDialog.setMessage(getString(R.string.tips_loading_data));
		loadDialog.setCancelable(false);
		loadDialog.setCanceledOnTouchOutside(false);
		initReportType();
		LogUtil.log(TAG + " initUI---------needDownloadReport:" + needDownloadReport);
		if (needDownloadReport) {
			needDownloadReport = false;
			downloadDelay = 3000;
			// performClick goes through onClick, so the same device and connection check applies,
			// and downloadDelay is already 3000 when the click posts the query.
			ivSync.performClick();
		} else {
			downloadDelay = 0;
		}
	}

	/**
	 * Feeds one month series to a BarChartView. drawMask with areaBottom and areaTop shade a
	 * target band in chart units, maxValue is the top of the scale, and valueLable and yyMMdd come
	 * from the shared fields rather than parameters.
	 */
	private void bindBarChartData(ArrayList<String> yLabels, List<Float> stepList, List<String> date,
								   BarChartView chartView, boolean drawMask, String areaLabel, int areaTop, int areaBottom, int maxValue, boolean isDrawBar, ArrayList<Integer> colors) {
		// One entity per value, named by its index, with the value first and zeros in the other
		// two slots.
		List<BarChartEntity> datas = new ArrayList<BarChartEntity>();
		for (int i = 0; i < stepList.size(); i++) {
			if (i < stepList.size()) {
				datas.add(new BarChartEntity(String.valueOf(i), new Float[]{stepList.get(i), 0f, 0f}));
			} else {
				datas.add(new BarChartEntity(String.valueOf(i), new Float[]{0f, 0f, 0f}));
			}
		}
		// Bar taps get an empty listener, so a tap does nothing here.
		chartView.setOnItemBarClickListener(new BarChartView.OnItemBarClickListener() {
			@Override
			public void onClick(int position) {
			}
		});
		chartView.setData(datas, new int[]{Color.GREEN}, "", "");
		chartView.setWeekDateList(date);
		chartView.setSportMode(true);
		chartView.setdrawAppropriateRec(drawMask, areaLabel, areaTop, areaBottom, yLabels, maxValue, false, valueLable, yyMMdd, isDrawBar);
		chartView.setCustomPointColor(colors);
		chartView.invalidate();
	}

	/**
	 * With attachToRoot true, inflate returns contentLayout itself, so the lookups that follow
	 * search the whole content area. Without an analysis the no-report layout shows the date from
	 * TimeUtil.getCurrentTimeInt.
	 */
	private void initDayReport() {
		if (!isAdded()) {
			return;
		}
		contentLayout.removeAllViews();
		if (dayAnalysis != null) {
			dayReportLayout = mActivity.getLayoutInflater().inflate(R.layout.layout_report_day, contentLayout, true);
			initDateView(dayReportLayout, true, dayAnalysis.getDayTime(), 0, 0);
			findDayReportView(dayReportLayout);
			initDayReportView(dayAnalysis);
		} else {
			View root = mActivity.getLayoutInflater().inflate(R.layout.layout_no_report_tips, contentLayout, true);
			initDateView(root, true, TimeUtil.getCurrentTimeInt(), 0, 0);
		}
	}

	/**
	 * The loading dialog shown here is dismissed by the handler when findData reports back, on the
	 * data and no-data paths alike.
	 */
	private void queryMonthReport() {
		if (!isAdded()) {
			return;
		}
		loadDialog.show();
		findData(mYear, mMonth);
	}

	/**
	 * Runs on the UI thread after findData; a null or empty monthAnalysis gives the no-report
	 * layout with the chosen month.
	 */
	private void initMonthReport() {
		if (!isAdded()) {
			return;
		}
		contentLayout.removeAllViews();
		if (monthAnalysis != null && monthAnalysis.size() > 0) {
			LogUtil.log(TAG + " initMonthReport size:" + monthAnalysis.size());
			monthReportLayout = mActivity.getLayoutInflater().inflate(R.layout.layout_report_month, contentLayout, true);
			monthReportLayout.findViewById(R.id.layout_date).setBackgroundColor(getResources().getColor(R.color.tabbar_bg));
			initDateView(monthReportLayout, false, 0, mYear, mMonth);
			findMonthReportView(monthReportLayout);
			initMonthReportView();
		} else {
			LogUtil.log(TAG + " initMonthReport no data");
			View root = mActivity.getLayoutInflater().inflate(R.layout.layout_no_report_tips, contentLayout, true);
			initDateView(root, false, 0, mYear, mMonth);
		}
	}

	/**
	 * Fills the day report from one Analysis and the Detail stored for the same SN and start time;
	 * durations are in minutes and times in seconds.
	 */
	private void initDayReportView(Analysis analysis) {
		tvDate.setText(StringUtil.SIMPLE_DATE_FORMAT.format(new Date(analysis.getDayTime() * 1000L)));

		LogUtil.log(TAG + " initDayReportView score:" + analysis.getScore() + ",bestQuota:" + analysis.getBestQuota()
				+ ",worstQuota:" + analysis.getWorstQuota());
		int color = SleepUtil.getReportColor(mActivity, analysis.getScore());
		tvScore.setTextColor(color);
		tvScore.setText(String.valueOf(analysis.getScore()));
		tvScore.setTextColor(color);
		tvLevel.setText(SleepUtil.getSleepLevel(mActivity, analysis.getScore()));
		// Duration is in minutes: 455 gives 7 h 35 min. The first span enlarges the hour digits,
		// so the formatted string has to start with the hour; the second finds the minute digits
		// with lastIndexOf, so with 7 h 7 min the second 7 is the one enlarged.
		int hour = analysis.getDuration() / 60;
		int minute = analysis.getDuration() % 60;
		String str = getString(R.string.sleep_duration_, hour, minute);
		SpannableString span = new SpannableString(str);
		span.setSpan(new AbsoluteSizeSpan(30, true), 0, String.valueOf(hour).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
		int idx = str.lastIndexOf(String.valueOf(minute));
		span.setSpan(new AbsoluteSizeSpan(30, true), idx, idx + String.valueOf(minute).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
		tvSleepDuration.setText(span);
		// Reset before the rating helpers below, each of which adds one for a metric rated
		// ic_warn.
		unQualifiedCount = 0;
		int stime = analysis.getStartTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(stime * 1000L);
		String st = timeFormat.format(cal.getTime());
		// End time is start plus duration minutes: 23:10 plus 455 min shows 23:10~06:45.
		cal.add(Calendar.MINUTE, analysis.getDuration());
		String se = timeFormat.format(cal.getTime());
		tvSleepTime.setText(st + "~" + se);
		int wakeDuration = analysis.getAwakeTime();
		int wakeH = wakeDuration / 60;
		int wakeM = wakeDuration % 60;
		tvWakeDuration.setText(getString(R.string.sleep_duration_, wakeH, wakeM));
		int lightDuration = analysis.getLightTime();
		int lightH = lightDuration / 60;
		int lightM = lightDuration % 60;
		tvLightDuration.setText(getString(R.string.sleep_duration_, lightH, lightM));
		int deepDuration = analysis.getDeepTime();
		int deepH = deepDuration / 60;
		int deepM = deepDuration % 60;
		tvDeepDuration.setText(getString(R.string.sleep_duration_, deepH, deepM));

		initGo2BedTimeView(analysis);
		initOnBedTimeView(analysis);
		initDeepTimeView(analysis);
		initLeaveBedCountView(analysis);
		initBodyMoveView(analysis);
		initSnoreView(analysis);
		initAvgBrView(analysis);
		initAvgHrView(analysis);
		initSleepEfficiencyView(analysis);
		if (unQualifiedCount > 0) {
			ivRemind.setVisibility(View.VISIBLE);
			tvRemind.setText(getString(R.string.sleep_remind, unQualifiedCount));
		} else {
			ivRemind.setVisibility(View.GONE);
			tvRemind.setText(R.string.zan_wu);
		}

		// Target bed and rise times from settings; an hour of -1 means unset and shows the not_set
		// text with no mark.
		int go2bedH = mSetting.getInt("go2bed_time_h", -1);
		int go2bedM = mSetting.getInt("go2bed_time_m", -1);
		int leaveBedH = mSetting.getInt("leavebed_time_h", -1);
		int leaveBedM = mSetting.getInt("leavebed_time_m", -1);

		String go2BedTime;
		if (go2bedH == -1) {
			go2BedTime = getString(R.string.not_set);
		} else {
			go2BedTime = TimeUtil.formatMinute(go2bedH, go2bedM);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(analysis.getStartTime() * 1000L);
			calendar.set(Calendar.HOUR_OF_DAY, go2bedH);
			calendar.set(Calendar.MINUTE, go2bedM);
			int t = (int) (calendar.getTimeInMillis() / 1000);
			// The target time is placed on the start's calendar day, and the distance is taken
			// round the clock, so a 00:30 start is 5400 s from a 23:00 target. The mark shows when
			// the start is 3600 s or more away from it: a 23:30 start against a 22:00 target is
			// 5400 s.
			int d = Math.abs(analysis.getStartTime() - t);
			if (Math.min(d, 86400 - d) >= 3600) {
				ivGo2BedTimeLevel.setVisibility(View.VISIBLE);
			} else {
				ivGo2BedTimeLevel.setVisibility(View.INVISIBLE);
			}
		}
		String leaveBedTime;
		if (leaveBedH == -1) {
			leaveBedTime = getString(R.string.not_set);
		} else {
			leaveBedTime = TimeUtil.formatMinute(leaveBedH, leaveBedM);
			// Rise time is start plus duration. The target is set on that same day and compared by
			// plain difference: leaving at 07:10 against an 08:30 target is 4800 s, so the mark
			// shows.
			int leaveBedT = analysis.getStartTime() + analysis.getDuration() * 60;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(leaveBedT * 1000L);
			calendar.set(Calendar.HOUR_OF_DAY, leaveBedH);
			calendar.set(Calendar.MINUTE, leaveBedM);
			int t = (int) (calendar.getTimeInMillis() / 1000);
			if (Math.abs(leaveBedT - t) >= 3600) {
				ivLeaveBedTimeLevel.setVisibility(View.VISIBLE);
			} else {
				ivLeaveBedTimeLevel.setVisibility(View.INVISIBLE);
			}
		}
		int asleepDuration = analysis.getAsleepTime();
		tvAsleepDuration.setText(getString(R.string.minute_, asleepDuration));
		// Under 30 minutes to fall asleep is green; 30 or more is red.
		if (asleepDuration < 30) {
			ivAsleepDuration.setImageResource(R.drawable.iv_green);
		} else {
			ivAsleepDuration.setImageResource(R.drawable.iv_red);
		}

		tvTargetGo2BedTime.setText(getString(R.string.target_go2bed_time, go2BedTime));
		tvTargetLeaveBedTime.setText(getString(R.string.target_leavebed_time, leaveBedTime));

		tvGo2BedTime1.setText(timeFormat.format(new Date(analysis.getStartTime() * 1000L)));
		tvLeaveBedTime1
				.setText(timeFormat.format(new Date((analysis.getStartTime() + analysis.getDuration() * 60) * 1000L)));

		String avgHr = getString(R.string.avg_heart_rate) + analysis.getAvgHr();
		tvAvgHr1.setText(avgHr);
		String avgBr = getString(R.string.avg_breath_rate) + analysis.getAvgBr();
		tvAvgBr1.setText(avgBr);

		GraphViewData[] mainData;
		GraphViewData min = null, max = null;
		// The graphs below use this Detail without a null check, so a Detail has to be stored for
		// every analysis shown.
		Detail detail = detailDao.getDetail(analysis.getSN(), analysis.getStartTime());

		// Leave-bed trace: 0 while SleepUtil reports leaving the bed, 3 otherwise. After such a
		// run, samples stay at 0 until the run counter passes 3: a 2-sample run is followed by 2
		// more zeros (counter 3, then 4) before returning to 3, while a run of 5 returns at once.
		GraphViewData[] leaveBedGraphData = new GraphViewData[detail.getStatus().length];
		boolean leaveBedFlag = false;
		int leaveBedCount = 0;
		for (int i = 0; i < leaveBedGraphData.length; i++) {
			byte value = detail.getStatus()[i];
			if (SleepUtil.isLeaveBed(detail.getHeartRate()[i], detail.getBreathRate()[i], value)) {
				leaveBedGraphData[i] = new GraphViewData(i, 0f);
				leaveBedFlag = true;
				leaveBedCount++;
			} else if (leaveBedFlag) {
				if (leaveBedCount <= 3) {
					leaveBedCount++;
					leaveBedGraphData[i] = new GraphViewData(i, 0f);
				} else {
					leaveBedFlag = false;
					leaveBedCount = 0;
					leaveBedGraphData[i] = new GraphViewData(i, 3f);
				}
			} else {
				leaveBedGraphData[i] = new GraphViewData(i, 3f);
			}
			// min skips later zero values while max takes any; both go to setBorderData. With only
			// 0 and 3 here, min is 3 unless the first sample is 0.
			if (i == 0) {
				min = leaveBedGraphData[i];
				max = leaveBedGraphData[i];
			} else {
				if (min.valueY > leaveBedGraphData[i].valueY && leaveBedGraphData[i].valueY != 0) {
					min = leaveBedGraphData[i];
				}
				if (max.valueY < leaveBedGraphData[i].valueY) {
					max = leaveBedGraphData[i];
				}
			}
		}
		LineGraphView leaveBedGraphView = createGraphView(GRAPH_TYPE_LEAVEBED, detail.getStartTime(), leaveBedGraphData, min, max);
		// Four vertical labels, matching the four label slots set in createGraphView, with the two
		// middle ones blank.
		leaveBedGraphView.setVerticalLabels(new String[]{getString(R.string.in_bed), "", "", getString(R.string.sleep_state_leave_bed)});
		leaveBedChartLayout.addView(leaveBedGraphView);


		// Raw per-sample heart rates; min and max are picked the same way as above.
		mainData = new GraphViewData[detail.getHeartRate().length];
		for (int i = 0; i < mainData.length; i++) {
			double value = detail.getHeartRate()[i];
			mainData[i] = new GraphViewData(i, value);
			if (i == 0) {
				min = mainData[i];
				max = mainData[i];
			} else {
				if (min.valueY > mainData[i].valueY && mainData[i].valueY != 0) {
					min = mainData[i];
				}
				if (max.valueY < mainData[i].valueY) {
					max = mainData[i];
				}
			}
		}
		LineGraphView hrGraphView = createGraphView(GRAPH_TYPE_HR, detail.getStartTime(), mainData, min, max);
		hrChartLayout.addView(hrGraphView);

		mainData = new GraphViewData[detail.getBreathRate().length];
		for (int i = 0; i < mainData.length; i++) {
			double value = detail.getBreathRate()[i];
			mainData[i] = new GraphViewData(i, value);
			if (i == 0) {
				min = mainData[i];
				max = mainData[i];
			} else {
				if (min.valueY > mainData[i].valueY && mainData[i].valueY != 0) {
					min = mainData[i];
				}
				if (max.valueY < mainData[i].valueY) {
					max = mainData[i];
				}
			}
		}
		LineGraphView brGraphView = createGraphView(GRAPH_TYPE_BR, detail.getStartTime(), mainData, min, max);
		brChartLayout.addView(brGraphView);

		// Body movement here and snoring below are 1 where SleepUtil flags the sample and 0
		// elsewhere.
		mainData = new GraphViewData[detail.getStatus().length];
		for (int i = 0; i < mainData.length; i++) {
			if (SleepUtil.isTurnOver(detail.getStatus()[i])) {
				mainData[i] = new GraphViewData(i, 1);
			} else {
				mainData[i] = new GraphViewData(i, 0);
			}
			if (i == 0) {
				min = mainData[i];
				max = mainData[i];
			} else {
				if (min.valueY > mainData[i].valueY && mainData[i].valueY != 0) {
					min = mainData[i];
				}
				if (max.valueY < mainData[i].valueY) {
					max = mainData[i];
				}
			}
		}
		LineGraphView bmGraphView = createGraphView(GRAPH_TYPE_BM, detail.getStartTime(), mainData, min, max);
		bodyMoveChartLayout.addView(bmGraphView);

		mainData = new GraphViewData[detail.getStatus().length];
		for (int i = 0; i < mainData.length; i++) {
			if (SleepUtil.isSnore(detail.getStatus()[i])) {
				mainData[i] = new GraphViewData(i, 1);
			} else {
				mainData[i] = new GraphViewData(i, 0);
			}
			if (i == 0) {
				min = mainData[i];
				max = mainData[i];
			} else {
				if (min.valueY > mainData[i].valueY && mainData[i].valueY != 0) {
					min = mainData[i];
				}
				if (max.valueY < mainData[i].valueY) {
					max = mainData[i];
				}
			}
		}
		LineGraphView snGraphView = createGraphView(GRAPH_TYPE_SN, detail.getStartTime(), mainData, min, max);
		snoreChartLayout.addView(snGraphView);

		// One tip per breath-pause sample. cal is reset to the night's start, month and day are
		// read, then i minutes are added for the hour and minute, so sample i is taken as i
		// minutes after the start.
		List<String> fenxianTips = new ArrayList<>();
		GraphViewData[] brPauseGraphData = new GraphViewData[detail.getStatus().length];
		for (int i = 0; i < brPauseGraphData.length; i++) {
			byte value = detail.getStatus()[i];
			if (SleepUtil.isBreathPause(detail.getHeartRate()[i], detail.getBreathRate()[i], value)) {
				brPauseGraphData[i] = new GraphViewData(i, 1);
				cal.clear();
				cal.setTimeInMillis(stime * 1000L);
				int m = cal.get(Calendar.MONTH) + 1;
				int day = cal.get(Calendar.DAY_OF_MONTH);
				cal.add(Calendar.MINUTE, i);
				int h = cal.get(Calendar.HOUR_OF_DAY);
				int m0 = cal.get(Calendar.MINUTE);
				String tips = getString(R.string.fenxian_remind, m, day, h, m0, 10);
				fenxianTips.add(tips);
			} else {
				brPauseGraphData[i] = new GraphViewData(i, 0);
			}
		}
		// No min or max is passed for this trace; it is drawn as data points without the filled
		// background.
		LineGraphView brPauseGraphView = createGraphView(GRAPH_TYPE_BR_PAUSE, detail.getStartTime(), brPauseGraphData, null, null);
		brPauseGraphView.setDrawBackground(false);
		brPauseGraphView.setDataPointsRadius(getResources().getDimensionPixelSize(R.dimen.chart_point_radius));
		brPauseGraphView.setDrawDataPoints(true);
		breathPauseChartLayout.addView(brPauseGraphView);
		// Without tips a single no-pause entry is inflated straight into fenxianTipsLayout;
		// otherwise each tip gets its own view, inflated detached and then added.
		if (fenxianTips.size() == 0) {
			View view = mActivity.getLayoutInflater().inflate(R.layout.layout_fenxian_tips, fenxianTipsLayout, true);
			TextView tvTips = (TextView) view.findViewById(R.id.tv_fenxian_tips);
			tvTips.setText(R.string.fenxian_remind_none);
		} else {
			for (String tip : fenxianTips) {
				View view = mActivity.getLayoutInflater().inflate(R.layout.layout_fenxian_tips, null, false);
				TextView tvTips = (TextView) view.findViewById(R.id.tv_fenxian_tips);
				tvTips.setText(tip);
				fenxianTipsLayout.addView(view);
			}
		}

		// Sleep state curve with 60 x units per sample; getSleepGraphData returns null when the
		// detail or the sleep states are empty, which the viewport and label code below handles.
		// The points field it fills is handed to setMainPoint.
		GraphViewData[] sleepStateGraphData = getSleepGraphData(detail, analysis, 60, 0);
		// Line width of 0.8 dp in pixels, truncated to a whole pixel count.
		int think = (int) (DensityUtil.dip2px(getActivity(), 1f) * 0.8);
		LineGraphView sleepStateGraphView = new LineGraphView(getActivity(), "");
		GraphViewSeries series = new GraphViewSeries("",
				new GraphViewSeries.GraphViewSeriesStyle(getResources().getColor(
						R.color.sleep_state_chart_strake), think), sleepStateGraphData);
		sleepStateGraphView.addSeries(series);
		sleepStateGraphView.isMySelft = true;
		if (sleepStateGraphData != null && sleepStateGraphData.length > 0) {
			sleepStateGraphView.setViewPort(sleepStateGraphData[0].getX(),
					sleepStateGraphData[sleepStateGraphData.length - 1].getX());
		} else
			sleepStateGraphView.setViewPort(0, 10);
		sleepStateGraphView.setRealViewportSize(analysis.getSleepState().length);

		// getSleepGraphData maps a state s to y = 1 - s, so states 0 to 3 land between 1 and -2.
		sleepStateGraphView.setMinMaxY(-2, 1);
		sleepStateGraphView.setVerticalLabels(new String[]{"", getString(R.string.sleep_wake), getString(R.string.sleep_light),
				getString(R.string.sleep_deep)});
		sleepStateGraphView.setBeginAndOffset(detail.getStartTime(), TimeUtil.GetTimeZone(), 0);
		sleepStateGraphView.setScalable(false);
		sleepStateGraphView.setScrollable(false);
		sleepStateGraphView.setShowLegend(false);
		sleepStateGraphView.setMainPoint(points);
		sleepStateGraphView.setDrawBackground(true);
		sleepStateGraphView.testVLabel = "wake";
		if (sleepStateGraphData == null || sleepStateGraphData.length == 0) {
			sleepStateGraphView.setHorizontalLabels(new String[]{"1", "2", "3", "4", "5", "6", "7"});
		}
		GraphViewStyle gvs = sleepStateGraphView.getGraphViewStyle();
		gvs.setVerticalLabelsAlign(Paint.Align.CENTER);
		gvs.setTextSize(DensityUtil.sp2px(getActivity(), 12.0f));
		gvs.setLegendBorder(DensityUtil.dip2px(getActivity(), 12));
		gvs.setNumVerticalLabels(3);
		gvs.setVerticalLabelsWidth(DensityUtil.dip2px(getActivity(), 40.0f));
		gvs.setNumHorizontalLabels(7);
		gvs.setLegendWidth(DensityUtil.dip2px(getActivity(), 30));
		sleepStateChartLayout.addView(sleepStateGraphView);
	}

	/**
	 * Rates bedtime against marks on the start's own calendar day. 23:10 is after 22:00 and gives
	 * ic_poor; 02:00 lies between 00:00 and 08:00, gives ic_warn and is counted; 20:00 gives
	 * ic_good. From 08:00 to 18:00, and exactly at 00:00:00, 18:00:00 or 22:00:00, iconRes stays
	 * 0.
	 */
	private void initGo2BedTimeView(Analysis analysis) {
		int stime = analysis.getStartTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(stime * 1000L);
		tvGo2BedTime.setText(timeFormat.format(cal.getTime()));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		int h0 = (int) (cal.getTimeInMillis() / 1000);
		cal.set(Calendar.HOUR_OF_DAY, 8);
		int h8 = (int) (cal.getTimeInMillis() / 1000);
		cal.set(Calendar.HOUR_OF_DAY, 18);
		int h18 = (int) (cal.getTimeInMillis() / 1000);
		cal.set(Calendar.HOUR_OF_DAY, 22);
		int h22 = (int) (cal.getTimeInMillis() / 1000);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		int h24 = (int) (cal.getTimeInMillis() / 1000);
		int iconRes = 0;
		if (stime > h22 && stime <= h24) {
			iconRes = R.drawable.ic_poor;
		} else if (stime > h0 && stime < h8) {
			iconRes = R.drawable.ic_warn;
			unQualifiedCount++;
		} else if (stime > h18 && stime < h22) {
			iconRes = R.drawable.ic_good;
		}
		ivGo2BedTime.setImageResource(iconRes);
	}

	/**
	 * Time on bed is duration minus the stored leave count: 455 - 2 = 453 min gives ic_good.
	 * Thresholds are 420 and up good, 300 to 419 poor, 180 to 299 warn and counted; below 180
	 * iconRes stays 0.
	 */
	private void initOnBedTimeView(Analysis analysis) {
		int onBedTime = analysis.getDuration() - analysis.getLeavePillowCount();
		int hour = onBedTime / 60;
		int minute = onBedTime % 60;
		String str = getString(R.string.sleep_duration_, hour, minute);
		SpannableString span = new SpannableString(str);
		span.setSpan(new AbsoluteSizeSpan(14, true), 0, String.valueOf(hour).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
		int idx = str.lastIndexOf(String.valueOf(minute));
		span.setSpan(new AbsoluteSizeSpan(14, true), idx, idx + String.valueOf(minute).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
		tvOnBedTime.setText(span);
		int iconRes = 0;
		if (onBedTime >= 420) {
			iconRes = R.drawable.ic_good;
		} else if (onBedTime >= 300 && onBedTime < 420) {
			iconRes = R.drawable.ic_poor;
		} else if (onBedTime >= 180 && onBedTime < 300) {
			iconRes = R.drawable.ic_warn;
			unQualifiedCount++;
		}
		ivOnBedTime.setImageResource(iconRes);
	}

	/**
	 * Deep share in percent, rounded: 90 of 455 min is 19.78, rounded to 20, so ic_good; under 10
	 * is warn and counted. A zero duration makes the float quotient NaN or infinite, which
	 * Math.round turns into 0 or Integer.MAX_VALUE.
	 */
	private void initDeepTimeView(Analysis analysis) {
		int deepDuration = analysis.getDeepTime();
		int deepH = deepDuration / 60;
		int deepM = deepDuration % 60;
		String str = getString(R.string.sleep_duration_, deepH, deepM);
		SpannableString span = new SpannableString(str);
		span.setSpan(new AbsoluteSizeSpan(14, true), 0, String.valueOf(deepH).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
		int idx = str.lastIndexOf(String.valueOf(deepM));
		span.setSpan(new AbsoluteSizeSpan(14, true), idx, idx + String.valueOf(deepM).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
		tvDeepTime.setText(span);
		int iconRes = 0;
		int per = Math.round(((float) deepDuration) / (float) analysis.getDuration() * 100f);
		if (per >= 20) {
			iconRes = R.drawable.ic_good;
		} else if (per >= 10 && per < 20) {
			iconRes = R.drawable.ic_poor;
		} else if (per < 10) {
			iconRes = R.drawable.ic_warn;
			unQualifiedCount++;
		}
		ivDeepTime.setImageResource(iconRes);
	}

	/**
	 * Leave count up to 1 is good, 2 to 5 poor, above 5 warn and counted.
	 */
	private void initLeaveBedCountView(Analysis analysis) {
		String timesUnit = getString(R.string.times);
		String str = analysis.getLeavePillowCount() + timesUnit;
		SpannableString span = new SpannableString(str);
		span.setSpan(new AbsoluteSizeSpan(14, true), 0, String.valueOf(analysis.getLeavePillowCount()).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
		tvLeaveBedCount.setText(span);
		int iconRes = 0;
		int per = analysis.getLeavePillowCount();
		if (per <= 1) {
			iconRes = R.drawable.ic_good;
		} else if (per >= 2 && per <= 5) {
			iconRes = R.drawable.ic_poor;
		} else if (per > 5) {
			iconRes = R.drawable.ic_warn;
			unQualifiedCount++;
		}
		ivLeaveBedCount.setImageResource(iconRes);
	}

	/**
	 * Turnovers up to 120 are good, 121 to 200 poor, above 200 warn and counted.
	 */
	private void initBodyMoveView(Analysis analysis) {
		String timesUnit = getString(R.string.times);
		String str = analysis.getTurnOverCount() + timesUnit;
		SpannableString span = new SpannableString(str);
		span.setSpan(new AbsoluteSizeSpan(14, true), 0, String.valueOf(analysis.getTurnOverCount()).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
		tvBodyMoveCount.setText(span);
		int iconRes = 0;
		int per = analysis.getTurnOverCount();
		if (per <= 120) {
			iconRes = R.drawable.ic_good;
		} else if (per > 120 && per <= 200) {
			iconRes = R.drawable.ic_poor;
		} else if (per > 200) {
			iconRes = R.drawable.ic_warn;
			unQualifiedCount++;
		}
		ivBodyMoveCount.setImageResource(iconRes);
	}

	/**
	 * Snores below 20 are good, 20 to 100 poor, above 100 warn and counted.
	 */
	private void initSnoreView(Analysis analysis) {
		String str = getString(R.string.snore_count_, analysis.getSnoreCount());
		SpannableString span = new SpannableString(str);
		span.setSpan(new AbsoluteSizeSpan(14, true), 0, String.valueOf(analysis.getSnoreCount()).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
		tvSnoreCount.setText(span);
		int iconRes = 0;
		int per = analysis.getSnoreCount();
		if (per < 20) {
			iconRes = R.drawable.ic_good;
		} else if (per >= 20 && per <= 100) {
			iconRes = R.drawable.ic_poor;
		} else if (per > 100) {
			iconRes = R.drawable.ic_warn;
			unQualifiedCount++;
		}
		ivSnoreCount.setImageResource(iconRes);
	}

	/**
	 * Breath rate 12 to 20 is good, 21 to 23 poor; anything else, including below 12, is warn and
	 * counted.
	 */
	private void initAvgBrView(Analysis analysis) {
		String str = analysis.getAvgBr() + getString(R.string.heart_rate_unit);
		SpannableString span = new SpannableString(str);
		span.setSpan(new AbsoluteSizeSpan(14, true), 0, String.valueOf(analysis.getAvgBr()).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
		tvAvgBr.setText(span);
		int iconRes;
		int per = analysis.getAvgBr();
		if (per >= 12 && per <= 20) {
			iconRes = R.drawable.ic_good;
		} else if (per > 20 && per <= 23) {
			iconRes = R.drawable.ic_poor;
		} else {
			iconRes = R.drawable.ic_warn;
			unQualifiedCount++;
		}
		ivAvgBr.setImageResource(iconRes);
	}

	/**
	 * Heart rate 60 to 100 is good; 40 to 59 or 101 to 160 poor; anything else warn and counted.
	 */
	private void initAvgHrView(Analysis analysis) {
		String str = analysis.getAvgHr() + getString(R.string.heart_rate_unit);
		SpannableString span = new SpannableString(str);
		span.setSpan(new AbsoluteSizeSpan(14, true), 0, String.valueOf(analysis.getAvgHr()).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
		tvAvgHr.setText(span);
		int per = analysis.getAvgHr();
		int iconRes;
		if (per >= 60 && per <= 100) {
			iconRes = R.drawable.ic_good;
		} else if ((per >= 40 && per < 60) || (per > 100 && per <= 160)) {
			iconRes = R.drawable.ic_poor;
		} else {
			iconRes = R.drawable.ic_warn;
			unQualifiedCount++;
		}
		ivAvgHr.setImageResource(iconRes);
	}

	/**
	 * Efficiency is light plus deep over duration, truncated: (300 + 90) / 455 is 85.7, shown as
	 * 85% and rated good. 75 to 84 is poor; anything else, including above 100, warn and counted.
	 */
	private void initSleepEfficiencyView(Analysis analysis) {
		int efficiency = (int) (((float) (analysis.getLightTime() + analysis.getDeepTime()))
				/ (float) analysis.getDuration() * 100f);
		tvSleepEfficiency.setText(String.valueOf(efficiency) + "%");
		tvSleepXiaolv.setText(String.valueOf(efficiency) + "%");
		int per = efficiency;
		int iconRes;
		if (per >= 85 && per <= 100) {
			iconRes = R.drawable.ic_good;
		} else if (per >= 75 && per < 85) {
			iconRes = R.drawable.ic_poor;
		} else {
			iconRes = R.drawable.ic_warn;
			unQualifiedCount++;
		}
		ivSleepEfficiency.setImageResource(iconRes);
	}

	/**
	 * Each bar builder clears and rebinds the shared scratch lists itself, and the column chart
	 * uses local lists, so these calls pass no data to each other.
	 */
	private void initMonthReportView() {
		tvDate.setText(String.format("%4d-%02d", mYear, mMonth + 1));
		initGo2bedTimeChart();
		initLeavebedTimeChart();
		initSleepEfficChart();
		initAsleepDurationChart();
		initLeaveBedTimesChart();
		initBodyMoveTimesChart();
		initBreathRateChart();
		initSnoreChart();
		initHeartRateChart();
		initDeepLightSleepChart();
		initBreathPauseChart();
	}

	/**
	 * Builds a line graph for one Detail series. The type fixes the y scale and the band from
	 * commYvalue1 to commYvalue2: heart rate 0..150 with 50..100 shaded, breath rate 0..40 with
	 * 12..20, the event kinds 0..3 with an empty band. The viewport is set from the first sample's
	 * x and the sample count.
	 */
	private LineGraphView createGraphView(byte graphType, int startTime, GraphViewData[] graphDatas, GraphViewData minValue,
										   GraphViewData maxValue) {
		int commYvalue1 = 0;
		int commYvalue2 = 0;
		int maxYValue = 0;
		byte numVertaicallLabels = 4;
		LineGraphView graph;
		graph = new LineGraphView(getActivity(), "");
		if (graphType == GRAPH_TYPE_HR) {
			commYvalue1 = 50;
			commYvalue2 = 100;
			maxYValue = 150;
			numVertaicallLabels = 4;
		} else if (graphType == GRAPH_TYPE_BR) {
			commYvalue1 = 12;
			commYvalue2 = 20;
			maxYValue = 40;
			numVertaicallLabels = 5;
		} else if (graphType == GRAPH_TYPE_BM) {
			commYvalue1 = 0;
			commYvalue2 = 0;
			maxYValue = 3;
			numVertaicallLabels = 4;
		} else if (graphType == GRAPH_TYPE_SN) {
			commYvalue1 = 0;
			commYvalue2 = 0;
			maxYValue = 3;
			numVertaicallLabels = 4;
		} else if (graphType == GRAPH_TYPE_LEAVEBED) {
			commYvalue1 = 0;
			commYvalue2 = 0;
			maxYValue = 3;
			numVertaicallLabels = 4;
		} else if (graphType == GRAPH_TYPE_BR_PAUSE) {
			commYvalue1 = 0;
			commYvalue2 = 0;
			maxYValue = 3;
			numVertaicallLabels = 4;
		}
		// A null series becomes an empty array, so the series and the viewport fallback below get
		// an array.
		if (graphDatas == null) {
			graphDatas = new GraphViewData[0];
		}
		GraphViewSeries series = new GraphViewSeries("",
				new GraphViewSeries.GraphViewSeriesStyle(getResources().getColor(R.color.chart_line), 2), graphDatas);
		graph.addSeries(series);
		graph.setMinMaxY(0.0, maxYValue);
		if (graphDatas != null && graphDatas.length > 0) {
			graph.setViewPort(graphDatas[0].getX(), graphDatas.length);
		} else {
			graph.setViewPort(0, 10);
		}
		graph.setScalable(false);
		graph.testVLabel = "wake";
		// isLearnMore is off for the four event kinds and on for the two rate graphs.
		if (graphType == GRAPH_TYPE_LEAVEBED ||
				graphType == GRAPH_TYPE_BM ||
				graphType == GRAPH_TYPE_SN ||
				graphType == GRAPH_TYPE_BR_PAUSE) {
			graph.isLearnMore = false;
		} else {
			graph.isLearnMore = true;
		}
		graph.startTime = startTime;
		graph.setRect(commYvalue1, commYvalue2, getActivity().getResources().getColor(R.color.chart_mask));
		GraphViewStyle heart_gvs = graph.getGraphViewStyle();
		heart_gvs.setLegendBorder(DensityUtil.dip2px(getActivity(), 12));
		heart_gvs.setNumVerticalLabels(numVertaicallLabels);
		heart_gvs.setLegendWidth(DensityUtil.dip2px(getActivity(), 30));
		heart_gvs.setNumHorizontalLabels(7);
		heart_gvs.setTextSize(DensityUtil.sp2px(getActivity(), 12.0f));
		boolean needVerticalNum = true;
		if (!needVerticalNum) {
			heart_gvs.setVerticalLabelsColor(getActivity().getResources().getColor(R.color.transparent));
		} else {
			heart_gvs.setVerticalLabelsColor(getActivity().getResources().getColor(R.color.black_50));
			graph.setBorderData(minValue, maxValue);
		}
		heart_gvs.setVerticalLabelsAlign(Paint.Align.CENTER);
		heart_gvs.setVerticalLabelsWidth(DensityUtil.dip2px(getActivity(), 40.0f));
		graph.setScrollable(false);
		graph.setShowLegend(false);
		graph.setDataPointsRadius(DensityUtil.dip2px(getActivity(), 2));
		graph.setInvaid(-100);
		return graph;
	}

	/**
	 * Empties the scratch lists shared by the month bar builders.
	 */
	private void clearList() {
		xLabels.clear();
		yyMMdd.clear();
		values.clear();
		valueLable.clear();
		colors.clear();
	}

	/**
	 * 入睡时间图表
	 */
	private void initGo2bedTimeChart() {
		// Values are minutes after 18:00 of the start's day, capped at 600 (04:00) to match the
		// labels 18 to 04. 23:30 gives 300 + 30 = 330; a start before 18:00 takes the else branch,
		// so 01:15 gives 360 + 60 + 15 = 435.
		clearList();
		go2bedtimeChartView.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1); // today's day of month would roll a shorter month over
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int j = 0;
		for (int i = 0; i < days; i++) {
			int startMins = 0;
			// j points at the next unused analysis; it moves only when that analysis falls on day
			// i + 1 by getDayTime, and days in between get blank entries.
			if (monthAnalysis != null && j < monthAnalysis.size()) {
				Analysis analysis = monthAnalysis.get(j);
				cal.clear();
				cal.setTimeInMillis(analysis.getDayTime() * 1000L);
				if (cal.get(Calendar.DAY_OF_MONTH) == i + 1) {
					String date = yMdFormat.format(new Date(cal.getTimeInMillis()));
					yyMMdd.add(date);
					int stime = analysis.getStartTime();
					int[] go2bedTimeRes = SleepUtil.getGo2BedTimeRes(stime);
					colors.add(go2bedTimeRes[1]);
					cal.clear();
					cal.setTimeInMillis(analysis.getStartTime() * 1000L);
					cal.set(Calendar.HOUR_OF_DAY, 18);
					int startSec = (int) (cal.getTimeInMillis() / 1000);
					if (stime - startSec >= 0) {
						startMins = (stime - startSec) / 60 + cal.get(Calendar.MINUTE);
					} else {
						cal.clear();
						cal.setTimeInMillis(analysis.getStartTime() * 1000L);
						startMins = 360 + cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
					}
					String labe = timeFormat.format(new Date(analysis.getStartTime() * 1000L));
					valueLable.add(labe);
					j++;
				} else {
					valueLable.add("");
					colors.add(-1);
					yyMMdd.add("");
				}
			}
			if(startMins > 10 * 60) {
				startMins = 10 * 60;
			}
			values.add((float) startMins);
			xLabels.add(String.format("%d", (i + 1)));
		}

		ArrayList<String> yLabels = new ArrayList<String>();
		yLabels.add("18");
		yLabels.add("20");
		yLabels.add("22");
		yLabels.add("00");
		yLabels.add("02");
		yLabels.add("04");

		// Target band of 60 minutes centred on the set bedtime, in the same minute scale. The
		// default 22:00 gives 240, so the band runs 210 to 270; a set hour outside 18 to 23 falls
		// back to 240.
		int go2bedH = mSetting.getInt("go2bed_time_h", 22);
		int go2bedM = mSetting.getInt("go2bed_time_m", 0);

		int bottom;
		if (go2bedH >= 18 && go2bedH <= 23) {
			bottom = (go2bedH - 18) * 60 + go2bedM;
		} else {
			bottom = 240;
		}
		int interval = 60;
		bottom = bottom - interval / 2;

		bindBarChartData(yLabels, values, xLabels, go2bedtimeChartView, true, getString(R.string.best_time_4_go2bed),
				bottom + 60, bottom, 10 * 60, false, colors);

	}

	/**
	 * 起床时间图表
	 */
	private void initLeavebedTimeChart() {
		// Values are minutes after 04:00 of the rise day, capped at 600 (14:00). 07:45 gives 180 +
		// 45 = 225; a rise before 04:00 stays 0.
		clearList();
		leavebedtimeChartView.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int j = 0;
		for (int i = 0; i < days; i++) {
			int startMins = 0;
			if (monthAnalysis != null && j < monthAnalysis.size()) {
				Analysis analysis = monthAnalysis.get(j);
				cal.clear();
				cal.setTimeInMillis(analysis.getDayTime() * 1000L);
				if (cal.get(Calendar.DAY_OF_MONTH) == i + 1) {
					String date = yMdFormat.format(new Date(cal.getTimeInMillis()));
					yyMMdd.add(date);
					int ltime = analysis.getLeaveBedTime();
					int[] leaveBedTimeRes = SleepUtil.getLeaveBedTimeRes(ltime);
					colors.add(leaveBedTimeRes[1]);
					cal.clear();
					cal.setTimeInMillis(ltime * 1000L);
					cal.set(Calendar.HOUR_OF_DAY, 4);
					int endSec = (int) (cal.getTimeInMillis() / 1000);
					if (ltime - endSec >= 0) {
						startMins = (ltime - endSec) / 60 + cal.get(Calendar.MINUTE);
					}
					String labe = timeFormat.format(new Date(analysis.getLeaveBedTime() * 1000L));
					valueLable.add(labe);
					j++;
				} else {
					valueLable.add("");
					colors.add(-1);
					yyMMdd.add("");
				}
			}
			int mins = 10 * 60;
			if(startMins > mins) {
				startMins = mins;
			}
			values.add((float) startMins);
			xLabels.add(String.format("%d", (i + 1)));
		}
		ArrayList<String> yLabels = new ArrayList<String>();
		yLabels.add("04");
		yLabels.add("06");
		yLabels.add("08");
		yLabels.add("10");
		yLabels.add("12");
		yLabels.add("14");

		// Band centred on the set rise time: the default 07:30 gives 210, so the band runs 180 to
		// 240; an hour outside 4 to 14 falls back to 180.
		int leaveBedH = mSetting.getInt("leavebed_time_h", 7);
		int leaveBedM = mSetting.getInt("leavebed_time_m", 30);

		int bottom;
		if (leaveBedH >= 4 && leaveBedH <= 14) {
			bottom = (leaveBedH - 4) * 60 + leaveBedM;
		} else {
			bottom = 60 * 3;
		}
		int interval = 60;
		bottom = bottom - interval / 2;

		bindBarChartData(yLabels, values, xLabels, leavebedtimeChartView, true,getString(R.string.best_time_4_leavebed),
				bottom + 60, bottom, 10 * 60, false, colors);
	}

	/**
	 * 睡眠效率的数据
	 */
	private void initSleepEfficChart() {
		// Efficiency is floored at 50 and shifted down by 50, so the bar scale 0..50 reads 50% to
		// 100%: 87 becomes 37 and 40 becomes 0. The shaded band 35..50 marks 85% and up.
		clearList();
		sleepEfficiencyChartView.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int j = 0;
		for (int i = 0; i < days; i++) {
			int effic = 0;
			if (monthAnalysis != null && j < monthAnalysis.size()) {
				Analysis analysis = monthAnalysis.get(j);
				cal.clear();
				cal.setTimeInMillis(analysis.getDayTime() * 1000L);
				if (cal.get(Calendar.DAY_OF_MONTH) == i + 1) {
					String date = yMdFormat.format(new Date(cal.getTimeInMillis()));
					yyMMdd.add(date);
					effic = (int) (((float) (analysis.getLightTime() + analysis.getDeepTime()))
							/ analysis.getDuration() * 100f);
					colors.add(SleepUtil.getSleepEfficColor(effic));
					valueLable.add(effic + "%");
					j++;
				} else {
					valueLable.add("");
					colors.add(-1);
					yyMMdd.add("");
				}
			}
			if(effic < 50) {
				effic = 50;
			}
			effic = effic - 50;
			values.add((float) effic);
			xLabels.add(String.format("%d", (i + 1)));
		}

		ArrayList<String> yLabels = new ArrayList<String>();
		yLabels.add("50%");
		yLabels.add("60%");
		yLabels.add("70%");
		yLabels.add("80%");
		yLabels.add("90%");
		yLabels.add("100%");
		bindBarChartData(yLabels, values, xLabels, sleepEfficiencyChartView, true, "", 50, 35, 50, false, colors);
	}

	/**
	 * 离床次数的数据
	 */
	private void initLeaveBedTimesChart() {
		// Counts above 5 are drawn at 5, under the top label for more.
		clearList();
		leaveBedTimesChartView.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int j = 0;
		for (int i = 0; i < days; i++) {
			int leaveBedCount = 0;
			if (monthAnalysis != null && j < monthAnalysis.size()) {
				Analysis analysis = monthAnalysis.get(j);
				cal.clear();
				cal.setTimeInMillis(analysis.getDayTime() * 1000L);
				if (cal.get(Calendar.DAY_OF_MONTH) == i + 1) {
					String date = yMdFormat.format(new Date(cal.getTimeInMillis()));
					yyMMdd.add(date);
					leaveBedCount = analysis.getLeavePillowCount();
					colors.add(SleepUtil.getLeaveBedTimesColor(leaveBedCount));
					valueLable.add(leaveBedCount + getString(R.string.times));
					j++;
				} else {
					valueLable.add("");
					colors.add(-1);
					yyMMdd.add("");
				}
			}
			if(leaveBedCount > 5) {
				leaveBedCount = 5;
			}
			values.add((float) leaveBedCount);
			xLabels.add(String.format("%d", (i + 1)));
		}

		ArrayList<String> yLabels = new ArrayList<String>();
		yLabels.add("0");
		yLabels.add("1");
		yLabels.add("2");
		yLabels.add("3");
		yLabels.add("4");
		yLabels.add(getString(R.string.more_times_4));
		bindBarChartData(yLabels, values, xLabels, leaveBedTimesChartView, false, "", 0, 0, 5, true, colors);
	}

	/**
	 * 入睡时长
	 */
	private void initAsleepDurationChart() {
		// Minutes to fall asleep, capped at 50 to match the 50+ label.
		clearList();
		asleepDurationChartView.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int j = 0;
		for (int i = 0; i < days; i++) {
			int asleepDuration = 0;
			if (monthAnalysis != null && j < monthAnalysis.size()) {
				Analysis analysis = monthAnalysis.get(j);
				cal.clear();
				cal.setTimeInMillis(analysis.getDayTime() * 1000L);
				if (cal.get(Calendar.DAY_OF_MONTH) == i + 1) {
					String date = yMdFormat.format(new Date(cal.getTimeInMillis()));
					yyMMdd.add(date);
					asleepDuration = analysis.getAsleepTime();
					colors.add(SleepUtil.getAsleepDurationColor(asleepDuration));
					valueLable.add(asleepDuration + getString(R.string.minute));
					j++;
				} else {
					valueLable.add("");
					colors.add(-1);
					yyMMdd.add("");
				}
			}
			if(asleepDuration > 50) {
				asleepDuration = 50;
			}
			values.add((float) asleepDuration);
			xLabels.add(String.format("%d", (i + 1)));
		}

		ArrayList<String> yLabels = new ArrayList<String>();
		yLabels.add("0");
		yLabels.add("10");
		yLabels.add("20");
		yLabels.add("30");
		yLabels.add("40");
		yLabels.add("50+");
		bindBarChartData(yLabels, values, xLabels, asleepDurationChartView, false, "", 0, 0, 50, true, colors);
	}

	/**
	 * 体动次数的数据
	 */
	private void initBodyMoveTimesChart() {
		// Turnovers capped at 250, the top label.
		clearList();
		bodyMoveTimesChartView.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int j = 0;
		for (int i = 0; i < days; i++) {
			int bodyMoveCount = 0;
			if (monthAnalysis != null && j < monthAnalysis.size()) {
				Analysis analysis = monthAnalysis.get(j);
				cal.clear();
				cal.setTimeInMillis(analysis.getDayTime() * 1000L);
				if (cal.get(Calendar.DAY_OF_MONTH) == i + 1) {
					String date = yMdFormat.format(new Date(cal.getTimeInMillis()));
					yyMMdd.add(date);
					bodyMoveCount = analysis.getTurnOverCount();
					colors.add(SleepUtil.getBodyMoveColor(bodyMoveCount));
					valueLable.add(bodyMoveCount + getString(R.string.times));
					j++;
				} else {
					valueLable.add("");
					colors.add(-1);
					yyMMdd.add("");
				}
			}
			if(bodyMoveCount > 250) {
				bodyMoveCount = 250;
			}
			values.add((float) bodyMoveCount);
			xLabels.add(String.format("%d", (i + 1)));
		}

		ArrayList<String> yLabels = new ArrayList<String>();
		yLabels.add("0");
		yLabels.add("50");
		yLabels.add("100");
		yLabels.add("150");
		yLabels.add("200");
		yLabels.add("250");
		bindBarChartData(yLabels, values, xLabels, bodyMoveTimesChartView, false, "", 0, 0, 250, true, colors);
	}

	/**
	 * 呼吸率的数据
	 */
	private void initBreathRateChart() {
		// One fixed point color for every recorded day; the label is the start time, and yyMMdd
		// stays empty for this chart. Rates above 50 are drawn at 50.
		clearList();
		breathRateChartView.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int color = getResources().getColor(R.color.month_report_hr_br_chart_point);
		int j = 0;
		for (int i = 0; i < days; i++) {
			int br = 0;
			if (monthAnalysis != null && j < monthAnalysis.size()) {
				Analysis analysis = monthAnalysis.get(j);
				cal.clear();
				cal.setTimeInMillis(analysis.getDayTime() * 1000L);
				if (cal.get(Calendar.DAY_OF_MONTH) == i + 1) {
					br = analysis.getAvgBr();
					String labe = timeFormat.format(new Date(analysis.getStartTime() * 1000L));
					valueLable.add(labe);
					colors.add(color);
					j++;
				} else {
					valueLable.add("");
					colors.add(-1);
				}
			}
			if(br > 50) {
				br = 50;
			}
			values.add((float) br);
			xLabels.add(String.format("%d", (i + 1)));
		}

		ArrayList<String> yLabels = new ArrayList<String>();
		yLabels.add("0");
		yLabels.add("10");
		yLabels.add("20");
		yLabels.add("30");
		yLabels.add("40");
		yLabels.add("50");
		bindBarChartData(yLabels, values, xLabels, breathRateChartView, false, "", 0, 0, 50, false, colors);
	}

	/**
	 * 打鼾次数的数据
	 */
	private void initSnoreChart() {
		// Snore counts capped at 100, the top label.
		clearList();
		snoreChartView.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int j = 0;
		for (int i = 0; i < days; i++) {
			int snore = 0;
			if (monthAnalysis != null && j < monthAnalysis.size()) {
				Analysis analysis = monthAnalysis.get(j);
				cal.clear();
				cal.setTimeInMillis(analysis.getDayTime() * 1000L);
				if (cal.get(Calendar.DAY_OF_MONTH) == i + 1) {
					String date = yMdFormat.format(new Date(cal.getTimeInMillis()));
					yyMMdd.add(date);
					snore = analysis.getSnoreCount();
					colors.add(SleepUtil.getSnoreColor(snore));
					valueLable.add(snore + getString(R.string.times));
					j++;
				} else {
					valueLable.add("");
					colors.add(-1);
					yyMMdd.add("");
				}
			}
			if(snore > 100) {
				snore = 100;
			}
			values.add((float) snore);
			xLabels.add(String.format("%d", (i + 1)));
		}

		ArrayList<String> yLabels = new ArrayList<String>();
		yLabels.add("0");
		yLabels.add("20");
		yLabels.add("40");
		yLabels.add("60");
		yLabels.add("80");
		yLabels.add("100");
		bindBarChartData(yLabels, values, xLabels, snoreChartView, false, "", 0, 0, 100, true, colors);
	}

	/**
	 * 心率的数据
	 */
	private void initHeartRateChart() {
		// Same form as the breath chart, with rates capped at 150.
		clearList();
		heartRateChartView.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int color = getResources().getColor(R.color.month_report_hr_br_chart_point);
		int j = 0;
		for (int i = 0; i < days; i++) {
			int hr = 0;
			if (monthAnalysis != null && j < monthAnalysis.size()) {
				Analysis analysis = monthAnalysis.get(j);
				cal.clear();
				cal.setTimeInMillis(analysis.getDayTime() * 1000L);
				if (cal.get(Calendar.DAY_OF_MONTH) == i + 1) {
					hr = analysis.getAvgHr();
					String labe = timeFormat.format(new Date(analysis.getStartTime() * 1000L));
					valueLable.add(labe);
					colors.add(color);
					j++;
				} else {
					valueLable.add("");
					colors.add(-1);
				}
			}
			if(hr > 150) {
				hr = 150;
			}
			values.add((float) hr);
			xLabels.add(String.format("%d", (i + 1)));
		}

		ArrayList<String> yLabels = new ArrayList<String>();
		yLabels.add("0");
		yLabels.add("30");
		yLabels.add("60");
		yLabels.add("90");
		yLabels.add("120");
		yLabels.add("150");
		bindBarChartData(yLabels, values, xLabels, heartRateChartView, false, "", 0, 0, 150, false, colors);
	}

	/**
	 * Counts are capped at 10 for the bars; brPauseDayCount counts recorded days with at least one
	 * pause and feeds the month tip below.
	 */
	private void initBreathPauseChart() {
		clearList();
		breathPauseChartView.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int j = 0;
		int brPauseCount;
		int brPauseDayCount = 0;
		for (int i = 0; i < days; i++) {
			brPauseCount = 0;
			if (monthAnalysis != null && j < monthAnalysis.size()) {
				Analysis analysis = monthAnalysis.get(j);
				cal.clear();
				cal.setTimeInMillis(analysis.getDayTime() * 1000L);
				if (cal.get(Calendar.DAY_OF_MONTH) == i + 1) {
					String date = yMdFormat.format(new Date(cal.getTimeInMillis()));
					yyMMdd.add(date);
					brPauseCount = analysis.getBreathPauseCount();
					colors.add(Color.RED);
					valueLable.add(brPauseCount + getString(R.string.times));
					j++;
					if (brPauseCount > 0) {
						brPauseDayCount++;
					}
					LogUtil.log(TAG + " initBreathPauseChart i:" + i + ",j:" + j + ",brPauseCount:" + brPauseCount
							+ ",brPauseDuration:" + analysis.getBreathPauseTime());
				} else {
					valueLable.add("");
					colors.add(-1);
					yyMMdd.add("");
				}
			}
			if(brPauseCount > 10) {
				brPauseCount = 10;
			}
			values.add((float) brPauseCount);
			xLabels.add(String.format("%d", (i + 1)));
		}

		ArrayList<String> yLabels = new ArrayList<String>();
		yLabels.add("0");
		yLabels.add("2");
		yLabels.add("4");
		yLabels.add("6");
		yLabels.add("8");
		yLabels.add("10");
		bindBarChartData(yLabels, values, xLabels, breathPauseChartView, false, "", 0, 0, 10, false, colors);

		if (brPauseDayCount > 0) {
			tvFenXianTips.setText(getString(R.string.fenxian_remind_m, mMonth + 1, brPauseDayCount));
		} else {
			tvFenXianTips.setText(R.string.fenxian_remind_none);
		}
	}

	/**
	 * 深睡和浅睡的图表
	 */
	private void initDeepLightSleepChart() {
		// Stacked columns: deep time, then the rest of the duration; days without a record get two
		// zero parts. maxDuration is the month's longest duration and sets the top of the y range.
		int deepSleepColor = getResources().getColor(R.color.mreport_deep);// 深睡的颜色
		int lightSleepColor = getResources().getColor(R.color.mreport_light);// 浅睡的颜色
		deepLightSleepChart.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int maxDuration = 0;
		List<Column> columns = new ArrayList<>();
		Axis axisX = new Axis().setTextSize(chartLabelTextSize);
		List<AxisValue> xLabels = new ArrayList<>();
		for (int i = 0, j = 0; i < days; i++) {
			List<SubcolumnValue> values = new ArrayList<>();
			int deepTime = 0;
			int leftTime = 0;
			if (monthAnalysis != null && j < monthAnalysis.size()) {
				Analysis analysis = monthAnalysis.get(j);
				cal.clear();
				cal.setTimeInMillis(analysis.getDayTime() * 1000L);
				if (cal.get(Calendar.DAY_OF_MONTH) == i + 1) {
					deepTime = analysis.getDeepTime();
					leftTime = analysis.getDuration() - deepTime;
					if (analysis.getDuration() > maxDuration) {
						maxDuration = analysis.getDuration();
					}
					j++;
				}
			}
			SubcolumnValue valDeep = new SubcolumnValue(deepTime, deepSleepColor);
			SubcolumnValue valLeft = new SubcolumnValue(leftTime, lightSleepColor);
			values.add(valDeep);
			values.add(valLeft);
			Column column = new Column(values);
			column.setHasLabels(false);
			column.setHasLabelsOnlyForSelected(false);
			columns.add(column);
			// X labels on days 1, 6, 11 and so on, plus the last day; the others get empty labels.
			if (i != days - 1) {
				AxisValue xLabel = new AxisValue(i);
				if (i % 5 == 0) {
					xLabel.setLabel(String.format("%d", (i + 1)));
					xLabels.add(xLabel);
				} else {
					xLabel.setLabel("");
					xLabels.add(xLabel);
				}
			} else {
				AxisValue xLabel = new AxisValue(i);
				xLabel.setLabel(String.format("%d", (i + 1)));
				xLabels.add(xLabel);
			}
		}

		axisX.setHasLines(true);
		axisX.setMaxLabelChars(0);
		axisX.setValues(xLabels);

		Axis axisY = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
		axisY.setMaxLabelChars(4);
		axisY.setAutoGenerated(false);
		axisY.setHasLines(true);
		int yLableCount = 6;
		// Six y labels spread over 0..maxDuration minutes, named in rounded hours: 500 min is 8.33
		// h in steps of 1.67, labelled 0h 2h 3h 5h 7h 8h. With no data, 0h to 10h sit at 0..5.
		float hs = maxDuration / 60f;
		List<AxisValue> yLabels = new ArrayList<>();
		if (hs == 0) {
			for (int i = 0; i < yLableCount; i++) {
				AxisValue yLabel = new AxisValue(i);
				yLabel.setLabel(String.valueOf(i * 2) + "h");
				yLabels.add(yLabel);
			}
		} else {
			float uh = hs / (yLableCount - 1);
			for (int i = 0; i < yLableCount; i++) {
				AxisValue yLabel = new AxisValue(i * uh * 60);
				yLabel.setLabel(String.valueOf(Math.round(i * uh)) + "h");
				yLabels.add(yLabel);
			}
		}
		axisY.setValues(yLabels);
		deepLightSleepData = new ColumnChartData(columns);
		deepLightSleepData.setStacked(true);
		deepLightSleepData.setAxisXBottom(axisX);
		deepLightSleepData.setAxisYLeft(axisY);
		deepLightSleepData.setFillRatio(0.3f);
		deepLightSleepChart.setColumnChartData(deepLightSleepData);
		deepLightSleepChart.setViewportCalculationEnabled(false);
		deepLightSleepChart.setValueTouchEnabled(false);
		deepLightSleepChart.setValueSelectionEnabled(false);
		deepLightSleepChart.setZoomEnabled(false);
		deepLightSleepChart.setScrollEnabled(true);
		// The maximum viewport spans x from -1 to days - 1; the current one is 31 units from -1,
		// and scrolling is enabled.
		Viewport maxVP = new Viewport(-1, maxDuration, days - 1, 0);
		deepLightSleepChart.setMaximumViewport(maxVP);
		Viewport curVP = new Viewport(-1, maxDuration, 30, 0);
		deepLightSleepChart.setCurrentViewport(curVP);
	}

	/**
	 * Month mode takes the month of dayAnalysis's start, or the present month, only while mYear is
	 * still 0; later calls keep the month the user picked.
	 */
	private void initReportType() {
		if (reportType == REPORT_DAY) {
			tvReportType.setText(R.string.day_report);
			initDayReport();
		} else if (reportType == REPORT_MONTH) {
			tvReportType.setText(R.string.month_report);
			if (mYear == 0) {
				Calendar cal = Calendar.getInstance();
				if (dayAnalysis != null) {
					cal.setTimeInMillis(dayAnalysis.getStartTime() * 1000L);
				}
				mYear = cal.get(Calendar.YEAR);
				mMonth = cal.get(Calendar.MONTH);
			}
			queryMonthReport();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == tvReportType) {
			// The popup lists the types other than the current one.
			Byte[] types = getSelectableValue(dTypes, reportType);
			popDeviceType.showPopupWindow(headerLayout, types);
		} else if (v == tvDate) {
			// The date text and the calendar icon behave alike: the day calendar opens below the
			// tapped view, the month grid below the header.
			int[] loc = new int[2];
			v.getLocationOnScreen(loc);
			if (reportType == REPORT_DAY) {
				createDayPop();
				dayDatePop.setTouchable(true);
				dayDatePop.setOutsideTouchable(true);
				dayDatePop.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
				dayDatePop.showAtLocation(v, Gravity.TOP, 0, loc[1] + v.getHeight());
			} else {
				createMonthPop();
				headerLayout.getLocationOnScreen(loc);
				LogUtil.log(TAG + " month report loc:" + Arrays.toString(loc));
				monthDatePop.setTouchable(true);
				monthDatePop.setOutsideTouchable(true);
				monthDatePop.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
				monthDatePop.showAtLocation(v, Gravity.TOP, 0, loc[1] + headerLayout.getHeight());
			}
		} else if (v == ivDate) {
			int[] loc = new int[2];
			v.getLocationOnScreen(loc);
			if (reportType == REPORT_DAY) {
				createDayPop();
				dayDatePop.setTouchable(true);
				dayDatePop.setOutsideTouchable(true);
				dayDatePop.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
				dayDatePop.showAtLocation(v, Gravity.TOP, 0, loc[1] + v.getHeight());
			} else {
				createMonthPop();
				headerLayout.getLocationOnScreen(loc);
				LogUtil.log(TAG + " month report loc:" + Arrays.toString(loc));
				monthDatePop.setTouchable(true);
				monthDatePop.setOutsideTouchable(true);
				monthDatePop.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
				monthDatePop.showAtLocation(v, Gravity.TOP, 0, loc[1] + headerLayout.getHeight());
			}
		} else if (v == ivSync) {
			LogUtil.log(TAG + " onClick---------ivSync,t1:" + System.currentTimeMillis());
			// A sync needs a device and a live connection. It asks for summaries from one second
			// after the start time saved at the end of the last sync, which is the last summary's
			// start.
			if (device != null && bleHelper.isConnected()) {
				final int starttime = AppConfig.getReportStartTime(GlobalInfo.getUser().getAccount(),
						device.getSn());
				progressDialog.show();
				progressDialog.setProgress(0);
				summList.clear();
				detailList.clear();
				anList.clear();
				// Reset before the query so the worker's first test, detailReplies == 0, holds; a
				// -1 left by an earlier failed sync is cleared here.
				detailReplies = 0;

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LogUtil.log(TAG + " onClick---------ivSync,t2:" + System.currentTimeMillis());
						downloadDelay = 0;
						bleHelper.querySummary(starttime + 1);
					}
				}, downloadDelay);
			} else {
				Toast.makeText(mActivity, R.string.tips_download_data_device_disconnect, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The popup is built once and reused; its views are looked up and listeners reattached on each
	 * call. The calendar is pointed at 21600 s before the shown night's start, or at now.
	 */
	private void createDayPop() {
		if (dayDatePop == null) {
			View v = LayoutInflater.from(mActivity).inflate(R.layout.calendar_day, null);
			calendarView = (PopCalendarView) v.findViewById(R.id.calendar);
			ivPreDate = (ImageView) v.findViewById(R.id.iv_pre);
			ivNextDate = (ImageView) v.findViewById(R.id.iv_next);
			tvDatePopTitle = (TextView) v.findViewById(R.id.tv_date);
			dayDatePop = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					true);
		} else {
			View v = dayDatePop.getContentView();
			calendarView = (PopCalendarView) v.findViewById(R.id.calendar);
			ivPreDate = (ImageView) v.findViewById(R.id.iv_pre);
			ivNextDate = (ImageView) v.findViewById(R.id.iv_next);
			tvDatePopTitle = (TextView) v.findViewById(R.id.tv_date);
		}
		ivPreDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				calendarView.previousMonth();
				initDatePopMonthTitle();
			}
		});

		ivNextDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				calendarView.nextMonth();
				initDatePopMonthTitle();
			}
		});

		calendarView.setOnCellTouchListener(new PopCalendarView.OnCellTouchListener() {
			@Override
			public void onTouch(Cell cell) {
				LogUtil.log(TAG + " onTouch stime:" + cell.getStartTime());
				// A cell with no start time has no report; otherwise the analysis for that start
				// is loaded and the day report rebuilt.
				if (cell.getStartTime() <= 0) {
					Toast.makeText(mActivity, getResources().getString(R.string.no_report), Toast.LENGTH_SHORT).show();
				} else {
					dayDatePop.dismiss();
					int stime = cell.getStartTime();
					dayAnalysis = analysisDao.getAnalysis(device.getSn(), stime);
					LogUtil.log(TAG + " touch cell analysis:" + dayAnalysis);
					initDayReport();
				}
			}
		});
		String s = device == null ? "" : device.getSn();
		calendarView.setDeviceSN(s);
		int time = (int) (System.currentTimeMillis() / 1000L);
		if (dayAnalysis != null) {
			time = dayAnalysis.getStartTime() - 21600;
		}
		calendarView.setActiveC(TimeUtil.second2Millis(time));
		calendarView.setTimeInMillis(TimeUtil.second2Millis(time));
		initDatePopMonthTitle();
	}

	/**
	 * Title in yyyy-MM from the calendar's current month, refreshed after each month step.
	 */
	private void initDatePopMonthTitle() {
		Calendar calendar = calendarView.getDate();
		LogUtil.log(TAG + " initDatePopMonthTitle:" + dateFormat.format(calendar.getTime()));
		tvDatePopTitle.setText(dateFormat.format(calendar.getTime()));
	}

	private void initDatePopYearTitle(int year) {
		tvDatePopTitle.setText(String.valueOf(year));
	}

	/**
	 * Month grid of twelve cells for mYear. The arrows change mYear, back without a limit and
	 * forward up to the current year, and reload the highlight list; picking a cell sets mMonth to
	 * its zero-based position and reloads the month report.
	 */
	private void createMonthPop() {
		View v;
		if (monthDatePop == null) {
			v = LayoutInflater.from(mActivity).inflate(R.layout.calendar_month, null);
			ivPreDate = (ImageView) v.findViewById(R.id.iv_pre);
			ivNextDate = (ImageView) v.findViewById(R.id.iv_next);
			tvDatePopTitle = (TextView) v.findViewById(R.id.tv_date);
			monthDatePop = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					true);
		} else {
			v = monthDatePop.getContentView();
			ivPreDate = (ImageView) v.findViewById(R.id.iv_pre);
			ivNextDate = (ImageView) v.findViewById(R.id.iv_next);
			tvDatePopTitle = (TextView) v.findViewById(R.id.tv_date);
		}
		ivPreDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mYear--;
				LogUtil.log(TAG + " pre year:" + mYear);

				initDatePopYearTitle(mYear);
				// A null device gives a null list, which the adapter shows as no highlighted
				// months.
				List<Integer> list = device == null ? null : summaryDao.getMonthData(device.getSn(), mYear);
				mAdapter.setMonthData(list);
				mAdapter.notifyDataSetChanged();
			}
		});

		ivNextDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				int y = calendar.get(Calendar.YEAR);
				if (mYear < y) {
					mYear++;
					LogUtil.log(TAG + " next year:" + mYear);

					initDatePopYearTitle(mYear);
					List<Integer> list = device == null ? null : summaryDao.getMonthData(device.getSn(), mYear);
					mAdapter.setMonthData(list);
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		GridView grid = (GridView) v.findViewById(R.id.gridView);
		// A new adapter each time, seeded with monthData from the last findData.
		mAdapter = new CalendarAdapter(12);
		mAdapter.setMonthData(monthData);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mMonth = position;
				monthDatePop.dismiss();
				queryMonthReport();
			}
		});

		v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				v.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
		initDatePopYearTitle(mYear);
	}

	/**
	 * Clears both fields, then on a background thread loads the year's months with data and the
	 * month's summaries, and fetches analyses by those start times. MSG_UPDATE_MONTH_DATA is sent
	 * with or without a device or data, so the loading dialog closes either way.
	 */
	private void findData(final int year, final int month) {
		monthData = null;
		monthAnalysis = null;
		if (device == null) {
			handler.sendEmptyMessage(MSG_UPDATE_MONTH_DATA);
		} else {
			new Thread() {
				@Override
				public void run() {
					monthData = summaryDao.getMonthData(device.getSn(), year);
					List<Summary> summs = summaryDao.getMonthData(device.getSn(), year, month);
					int count = summs == null ? 0 : summs.size();
					if (count > 0) {
						int stimes[] = new int[count];
						for (int i = 0; i < count; i++) {
							stimes[i] = summs.get(i).getStartTime();
						}
						monthAnalysis = analysisDao.getMonthData(device.getSn(), stimes);
					}
					handler.sendEmptyMessage(MSG_UPDATE_MONTH_DATA);
				}
			}.start();
		}
	}

	/**
	 * Grid adapter for the twelve months; positions are zero-based months, matching mMonth and the
	 * numbers in monthData.
	 */
	private class CalendarAdapter extends BaseAdapter {

		private int count = 0;

		private List<Integer> monthData;

		public CalendarAdapter(int count) {
			this.count = count;
		}

		public void setMonthData(List<Integer> monthData) {
			this.monthData = monthData;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = LayoutInflater.from(mActivity).inflate(R.layout.item_calendar_week, null);
			}
			TextView tv = ViewHolder.get(v, R.id.tv_item_weekC);
			tv.setTextColor(getResources().getColor(R.color.cal_text));
			tv.setText(String.valueOf(position + 1));
			// The selected month is red and the others white_60; a month with data gets the report
			// background.
			if (position == mMonth) {
				tv.setTextColor(Color.RED);
			} else {
				tv.setTextColor(getResources().getColor(R.color.white_60));
			}
			ImageView bg = ViewHolder.get(v, R.id.iv_item_calendar);
			if (monthData == null || !monthData.contains(position)) {
				bg.setImageResource(R.drawable.transparent);
			} else {
				bg.setImageResource(R.drawable.bg_date_report_item);
			}
			return v;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return count;
		}
	}

	/**
	 * Returns the entries other than defaultValue, sorted ascending, and moves defaultValue to the
	 * end of list. With dTypes [0, 2] and current 0 it returns [2] and leaves [2, 0]. A Byte
	 * argument makes remove pick remove(Object), not remove(int index).
	 */
	private Byte[] getSelectableValue(List<Byte> list, Byte defaultValue) {
		Byte[] ts = new Byte[list.size() - 1];
		list.remove(defaultValue);
		Collections.sort(list, comparator);
		list.toArray(ts);
		list.add(defaultValue);
		return ts;
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.log(TAG + " onResume---------");
		// The BLE callback is registered only while resumed; replies that arrive while paused do
		// not reach this fragment.
		bleHelper.registListener(callback);
	}

	@Override
	public void onPause() {
		super.onPause();
		bleHelper.unRegistListener(callback);
	}

	/**
	 * Number of ratings set to warn while building the current day report; reset in
	 * initDayReportView.
	 */
	private int unQualifiedCount;

	/**
	 * Handles sync replies from BleHelper after checking that the activity is alive; the detail
	 * branch depends on the worker asking for one detail at a time.
	 */
	private IBaseCallback callback = new IBaseCallback() {
		@Override
		public void onDataCallback(CallbackData cd) {

			if (!ActivityUtil.isActivityAlive(mActivity)) {
				return;
			}

			if (cd.getType() == CallbackType.TYPE_QUERY_HISTORY_SUMMARY) {
				LogUtil.log(TAG + " dowload summary cd:" + cd);
				if (cd.isSuccess()) {
					// Summary records are 8 bytes: start time int, record count short, two bytes
					// skipped. A null result gives len -1, so nothing is added but success is
					// still signalled.
					ByteBuffer data = (ByteBuffer) cd.getResult();
					int len = data == null ? -1 : data.capacity() / 8;
					LogUtil.log(TAG + " dowload summary len:" + len);
					for (int i = 0; i < len; i++) {
						int stime = data.getInt();
						int count = data.getShort();
						data.get();
						data.get();
						Calendar calendar = Calendar.getInstance();
						// The calendar date is taken 21600 s before the start: a 03:00 start is
						// filed under the previous day, a 07:00 start under its own.
						calendar.setTimeInMillis((stime - 21600) * 1000L);
						short year = (short) calendar.get(Calendar.YEAR);
						byte month = (byte) calendar.get(Calendar.MONTH);
						byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
						LogUtil.log(TAG + " dowload i:" + i + ",stime:" + stime + ",date:"
								+ StringUtil.DATE_FORMAT.format(new Date(stime * 1000L)) + ",count:" + count + ",y:"
								+ year + ",m:" + month + ",d:" + day);

						Summary sum = new Summary();
						sum.setUid(GlobalInfo.getUser().getId());
						sum.setSN(device.getSn());
						sum.setStartTime(stime);
						sum.setRecordCount(count);
						sum.setYear(year);
						sum.setMonth(month);
						sum.setDay(day);
						summList.add(sum);
					}
					// Summaries are saved before the detail phase begins.
					summaryDao.addSummary(summList);
					handler.sendEmptyMessage(MSG_DOWNLOAD_SUMMARY_SUCCESS);
				} else {
					handler.sendEmptyMessage(MSG_DOWNLOAD_SUMMARY_FAIL);
				}
			} else if (cd.getType() == CallbackType.TYPE_QUERY_HISTORY_DETAIL) {
				LogUtil.log(TAG + " dowload detail idx----------" + detailList.size() + ",cd:" + cd);
				if (cd.isSuccess()) {
					ByteBuffer data = (ByteBuffer) cd.getResult();
					// Samples are 4 bytes each: heart rate, breath rate, status, status value,
					// followed by one dataState byte. capacity / 4 floors, so that byte is left
					// out of the count: a 481-byte buffer gives 120 samples and the 481st byte is
					// dataState.
					int len = data == null ? -1 : data.capacity() / 4;
					LogUtil.log(TAG + " dowload detail len:" + len);
					if (len > 0) {
						short[] hrs = new short[len];
						short[] brs = new short[len];
						byte[] status = new byte[len];
						byte[] statusVal = new byte[len];
						for (int i = 0; i < len; i++) {
							// rates are unsigned bytes
							hrs[i] = (short) (data.get() & 0xFF);
							brs[i] = (short) (data.get() & 0xFF);
							status[i] = data.get();
							statusVal[i] = data.get();
						}
						byte dataState = data.get();

						Detail detail = new Detail();
						detail.setUid(GlobalInfo.getUser().getId());
						detail.setSN(device.getSn());
						// The start time comes from the summary at index detailReplies, so reply
						// i is paired with summary i. This holds only because the worker thread
						// asks for one detail at a time, in summList order, and waits for this
						// callback before asking for the next.
						detail.setStartTime(summList.get(detailReplies).getStartTime());
						detail.setHeartRate(hrs);
						detail.setBreathRate(brs);
						detail.setStatus(status);
						detail.setStatusValue(statusVal);
						detail.setDataState(dataState);
						detailList.add(detail);

						// The analysis is computed from this detail and stamped with the same
						// user, SN and start time, which is how the day report finds the Detail
						// again.
						Analysis analysis = SleepUtil.sleepAnalysis(detail);
						analysis.setUid(GlobalInfo.getUser().getId());
						analysis.setSN(detail.getSN());
						analysis.setStartTime(detail.getStartTime());
						anList.add(analysis);

						// Each detail is uploaded as it arrives, apart from the local save at the
						// end.
						HttpUtil.uploadHistoryData(detail);
					}

					// Counts the reply and wakes the worker thread started for
					// MSG_DOWNLOAD_SUMMARY_SUCCESS so it can request the next detail. This happens
					// even when the buffer was empty and no Detail was added.
					synchronized (lock) {
						detailReplies++;
						lock.notify();
					}

					// Progress is the share of replies received, floored: 3 of 7 gives 42.857,
					// shown as 42.
					int progress = (int) Math.floor((float) detailReplies / (float) summList.size() * 100);
					handler.obtainMessage(MSG_DOWNLOAD_PROGRESS, progress, 0).sendToTarget();

					// Completion is reached when every summary has had its reply. The last
					// summary's start time is saved first as the next sync's starting point.
					// Then details and analyses are persisted, the device is told the range from
					// the first to the last start time with state 1, and the UI is signalled.
					if (detailReplies == summList.size()) {
						int stime = summList.get(summList.size() - 1).getStartTime();
						AppConfig.saveReportStartTime(GlobalInfo.getUser().getAccount(), device.getSn(), stime);

						detailDao.addDetail(detailList);
						analysisDao.addAnalysis(anList);

						byte dt = 1;
						stime = summList.get(0).getStartTime();
						int etime = summList.get(summList.size() - 1).getStartTime();
						bleHelper.setDataState(stime, etime, dt);

						handler.sendEmptyMessage(MSG_DOWNLOAD_DETAIL_SUCCESS);
					}

				} else {
					// A failed reply ends the sync: the handler closes the dialog and the worker
					// is released.
					handler.sendEmptyMessage(MSG_DOWNLOAD_DETAIL_FAIL);
					endDetailWorker();
				}
			}
		}

		@Override
		public void onStateChanged(CONNECTION_STATE state) {
			// 同步中连接断开(重连或断开): 未答的请求不会再有回复, 按下载失败结束并放开等待的线程
			if (state != CONNECTION_STATE.CONNECTED && progressDialog != null && progressDialog.isShowing()) {
				// The dialog still showing is taken as the sign that a sync is running.
				handler.sendEmptyMessage(MSG_DOWNLOAD_DETAIL_FAIL);
				endDetailWorker();
			}
		}
	};

	private void hideDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A reply missed while paused leaves the worker thread waiting; this ends it.
		endDetailWorker();
	}

	/**
	 * Ends the detail worker thread's loop: no further reply will come for this sync.
	 */
	private void endDetailWorker() {
		synchronized (lock) {
			// -1 never equals a loop index, so both the while and the for condition fail and the
			// worker exits.
			detailReplies = -1;
			lock.notify();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.log(TAG + " onDestroyView---------");
	}

	/**
	 * Control points of the last sleep-state curve; the same list object is passed to
	 * setMainPoint, so the next getSleepGraphData call clears and refills what that graph holds.
	 */
	private List<CvPoint> points = new ArrayList<>();

	/**
	 * 睡眠状态图表数据
	 */
	public GraphViewData[] getSleepGraphData(Detail detail, Analysis analysis, int timeStep, int source) {
		// Turns per-sample sleep states into a smoothed curve. Sample i sits at x = i * timeStep;
		// y is state * 1000 at midpoints between state changes, with zero-height marker points
		// coded -101 to -104 at onset, wake and the edges of status-4 runs. The points go through
		// Bazier.createCurve1 and come back as y = 1 - state. Returns null with no breath samples
		// or no sleep states.
		if (detail == null || detail.getBreathRate() == null || detail.getBreathRate().length == 0) {
			return null;
		}
		if (analysis.getSleepState() == null || analysis.getSleepState().length == 0) {
			return null;
		}
		points.clear();
		int tempX = 0;
		int tempY = 0;
		points.add(new CvPoint(tempX, 0));
		int tempStatus = 0;
		int sleepTimePoint = 0;
		// The wake marker goes one sample after the last nonzero state; with no nonzero state it
		// stays at the last sample index.
		int moningWakeup = detail.getBreathRate().length - 1;
		int tempIndex = 0;
		for (int i = analysis.getSleepState().length - 1; i >= 0; i--) {
			if (analysis.getSleepState()[i] != 0) {
				moningWakeup = i + 1;
				break;
			}
		}
		/*
		 * 找到入睡点.
		 */
		for (int i = 0; i < analysis.getSleepState().length; i++) {
			// Onset is the first nonzero state, or 0 when there is none; the main loop skips i =
			// 0, so then no onset marker is added.
			if (analysis.getSleepState()[i] != 0) {
				sleepTimePoint = i;
				break;
			}
		}

		for (int i = 0; i < analysis.getSleepState().length; i++) {
			if (i == 0) {
				continue;
			}
			int sleepState = analysis.getSleepState()[i];
			int leaveBedX = i * timeStep;
			// Entering a status-4 run: a midpoint for the state held so far, then a -103 marker at
			// the run's start.
			if (detail.getStatus()[i] == 4 && tempStatus != 4) {
				tempIndex = i;
				if (tempY != 0) {
					points.add(new CvPoint((leaveBedX + tempX) / 2, tempY * 1000));
				}
				points.add(new CvPoint(leaveBedX, 0, -103, 0));
				tempX = leaveBedX;
				tempY = sleepState;
				tempStatus = 4;
			} else if (detail.getStatus()[i] != 4 && tempStatus == 4) {
				// Leaving a status-4 run: the -104 marker carries 60 per sample in the run, so
				// indices 10 to 12 give 180, and a one-sample run is shifted 60 to the right.
				int leaveBedTimes = 0;
				for (int j = tempIndex; j < i; j++) {
					leaveBedTimes += 60;
				}
				byte des = 0;
				if (i - tempIndex == 1) {
					des = 60;
				}
				tempStatus = detail.getStatus()[i];
				points.add(new CvPoint(leaveBedX + des, 0, -104, leaveBedTimes));
				tempX = leaveBedX;
				tempY = sleepState;
			} else {
				tempStatus = detail.getStatus()[i];
			}
			if (sleepTimePoint == i) {
				points.add(new CvPoint(leaveBedX, 0, -101, 0));
				LineGraphView.BedBean b = new LineGraphView.BedBean();
				b.setData(new GraphViewData(leaveBedX, 0));
				b.setX(leaveBedX);
				b.setStatus(-101);
				b.setY(0);
				tempX = leaveBedX;
				tempY = sleepState;
			} else if (sleepState != tempY) {
				// A change of state adds a midpoint only when the previous change is more than 60
				// x units back.
				if (leaveBedX - tempX > 60) {
					points.add(new CvPoint((leaveBedX + tempX) / 2, tempY * 1000));
				}
				tempX = leaveBedX;
				tempY = sleepState;
			}
			if (moningWakeup == i) {
				// The wake marker is moved right to the last point's x when that lies further on,
				// so x does not go backwards.
				if (points.size() > 0 && points.get(points.size() - 1).x > leaveBedX) {
					leaveBedX = (int) points.get(points.size() - 1).x;
				}
				LineGraphView.BedBean b = new LineGraphView.BedBean();
				b.setData(new GraphViewData(leaveBedX, 0));
				b.setX(leaveBedX);
				b.setStatus(-102);
				b.setY(0);
				points.add(new CvPoint(leaveBedX, 0, -102, 0));
				tempX = leaveBedX;
				tempY = sleepState;
			}
		}
		int leaveBedX = (detail.getBreathRate().length - 1) * timeStep;
		// A status-4 run lasting to the end gets its -104 marker here; this one sums the run's
		// status values instead of counting 60 per sample, and a one-sample run shifts by 30.
		if (detail.getStatus()[detail.getStatus().length - 1] == 4) {
			int leaveBedTimes = 0;
			for (int j = tempIndex; j < detail.getStatus().length; j++) {
				leaveBedTimes += detail.getStatusValue()[j];
			}
			byte des = 0;
			if (detail.getStatus().length - tempIndex == 1) {
				des = 30;
			}
			points.add(new CvPoint(leaveBedX + des, 0, -104, leaveBedTimes));

		}

		// The curve ends at y 0 one step past the last sample, with that point given twice.
		points.add(new CvPoint(leaveBedX + 60, 0));
		points.add(new CvPoint(leaveBedX + 60, 0));
		Bazier bazier = new Bazier();
		CvPoint[] cp = new CvPoint[points.size()];
		List<CvPoint> bazierPoints = bazier.createCurve1(points.toArray(cp));
		List<GraphViewData> gvData = new ArrayList<GraphViewData>();
		if (bazierPoints != null && bazierPoints.size() > 0) {
			for (CvPoint point : bazierPoints) {
				// Curve points beyond the last control point are pulled back to its x.
				if (point.x > points.get(points.size() - 1).x) {
					gvData.add(new GraphViewData(points.get(points.size() - 1).x, -point.y / 1000f + 1));
				} else
					gvData.add(new GraphViewData(point.x, -point.y / 1000f + 1));
			}
		}
		GraphViewData[] mainData = new GraphViewData[gvData.size()];
		return gvData.toArray(mainData);
	}

}
