/*
 * Changes the account password. onClick reads the phone, old password and new password into
 * fields, validates them in order, and only then starts ChangePwdTask, which reads the same fields
 * on its background thread. The task posts them to the password-change URL. On success, the saved
 * account for that phone is removed through AppConfig and the user is sent to LoginActivity with
 * CLEAR_TOP. On failure, a centred toast shows the error.
 */
package com.zendavia.smartpillow.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow.util.CommenUtil;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.StringUtil;
import com.zendavia.smartpillow.util.ViewUtils;
import com.zendavia.smartpillow2.R;

import java.util.HashMap;

public class ChangePasswordActivity extends BaseActivity{

    EditText etPhone;
    EditText etNewPassword;
    EditText etOldPassword;
    Button btnChange;

    /**
     * Filled by onClick just before the task starts and read by ChangePwdTask while it runs.
     */
    String phone;
    String strOldPswd;
    String strNewPswd;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_change_password_layout;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void findView() {
        etPhone = (EditText)findViewById(R.id.edt_phone_num);
        etNewPassword = (EditText)findViewById(R.id.et_new_password);
        etOldPassword = (EditText)findViewById(R.id.et_old_password);
        btnChange = (Button)findViewById(R.id.next_btn);
    }

    @Override
    protected void initListener() {
        btnChange.setOnClickListener(this);
    }

    @Override
    protected void initUI() {
        setTitleText(R.string.modify_password);
        btnChange.setText(R.string.ok);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v==btnChange){
            phone = etPhone.getText().toString().trim();
            strOldPswd = etOldPassword.getText().toString().trim();
            strNewPswd = etNewPassword.getText().toString().trim();

            // Checks run in order, and the first failure shows its toast and returns. For example,
            // a valid phone with a blank old password stops at the second check.
            if(!CommenUtil.isPhoneNum(phone)){
                ViewUtils.showBottomToast(mActivity, mActivity.getString(R.string.input_phone_error));
                return;
            }else if(StringUtil.isBlank(strOldPswd)){
                ViewUtils.showBottomToast(mActivity, mActivity.getString(R.string.please_set_password_null));
                return;
            }else if(StringUtil.isBlank(strNewPswd)){
                ViewUtils.showBottomToast(mActivity, mActivity.getString(R.string.please_set_password_null));
                return;
            }else if(strNewPswd.equals(strOldPswd)){
                ViewUtils.showBottomToast(mActivity, mActivity.getString(R.string.old_new_pswd_same));
                return;
            }else {
                new ChangePwdTask(mActivity).execute();
            }
        }
    }

    class ChangePwdTask extends BaseTask<Void,Void,Boolean> {

        private String errMsg;

        public ChangePwdTask(Context context) {
            // Uses the waiting string as the dialog title; BaseTask also uses it as the dialog
            // message.
            super(context, true, R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = WebConfig.URL_CHANGE_PASSWORD;

                HashMap<String,String> args = new HashMap<>();
                args.put("phone",phone);
                args.put("oldPassword",strOldPswd);
                args.put("newPassword",strNewPswd);
                args.put("code","200002");

                // The response body is not inspected, so any call that returns without throwing
                // counts as success.
                HttpUtil.sendPost(url, args);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing else assigns errMsg, so any exception produces the generic modify-failed
                // text.
                if (TextUtils.isEmpty(errMsg))
                    errMsg = getString(R.string.modify_password_fail);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result) {
                // Drops the stored account for this phone before returning to the login screen.
                AppConfig.deleteAccount(phone);

                Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                // CLEAR_TOP removes any screens above an existing LoginActivity in the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                exit();
            }else{
                ViewUtils.showCenterToast(ChangePasswordActivity.this, errMsg);
            }
        }
    }
}
