/*
 * Signs a user in with an account, a password and, when needed, an image captcha, then loads the
 * user's profile and device list before opening the main screen. Saved accounts in AppConfig
 * decide whether the captcha row is shown. An account whose saved authorization is still valid
 * skips both the captcha and the server login and reuses its stored token. A new or expired
 * account gets a fresh captcha image from VerifyCodeTask. LoginTask does the network work in the
 * background, shares its results through GlobalInfo and AppConfig, and syncs device data on
 * success.
 */
package com.zendavia.smartpillow.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.bean.AccountInfo;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow.util.AsyncDataTask;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.ImageUtils;
import com.zendavia.smartpillow.util.JsonParser;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.StringUtil;
import com.zendavia.smartpillow.util.TimeUtil;
import com.zendavia.smartpillow.util.ViewUtils;
import com.zendavia.smartpillow.view.AccountPop;
import com.zendavia.smartpillow2.R;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity{

	private ImageView ivLogo,ivMoreAccount,ivVerifyCode;
	private EditText etAccount;
	private EditText etPwd;
	private View layoutPhone,layoutVerifyCode;
	private View layoutPassword;
	private CheckBox checkShowPassword;
	private EditText etVerifyCode;
	private TextView tvForgetPwd;
	private Button regButton;
    private Button loginButton;
   
	private Handler handler = new Handler();

    @Override
	protected int getActivityLayout() {
		return R.layout.activity_login_new;
	}
	
	@Override
	protected void initData() {
	}

	@Override
	protected void findView() {
		ivLogo = (ImageView)findViewById(R.id.iv_logo); 
        etAccount = (EditText)findViewById(R.id.edt_phone_num);
        etPwd = (EditText)findViewById(R.id.et_password);
        etVerifyCode = (EditText)findViewById(R.id.edt_verify_code);
        ivMoreAccount = (ImageView)findViewById(R.id.iv_more);
        ivVerifyCode = (ImageView)findViewById(R.id.iv_verify_code);
        layoutPhone = findViewById(R.id.layout_phone);

        checkShowPassword = (CheckBox)findViewById(R.id.check_show_password);
        layoutPassword =  findViewById(R.id.layout_password);
        
        layoutVerifyCode = findViewById(R.id.layout_verify_code);
        tvForgetPwd = (TextView)findViewById(R.id.tv_forget_password);

        loginButton = (Button) findViewById(R.id.login_button);
        regButton = (Button) findViewById(R.id.reg_button);
	}
	
	@Override
	protected void initListener() {
        ivMoreAccount.setOnClickListener(this);
        ivVerifyCode.setOnClickListener(this);
        regButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        tvForgetPwd.setOnClickListener(this);
        
        etAccount.addTextChangedListener(accountChangedListener);
        
        // In both branches the selection is put back at the end after the switch, so the cursor
        // stays after the last character.
        checkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // 如果选中，显示密码
                    etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etPwd.setSelection(etPwd.getText().toString().length());
                } else { // 否则隐藏密码
                    etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etPwd.setSelection(etPwd.getText().toString().length());
                }
            }
        });
	}
	
	@Override
	protected void initUI() {
		ivMoreAccount.setVisibility(View.VISIBLE);
		// The first saved entry, if there is one, fills the form. With no saved accounts, the
		// captcha row is shown and an image is fetched right away.
		AccountInfo[] accs = AppConfig.getAccount();
		if(accs.length > 0){
			initAccountView(accs[0]);
		}else{
			layoutVerifyCode.setVisibility(View.VISIBLE);
			new VerifyCodeTask(this).execute();
		}
	}
	
	/**
	 * Fills the form from a saved account. A valid authorization restores the saved password and
	 * hides the captcha, so the login button can skip the server request. Otherwise the password
	 * is cleared and a new captcha image is requested. A null account leaves the form unchanged.
	 */
	private void initAccountView(AccountInfo aInfo){
		LogUtil.log(TAG + " initAccountView acc:" + aInfo);
        if(aInfo != null){
        	etAccount.setText(aInfo.getAccount());
        	if(aInfo.isAuthorizeValide()){
    			etPwd.setText(aInfo.getPwd());
    			// Puts the cursor after the text; after setText(null) the length is 0.
    			etPwd.setSelection(etPwd.length());
                etPwd.requestFocus();
    			layoutVerifyCode.setVisibility(View.GONE);
            }else{
    			etPwd.setText(null);
    			etPwd.setSelection(etPwd.length());
                etPwd.requestFocus();
            	layoutVerifyCode.setVisibility(View.VISIBLE);
            	new VerifyCodeTask(this).execute();
            }
        }
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
        case R.id.iv_verify_code:
        	new VerifyCodeTask(this).execute();
			break;
        case R.id.tv_forget_password:
        	startActivity(FindPasswordActivity.class);
        	break;
        case R.id.login_button:{
        	// Input is trimmed, so an account or password of only spaces counts as empty. The
        	// checks run in order (account, password, then captcha), and only the first missing
        	// field is reported.
        	String account = etAccount.getText().toString().trim();
        	String pwd = etPwd.getText().toString().trim();
        	String code = etVerifyCode.getText().toString().trim();
        	
        	if(TextUtils.isEmpty(account)){
        		ViewUtils.showCenterToast(this, R.string.input_account_null);
        	}else if(TextUtils.isEmpty(pwd)){
        		ViewUtils.showCenterToast(this, R.string.please_set_password_null);
        	}else{
        		// needLogin decides whether LoginTask calls the server. For example, a saved
        		// account with valid authorization and an empty captcha box goes straight to
        		// LoginTask with needLogin false. An unknown account with no captcha stops at the
        		// please_verify_code toast.
        		boolean needLogin = true;
        		AccountInfo aInfo = AppConfig.getAccount(account);
        		if(aInfo != null && aInfo.isAuthorizeValide()){
        			needLogin = false;
        		}
        		if(needLogin && TextUtils.isEmpty(code)){
        			ViewUtils.showCenterToast(this, R.string.please_verify_code);
            	}else{
            		LogUtil.log(TAG + " login account:" + account + ",code:" + code + ",needLogin:" + needLogin);
            		new LoginTask(this,needLogin,account,pwd,code).execute();
            	}
        	}
			
			break;
        }
        case R.id.reg_button:
            startActivity(RegActivity.class);
			break;
        case R.id.iv_more:
        	// The popup opens only when at least one account is saved; it is as wide as the phone
        	// row and anchored to it.
        	if(AppConfig.getAccountCount() > 0){
        		AccountPop accountPop = new AccountPop(this, layoutPhone.getWidth());
        		accountPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// If no saved account remains when the popup closes, both fields are
						// cleared and focus returns to the account box.
						if(AppConfig.getAccountCount() == 0){
        					etAccount.setText(null);
        					etPwd.setText(null);
        					etAccount.requestFocus();
        				}
					}
				});
        		accountPop.setAccountSelectListener(new AccountPop.AccountSelectListener() {
        			@Override
        			public void onAccountSelected(AccountInfo accInfo) {
        				// Picking an account goes through initAccountView, so the captcha row
        				// follows that account's authorization state.
        				initAccountView(accInfo);
        			}
        		});
        		accountPop.showPopupWindow(layoutPhone);
        	}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Downloads the captcha image and shows it in ivVerifyCode, or shows a failure toast. The
	 * one-argument constructor passes only the context to BaseTask; the other lets the caller
	 * choose the loading option and its title.
	 */
	class VerifyCodeTask extends BaseTask<Void, Void, Boolean>{
		private Bitmap bitmap;
		private String errMsg;

		public VerifyCodeTask(Context context){
			super(context);
		}
		
		public VerifyCodeTask(Context context, boolean showLoading,int titleRes){
			super(context, showLoading, titleRes);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The image is decoded on the background thread; onPostExecute sets it on the view
				// on the UI thread.
				byte[] data = HttpUtil.doCommen("GET",WebConfig.URL_GET_CODE, null);
				bitmap = ImageUtils.getBitmapByByteArray(data);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// errMsg is set only here, on an exception, so every false result carries the
				// get_verify_code_fail text.
				if(TextUtils.isEmpty(errMsg)){
					errMsg = getString(R.string.get_verify_code_fail);
				}
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				ivVerifyCode.setImageBitmap(bitmap);
			}else{
				ViewUtils.showCenterToast(LoginActivity.this, errMsg);
			}
		}
		
	}

	/**
	 * Progress value 1 tells the UI thread to show the captcha row again; the boolean result says
	 * whether the profile was loaded.
	 */
	class LoginTask extends BaseTask<Void, Integer, Boolean> {

		private String username = null;
		private String password = null;
		private String captcha = null;
		private String errMsg;
		private boolean loginRes;
		private boolean needLogin;
		
		public LoginTask(Context context,boolean needLogin,String username, String password, String captcha){
			super(context,true,R.string.title_login);
			this.needLogin = needLogin;
			this.username = username;
			this.password = password;
			this.captcha = captcha;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				loginRes = false;
				// In the server branch, the login reply must be a JSON object. token, accountId
				// and expired are read with opt defaults (empty string, 0, 0) and saved with the
				// account. Any other body is kept as errMsg: a plain-text error reply leaves
				// loginRes false, skips the profile step and becomes the failure toast.
				if(needLogin){
					HashMap<String, String> args = new HashMap<String, String>();
					args.put("code", "200002");
					args.put("nameOrEmailOrPhone", username);
					args.put("password", password);
					args.put("captcha", captcha);
					String loginInfo = HttpUtil.sendPost(WebConfig.URL_LOGIN, args);
					LogUtil.log(TAG + " LoginTask loginInfo:" + loginInfo);
					if(StringUtil.isJsonObject(loginInfo)){
						JSONObject json = new JSONObject(loginInfo);
						String token = json.optString("token");
						int userId = json.optInt("accountId");
						int expired = json.optInt("expired");
						GlobalInfo.setTOKEN(token);
						AppConfig.saveAccount(username, password, userId, token, expired);
						loginRes = true;
					}else{
						errMsg = loginInfo;
					}
				}else{
					// Without needLogin the stored token is reused and the account is updated with
					// the current time. onClick chooses this branch only when the saved account
					// exists and its authorization is valid.
					AccountInfo acc = AppConfig.getAccount(username);
					GlobalInfo.setTOKEN(acc.getToken());
					AppConfig.updateAccount(username, TimeUtil.getCurrentTimeInt());
					loginRes = true;
				}

				// The profile and device requests run only after a token has been put into
				// GlobalInfo by one of the branches above.
				if(loginRes){
					String info = HttpUtil.sendGet(WebConfig.URL_GET_USERINFO, null);
					if(!TextUtils.isEmpty(info)){
						UserInfo user = JsonParser.parseObject(info, UserInfo.class);
						AppConfig.saveUserInfo(user);
						GlobalInfo.setUser(user);
						
						BleDevice device = null;
						String deviceInfo = HttpUtil.sendGet(WebConfig.URL_DEVICE_LIST, null);
						// When no JSON array comes back (null here), the login still succeeds
						// without a device, and onPostExecute then skips the data sync.
						JSONArray deviceJsonArr = StringUtil.getJsonArray(deviceInfo);
						LogUtil.log(TAG + " login deviceJsonArr:" + deviceJsonArr);
						if(deviceJsonArr != null){
							device = JsonParser.parseDeviceInfo(deviceJsonArr);
							GlobalInfo.setUserDevice(device);
							AppConfig.saveUserDevice(username,device);
						}else{
							LogUtil.log(TAG + " login no device--------");
						}
					
						return true;
					}else{
						// user info could not be fetched: expire the saved session and ask for a captcha again
						AppConfig.updateExpiredTime(username, 0);
						// Views can be touched only on the UI thread, so the captcha refresh is
						// handed to onProgressUpdate while the task goes on to return false.
						publishProgress(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.log(TAG + " LoginTask err:" + e.getMessage());
			}

			return false;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Only value 1 is acted on: the row is shown and a fresh VerifyCodeTask starts, so the
			// next attempt can carry a captcha.
			if(values.length > 0 && values[0] == 1){
				layoutVerifyCode.setVisibility(View.VISIBLE);
				new VerifyCodeTask(mActivity).execute();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// With a device, the sync starts from the saved report start time for this account and
			// serial. Whatever the sync status, a toast reports it, MainActivity opens with
			// CLEAR_TOP, and this screen exits. Without a device, MainActivity opens straight
			// away.
			if (result) {
				BleDevice device = GlobalInfo.getUserDevice();
				LogUtil.log(TAG + " login ok device:" + device);
				if(device != null){
					long userId = GlobalInfo.getUser().getId();
					String sn = device.getSn();
					int startTime = AppConfig.getServerReportStartTime(GlobalInfo.getUser().getAccount(),sn);
					// startTime is in seconds. The 1000L makes the multiplication long, since int
					// would overflow for any value above 2,147,483 seconds.
					LogUtil.log(TAG + " login ok sync data userId:" + userId + ",startTime:" + startTime + ",date:" + StringUtil.DATE_FORMAT.format(new Date(startTime * 1000L)));
					new AsyncDataTask(mActivity, userId, sn, startTime, new AsyncDataTask.SyncDataCallback() {
						@Override
						public void onResult(int status) {
							if(status == AsyncDataTask.STATUS_FAIL){
								ViewUtils.showCenterToast(LoginActivity.this, getString(R.string.syn_data_fail));
							}else{
								ViewUtils.showCenterToast(LoginActivity.this, getString(R.string.syn_data_success));
							}
							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    						startActivity(intent);
    						exit();
						}
					}).execute();
				}else{
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					exit();
				}
			} else {
				// An error text taken from the login reply comes first; otherwise the generic
				// login_fail text is shown.
				if(TextUtils.isEmpty(errMsg)){
					errMsg = getString(R.string.login_fail);
				}
				ViewUtils.showCenterToast(LoginActivity.this, errMsg);
			}
		}
	}
	
	/**
	 * Watches the account box and re-checks the captcha row only when the text passes the
	 * phone-number check; other input leaves the row as it is. A saved number with valid
	 * authorization hides the row. Anything else shows it and fetches a new image, and this
	 * happens on every edit that still leaves such a number.
	 */
	private TextWatcher accountChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String account = s.toString().trim();
			if(StringUtil.checkPhoneNum(account)){
				AccountInfo acc = AppConfig.getAccount(account);
				if(acc != null){
					if(acc.isAuthorizeValide()){
						layoutVerifyCode.setVisibility(View.GONE);
                    }else{
                    	layoutVerifyCode.setVisibility(View.VISIBLE);
            			new VerifyCodeTask(mActivity).execute();
                    }
				}else{
                	layoutVerifyCode.setVisibility(View.VISIBLE);
        			new VerifyCodeTask(mActivity).execute();
				}
			}
		}
	};

}
