/*
 * Lets a user set a new password when the old one is forgotten. The embedded verify-code view
 * collects the phone, new password and verification code. Its next-click callback stores these in
 * the activity's fields and starts ForgetPwdTask, which posts them to the forget-password
 * endpoint. Only the exact reply "success" counts as success: the user then gets a toast and the
 * login screen, and this screen exits. Any other reply only shows a failure toast.
 */
package com.zendavia.smartpillow.activity;

import android.content.Context;
import android.content.Intent;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.ViewUtils;
import com.zendavia.smartpillow.view.VerifyCodeView;
import com.zendavia.smartpillow2.R;

import java.util.HashMap;

public class FindPasswordActivity extends BaseActivity implements VerifyCodeView.NextClickListener{

    private VerifyCodeView verifyCodeView;
    /**
     * The next-click callback writes these just before it starts the task, and the task reads them
     * on its background thread, so each request carries the values from the latest click.
     */
    String phone,newPsw,code;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_find_password_layout;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void findView() {
        verifyCodeView = (VerifyCodeView)findViewById(R.id.view_password);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initUI() {
        setTitleText(R.string.find_password);
        // Sets up the shared verify-code view for this flow: only the phone and password sections
        // are shown, and the view is given action 3. The listener is set last, so clicks reach
        // onNextClickListenr.
        verifyCodeView.isShowLayoutPhone(true);
        verifyCodeView.isShowLayoutPhoneOrEmail(false);
        verifyCodeView.isShowLayoutEmail(false);
        verifyCodeView.isShowLayoutPassword(true);
        verifyCodeView.setAction(3);
        verifyCodeView.isShowPicLayout(false);
        verifyCodeView.setNextClickListener(this);
    }

    @Override
    public void onNextClickListenr(String phone, String password, String email, String verifyCode) {
        // The email argument is not used here; initUI hides both email layouts.
        this.phone = phone;
        newPsw = password;
        code = verifyCode;

        new ForgetPwdTask(FindPasswordActivity.this).execute();
    }

    /**
     * An inner class, so it can read the activity's phone, newPsw and code fields. The constructor
     * asks BaseTask to show loading with the R.string.waiting text.
     */
    class ForgetPwdTask extends BaseTask<Void, Void, Boolean>{
        private String errMsg;

        public ForgetPwdTask(Context context){
            super(context, true, R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("code", "200002");
                args.put("newpassword", newPsw);
                args.put("phone", phone);
                args.put("verificationcode", code);
                String res = HttpUtil.sendPost(WebConfig.URL_FORGET_PSW, args);
                // A null reply, an error text or a thrown exception all fall through to false.
                if("success".equals(res)) {
                    return true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result){
                errMsg = getString(R.string.modify_password_success);
                ViewUtils.showCenterToast(FindPasswordActivity.this, errMsg);

                Intent intent = new Intent(FindPasswordActivity.this, LoginActivity.class);
                startActivity(intent);
                exit();
            }else{
                errMsg = getString(R.string.modify_password_fail);
                ViewUtils.showCenterToast(FindPasswordActivity.this, errMsg);
            }
        }
    }
}
