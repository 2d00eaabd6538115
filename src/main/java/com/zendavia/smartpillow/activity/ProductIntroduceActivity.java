/*
 * Shows the product introduction screen with two tappable entries that open the monitor principle
 * and function introduction screens.
 */
package com.zendavia.smartpillow.activity;

import android.content.Intent;
import android.view.View;

import com.zendavia.smartpillow2.R;

public class ProductIntroduceActivity extends BaseActivity {

	private View vSleepMonitorPrinciple;
	private View vFunctionIntro;
	@Override
	protected int getActivityLayout() {
		return R.layout.activity_product_introduce;
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void findView() {
		
		vSleepMonitorPrinciple = findViewById(R.id.tv_sleep_monitor_principle);
		vFunctionIntro = findViewById(R.id.tv_function_intro);
	}

	@Override
	protected void initListener() {
		
		vSleepMonitorPrinciple.setOnClickListener(this);
		vFunctionIntro.setOnClickListener(this);
	}

	@Override
	protected void initUI() {

		setTitleText(R.string.product_introduce);
	}

	/**
	 * The base handler runs first; clicks are matched by view identity against the two views found
	 * in findView, and any other view gets only the base handling.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == vSleepMonitorPrinciple) {
			Intent intent = new Intent(mActivity, MonitorPrincipleActivity.class);
			startActivity(intent);
		} else if(v == vFunctionIntro) {
			Intent intent = new Intent(mActivity, FunctionIntroduceActivity.class);
			startActivity(intent);
		}
	}

}
