/*
 * Screen that reuses the user agreement layout but fills tv_content and the title with the
 * yinsi_zhengce strings.
 */
package com.zendavia.smartpillow.activity;

import android.widget.TextView;

import com.zendavia.smartpillow2.R;

public class YinSiZhengCeActivity extends BaseActivity {
	
	private TextView tvContent;
	@Override
	protected int getActivityLayout() {
		return R.layout.activity_user_agreement;
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void findView() {
		tvContent=(TextView) findViewById(R.id.tv_content);
		
	}

	@Override
	protected void initListener() {
		
	}

	@Override
	protected void initUI() {
		setTitleText(R.string.yinsi_zhengce);
		tvContent.setText(R.string.user_yinsi_zhengce);
	}

}
