/*
 * Screen that shows the user agreement text in tv_content under a fixed title.
 */
package com.zendavia.smartpillow.activity;

import android.widget.TextView;

import com.zendavia.smartpillow2.R;

public class UserAgreementActivity extends BaseActivity {
	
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
		// findView must run before this, since tvContent is only set there.
		setTitleText(R.string.user_agreement);
		tvContent.setText(R.string.user_agreement_content);
	}

}
