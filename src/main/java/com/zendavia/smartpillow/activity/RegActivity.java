/*
 * Runs user registration: a VerifyCodeView collects phone, password, email and verification code,
 * and its next callback stores them in fields and starts RegTask. RegTask posts a JSON request to
 * the registration URL in the background. On success it shows a toast, returns to the login screen
 * with the activities above it cleared, and exits; otherwise it shows the server's message or a
 * generic failure text.
 */
package com.zendavia.smartpillow.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.ViewUtils;
import com.zendavia.smartpillow.view.GuideDialog;
import com.zendavia.smartpillow.view.VerifyCodeView;
import com.zendavia.smartpillow2.R;

import org.json.JSONObject;

public class RegActivity extends BaseActivity implements VerifyCodeView.NextClickListener{

	VerifyCodeView verifyCodeView;
	
	private String phone,password,email,verifyCode;

	@Override
	protected int getActivityLayout() {
		return R.layout.activity_reg_layout;
	}

	@Override
	protected void initBackground() {
		super.initBackground();
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void findView() {
		verifyCodeView=(VerifyCodeView) findViewById(R.id.layout_view);
	}

	@Override
	protected void initListener() {
		verifyCodeView.setNextClickListener(this);
	}

	@Override
	protected void initUI() {
		tvTitle.setText(getString(R.string.register_user));
		verifyCodeView.setAction(1);
		verifyCodeView.showPhoneOrEmailView(1);
		
		// The guide dialog appears each time this screen opens while the reg_guide setting is
		// still false.
		String name = "reg_guide";
		boolean guide = mSetting.getBoolean(name, false);
		if(!guide) {
			GuideDialog guideDialog = new GuideDialog(this, name, getString(R.string.guide_dialog_title), getString(R.string.guide_reg_msg));
			guideDialog.show();
		}
	}
	
	@Override
	public void onNextClickListenr(String phone, String password, String email,String verifyCode) {
		this.phone=phone;
		this.password=password;
		this.email=email;
		this.verifyCode=verifyCode;
		
		new RegTask(RegActivity.this).execute();
	}
	
	/**
	 * Reads phone, password, email and verifyCode from the enclosing activity, so
	 * onNextClickListenr must set them before execute.
	 */
	class RegTask extends BaseTask<Void, Void, Boolean> {
		private String errMsg;
		
		public RegTask(Context context) {
			super(context, true, R.string.waiting);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject args = new JSONObject();
				args.put("code", "200002");
				args.put("name", "");
				args.put("phone", phone);
				args.put("email", email);
				args.put("password", password);
				args.put("verifyCode", verifyCode);
				args.put("nickname", "");
				args.put("country", "");
				args.put("province", "");
				args.put("city", "");
				args.put("district", "");
				args.put("address", "");
				args.put("iconPath", "");
				
				String res = HttpUtil.sendPost(WebConfig.URL_REG, args);
				
				LogUtil.log(TAG+" RegTask res:"+res);
				
				// Only the literal body "success" counts as success; any other body is parsed as
				// JSON for its message, and a body that is not JSON throws into the catch with
				// errMsg still empty.
				if("success".equals(res))
					return true;
				else 
					errMsg = (new JSONObject(res)).optString("message");
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Covers both an empty server message and an exception, so the failure toast always
			// has text.
			if(TextUtils.isEmpty(errMsg))
				errMsg = getString(R.string.regist_fail);
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result) {
				Toast.makeText(getApplicationContext(), R.string.regist_success, Toast.LENGTH_LONG).show();
				Intent intent = new Intent(RegActivity.this, LoginActivity.class); 
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				startActivity(intent); 
				exit();
			} else {
				ViewUtils.showCenterToast(RegActivity.this, errMsg);
			}
		}
	}
}
