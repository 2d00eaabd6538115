/*
 * Screen that shows the signed-in user's phone number under a fixed title.
 */
package com.zendavia.smartpillow.activity;

import android.widget.TextView;

import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow2.R;

public class UserInfoActivity extends BaseActivity {
	
	private TextView tvPhone;
	
	@Override
	protected int getActivityLayout() {
		return R.layout.activity_user_info;
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void findView() {
		tvPhone=(TextView) findViewById(R.id.tv_phone);
	}

	@Override
	protected void initListener() {
		
	}

	@Override
	protected void initUI() {
		setTitleText(R.string.user_info);
		// GlobalInfo must hold a user before this screen opens; getPhone is called on the result
		// without a check.
		UserInfo user=GlobalInfo.getUser();
		tvPhone.setText(user.getPhone());
		
	}

}
