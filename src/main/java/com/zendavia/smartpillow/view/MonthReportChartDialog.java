/*
 * Shows a centered, full-width dialog holding a month circle chart with one random sample value
 * per day. The day count passed to the constructor sets both the data length and the X divisions,
 * which add two cells of margin at the sides. Touching outside the dialog closes it.
 */
package com.zendavia.smartpillow.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;

import com.zendavia.smartpillow.util.DensityUtil;
import com.zendavia.smartpillow2.R;

import java.util.Random;

/**
 * 
 * 月报告显示图表
 *
 */
public class MonthReportChartDialog extends Dialog{
	private MonthCirclChart monthChart;
	private Context context;
	private int days;
	private LayoutInflater inflater;
	
	public MonthReportChartDialog(Context context,int days){
		super(context,R.style.adviceDialog);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// days must not be negative: onCreate uses it as an array length, and new int[days][2]
		// throws NegativeArraySizeException for a negative size.
		this.days = days;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_month_report_chart);
		monthChart=(MonthCirclChart) this.findViewById(R.id.month_chart);
		
		int[][] columInfo = new int[days][2];
		Random random = new Random();
		for (int i = 0; i < days; i++) {
			// Values range from 1 to 4, within the Y range of 1 to 5 set below.
			columInfo[i][0] = random.nextInt(4)+1;
			columInfo[i][1] = Color.GREEN;
		}
		// The X axis sits 10dp above the bottom of the chart area, leaving room for the day labels
		// drawn under it.
		float originalY = context.getResources().getDimension(R.dimen.month_report_chart_height) - DensityUtil.dip2px(context, 10);
		
		monthChart.setColumInfo(columInfo);
		monthChart.setXAxisScaleValue(days+2, days+2);//2表示y周左右两端预留空间值
		monthChart.setYAxisScaleValue(1, 5);
		// The origin X is only 2dp in from the left edge; the chart itself leaves its first cell
		// empty.
		monthChart.setOriginal(DensityUtil.dip2px(getContext(), 2), originalY);//原点坐标

		
		this.setCanceledOnTouchOutside(true);
		Window win = this.getWindow();
		win.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams params = win.getAttributes();
		// The background is dimmed to 70% and the window width is set to match the screen.
		params.dimAmount = 0.7f;
		// 设置窗口宽度为充满全屏
		params.width=android.view.ViewGroup.LayoutParams.FILL_PARENT; 
		win.setAttributes(params);
	} 


}
