/*
 * Shows a centered, full-width dialog holding four day-report charts: heart rate and breath rate
 * as bar charts, a circle chart and a downward sleep-state chart. onCreate fills each chart with
 * 16 random sample columns, each a {value, color} pair. It then sets each chart's axis ranges and
 * origin and hands it the shared list of six time labels. The charts are looked up by id in
 * dialog_day_report_chart, so that layout must hold those ids with the matching view classes or
 * the casts fail.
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

import java.util.ArrayList;
import java.util.Random;

/**
 * 
 * 日报告显示图表
 *
 */
public class DayReportChartDialog extends Dialog{
	private RecChart hrChart;
	private RecChart brChart;
	private CirclChart circleChart;
	private HandstandRecChart handstandChart;//睡眠状态
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Keeps the context because onCreate reads colors, dimensions and strings from its resources.
	 */
	private DayReportChartDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Public entry point; it always applies the adviceDialog theme.
	 */
	public DayReportChartDialog(Context context){
		this(context,R.style.adviceDialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_day_report_chart);
		hrChart=(RecChart) this.findViewById(R.id.rc_heartrate);
		brChart=(RecChart) this.findViewById(R.id.rc_breathrate);
		handstandChart=(HandstandRecChart) this.findViewById(R.id.hrc_state);
		circleChart=(CirclChart) this.findViewById(R.id.cc_dahan);
		
		int[][] heartrate = new int[16][2];
		Random random = new Random();
		for (int i = 0; i < 16; i++) {
			// Heart-rate samples run from 0 to 160 inclusive, since nextInt(161) excludes its
			// bound.
			heartrate[i][0] = random.nextInt(161);
			heartrate[i][1] = context.getResources().getColor(R.color.green);
		}
		int[][] breathrate = new int[16][2];
		for (int i = 0; i < 16; i++) {
			// Breath-rate samples lie in 0 to 29.
			breathrate[i][0] = random.nextInt(30);
			breathrate[i][1] = this.context.getResources().getColor(R.color.blue);
		}
		int[][] dahan = new int[16][2];
		for (int i = 0; i < dahan.length; i++) {
			// The +1 shifts the range to 1 to 30, so a dot never lands on the axis line itself.
			dahan[i][0] = random.nextInt(30)+1;
			dahan[i][1] = Color.GREEN;
		}
		int yelloColor = context.getResources().getColor(R.color.yellow);
		int[][] sleepState = new int[16][2];
		for (int i = 0; i < sleepState.length; i++) {
			// Sleep states are 1 to 3; HandstandRecChart turns each into a bar length below its
			// axis.
			sleepState[i][0] = random.nextInt(3)+1;
			sleepState[i][1] = yelloColor;
		}
		// The X axis sits 10dp above the bottom of the chart area, leaving room for the time
		// labels under it.
		float originalY = context.getResources().getDimension(R.dimen.day_report_chart_height) - DensityUtil.dip2px(context, 10);
		float originalX =context.getResources().getDimension(R.dimen.day_report_chart_left);
		// The sleep-state chart takes this top margin as its origin because its bars hang down
		// from the axis instead of rising from it.
		float topMarg=context.getResources().getDimension(R.dimen.day_report_hand_top);
		
		hrChart.setColumInfo(heartrate);//【int[]{高度，颜色值}】
		hrChart.setXAxisScaleValue(3f, 16);
		hrChart.setYAxisScaleValue(20f, 180f);
		hrChart.setOriginal(originalX, originalY);//原点坐标
		// This single list instance is passed to three charts, so changing it later would affect
		// all three.
		ArrayList<String> list = new ArrayList<String>();
		list.add("21:20");
		list.add("23:20");
		list.add("1:20");
		list.add("3:20");
		list.add("5:20");
		list.add("7:20");
		hrChart.setXAxisLable(list);
		
		brChart.setColumInfo(breathrate);//【int[]{高度，颜色值}】
		brChart.setXAxisScaleValue(3f, 16);
		brChart.setYAxisScaleValue(5f, 35f);
		brChart.setOriginal(originalX, originalY);//原点坐标
		brChart.setXAxisLable(list);
		
		circleChart.setColumInfo(dahan);//【int[]{高度，颜色值}】
		circleChart.setXAxisScaleValue(16, 16);
		circleChart.setYAxisScaleValue(3, 33);
		circleChart.setOriginal(originalX, originalY);//原点坐标
		circleChart.setXAxisLable(list);
		
		// The labels go from wake to deep; HandstandRecChart stacks them downward from its axis in
		// this order.
		ArrayList<String> yAxisLabel = new ArrayList<String>();
		yAxisLabel.add(context.getString(R.string.sleep_state_wake));
		yAxisLabel.add(context.getString(R.string.sleep_state_light));
		yAxisLabel.add(context.getString(R.string.sleep_state_mid));
		yAxisLabel.add(context.getString(R.string.sleep_state_deep));
		handstandChart.setColumInfo(sleepState);//【int[]{高度，颜色值}】
		handstandChart.setOriginal(originalX, topMarg);//原点坐标
		handstandChart.setXAxisScaleValue(16, 16);
		handstandChart.setYAxisScaleValue(1, 4);
		handstandChart.setXAxisLable(list);
		handstandChart.setYAxisLable(yAxisLabel);
		
		// Touching outside the dialog closes it.
		this.setCanceledOnTouchOutside(true);
		Window win = this.getWindow();
		win.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams params = win.getAttributes();
		// The window is centered, the background is dimmed to 70%, and the width is set to match
		// the screen.
		params.dimAmount = 0.7f;
		// 设置窗口宽度为充满全屏
		params.width=android.view.ViewGroup.LayoutParams.FILL_PARENT; 
		win.setAttributes(params);
	} 


}
