/*
 * Help screen with a fixed layout whose title is built by putting the mini_sleep string into the
 * use_help_title format.
 */
package com.zendavia.smartpillow.activity;

import com.zendavia.smartpillow2.R;

public class UseHelpActivity extends BaseActivity {
	
	
	@Override
	protected int getActivityLayout() {
		return R.layout.activity_use_help;
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void findView() {
		
		
		
	}

	@Override
	protected void initListener() {
		
	}

	@Override
	protected void initUI() {
		String pName = getString(R.string.mini_sleep);
		setTitleText(getString(R.string.use_help_title, pName));
	}
	
}
