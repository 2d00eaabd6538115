/*
 * A compound LinearLayout that inflates a phone, verification-code and password form and requests
 * an SMS code through a background POST. It drives the get-code button from the countdown
 * callbacks of VerifyCodeHelper, and checks the fields when Next is tapped before passing them to
 * a NextClickListener. Both constructors call initView and then init, so every child view is found
 * before any listener or helper uses it. The host should call setAction with 1 (register) or 3
 * (forgot password) before the user asks for a code, because that value picks the request URL. The
 * fields action, phone, isTime and isFirst are shared between the click handlers, the text
 * watchers and the tasks.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow.util.CommenUtil;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.StringUtil;
import com.zendavia.smartpillow.util.ViewUtils;
import com.zendavia.smartpillow2.R;

import org.json.JSONObject;

/**
 * Desc. 验证码
 *
 */
public class VerifyCodeView extends LinearLayout implements
        VerifyCodeHelper.VerifyCodeView, View.OnClickListener {

    EditText phoneNumEdt; //电话文本框
    EditText emailEdt;
    EditText verifyCodeEdt;
    EditText etPassword;

    Button btnGetCode;
    Button btnNext;
    View layoutPhone;
    View layoutEmail;
    CheckBox checkShowPassword;
    ImageView ivMore;
    ImageView ivEmailClear;
    EditText edtPhoneOrEmailNum;
    ImageView ivPhoneOrEmailClear;
    View layoutPhoneOrEmail;
    View layoutViewVerfiry;
    View layoutViewVerCode;
    View layoutPicVerifycode;
    View layoutPassword;
    EditText etPicVerifyCode;

    /**
     * Stored by setOnNextOnclick; the shown code never calls it.
     */
    private IBtnNext onNextListen;
    /**
     * Chooses the endpoint in VerificationTask and the Next label in setAction; while it stays 0,
     * VerificationTask posts nothing and fails.
     */
    private int action = 0;

    private Context mContext;
    private NextClickListener onNextClickListenr;
    /**
     * Read only by the phone TextWatcher, which clears it the first time the trimmed number
     * reaches 11 characters.
     */
    private boolean isFirst;
    private WebView webview;

    /**
     * 倒计时
     */
    private VerifyCodeHelper verifyCodeHelper;
    /**
     * Written by the get-code click just before VerificationTask runs, and read as the "phone"
     * value of the request; the Next branch declares its own local of the same name instead.
     */
    String phone;

    public VerifyCodeView(Context context) {
        super(context);

        // Order matters: initView assigns the child views that init reads, and init sets mContext,
        // which both tasks need.
        initView(context);
        init(context);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
        init(context);

    }

    /**
     * Optional; when it is null, touching the input fields simply skips the scroll callback.
     */
    private ChageScrollHeight chageScroll;

    public void setChangeScroll(ChageScrollHeight chageScroll) {
        this.chageScroll = chageScroll;
    }

    public interface ChageScrollHeight {
        void setChageScroll();
    }

    /**
     * Returns true for characters inside the listed ranges, so callers treat false as a character
     * to reject. For example, a surrogate half (0xD800–0xDFFF) or a control character such as 0x1
     * returns false.
     */
    private static boolean isEmojiCharacter(char codePoint) {
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) ||
                (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000)
                && (codePoint <= 0x10FFFF));
    }

    /**
     * 判断是否含有表情
     * @param source
     * @return
     */
    public static boolean containsEmoji(String source) {
        // A null source throws NullPointerException here.
        int len = source.length();
        for (int i = 0; i < len; i++) {
            // Scans UTF-16 units, not code points, so a character above 0xFFFF arrives as a
            // surrogate pair and the first half already ends the loop with true.
            char codePoint = source.charAt(i);

            if (!isEmojiCharacter(codePoint)) { //如果不能匹配,则该字符是Emoji表情
                return true;
            }
        }
        return false;
    }

    /**
     * 实现文本改变事件的监听
     */
    private void textChangedListener() {
        // Fires on every edit, including programmatic setText calls from setNextText.
        phoneNumEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phoneNum = phoneNumEdt.getText().toString().trim();
                int length = phoneNumEdt.getText().toString().trim().length();
                // When the trimmed number reaches exactly 11 characters, any running countdown is
                // stopped except on the first occasion since construction. Typing a new full
                // number after a code was sent therefore resets the get-code button.
                if (phoneNumEdt.getText().toString().trim().length() == 11) {
                    if (!isFirst) {
                        verifyCodeHelper.stopCount();
                    } else {
                        isFirst = false;
                    }
                    CommenUtil.isPhoneNum(phoneNum);
                } else {
                    // Only an emptied field refreshes the buttons; lengths 1–10 and 12 or more
                    // change nothing here.
                    if (length == 0) {
                        setEnableGetCodeBtn();
                        setEnableNextBtn();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Every change in the code field re-evaluates whether Next is enabled.
        verifyCodeEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEnableNextBtn();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sets isFirst, so the first time the phone field reaches 11 characters it skips stopCount.
     */
    private void initView(Context context) {
        isFirst = true;
        // Passing this as the root attaches the inflated layout to this view, so the findViewById
        // calls below search the new children.
        LayoutInflater.from(context).inflate(R.layout.view_verfy_code, this);
        phoneNumEdt = (EditText) findViewById(R.id.edt_phone_num);
        emailEdt = (EditText) findViewById(R.id.edt_email);
        verifyCodeEdt = (EditText) findViewById(R.id.edt_verify_code);
        etPassword = (EditText) findViewById(R.id.et_password);
        btnGetCode = (Button) findViewById(R.id.btn_getcode);
        btnNext = (Button) findViewById(R.id.next_btn);
        layoutPhone = findViewById(R.id.layout_phone);
        layoutEmail = findViewById(R.id.layout_email);
        layoutViewVerfiry = findViewById(R.id.layou_view_verfiry);
        layoutPicVerifycode = findViewById(R.id.layout_pic_verifycode);
        layoutViewVerCode = findViewById(R.id.layout_verifycode);
        layoutPassword = findViewById(R.id.layout_password);

        ivMore = (ImageView) findViewById(R.id.iv_more);
        ivEmailClear = (ImageView) findViewById(R.id.iv_email_clear);
        checkShowPassword = (CheckBox) findViewById(R.id.check_show_password);
        edtPhoneOrEmailNum = (EditText) findViewById(R.id.edt_phone_or_email_num);
        ivPhoneOrEmailClear = (ImageView) findViewById(R.id.iv_phone_or_email_clear);
        layoutPhoneOrEmail = findViewById(R.id.layout_phone_or_email);
        etPicVerifyCode = (EditText) findViewById(R.id.edt_pic_verify_code);


        // onClickListener is already set here, because field initializers run right after super()
        // and before the constructor body calls initView.
        ivMore.setOnClickListener(onClickListener);
        ivEmailClear.setOnClickListener(onClickListener);
        ivPhoneOrEmailClear.setOnClickListener(onClickListener);
    }

    /**
     * Handles only the helper icons; the get-code and Next buttons go to this view's own onClick
     * instead.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == ivMore) {

            } else if (v == ivEmailClear) {
                emailEdt.setText(null);
            } else if (v == ivPhoneOrEmailClear) {
                edtPhoneOrEmailNum.setText(null);
            }
        }
    };

    byte[] bytes = null;

    /*
     * 获取图片验证码
     * */
    class PicVerificationTask extends BaseTask<Void, Void, Boolean> {
        private String errMsg;
        private boolean isFirst;

        public PicVerificationTask(Context context) {
            super(context, true, R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                byte[] res = null;
                if (res.length > 0) {
                    bytes = res;
                    return true;
                } else {
                    errMsg = mContext.getString(R.string.fail);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            } else {
                ViewUtils.showBottomToast(mContext, errMsg);

            }
        }
    }


    /*
     * 获取手机/邮箱验证码
     * */
    class VerificationTask extends BaseTask<Void, Void, Boolean> {
        private String errMsg;
        private boolean isFirst;

        public VerificationTask(Context context) {
            super(context, true, R.string.title_verification);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The request body is a JSON object with the single key "phone".
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phone", phone);
                String res = "";
                // Action 1 posts to the registration endpoint and action 3 to the forgot-password
                // endpoint; for any other value res stays "" and the task fails.
                if (action == 1) {
                    res = HttpUtil.sendPost(WebConfig.URL_REG_VERIFICATION, jsonObject);
                } else if (action == 3) {
                    //获取手机验证码
                    res = HttpUtil.sendPost(WebConfig.URL_POST_FORGET_PWD_VERIFY_PHONE, jsonObject);
                }
                // Any non-empty response counts as success, and its content is not parsed.
                if (!TextUtils.isEmpty(res)) {
                    return true;
                } else {
                    errMsg = mContext.getString(R.string.fail);
                }
            } catch (Exception e) {
                e.printStackTrace();
                errMsg = mContext.getString(R.string.fail);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Runs on the UI thread; the helper then reports each tick through setCountText.
                verifyCodeHelper.startCount();

            } else {

                ViewUtils.showBottomToast(mContext, errMsg);
            }
        }
    }

    private void setEnableGetCodeBtn() {
        if (isTime) {

        }
    }

    private void setEnableNextBtn() {
        // Trimmed lengths are used, so input made only of spaces counts as empty.
        int phoneLength = phoneNumEdt.getText().toString().trim().length();
        int codeLength = verifyCodeEdt.getText().toString().trim().length();
        // For example, a phone of "13800000000" with a code of "  " gives a code length of 0, so
        // Next is disabled.
        if (phoneLength == 0 || codeLength == 0) {
            btnNext.setEnabled(false);
        } else {
            btnNext.setEnabled(true);
        }
    }

    private boolean isShow;

    private void init(Context mContext) {
        this.mContext = mContext;
        etPassword.setHint(mContext.getString(R.string.please_set_password));
        checkShowPassword.setBackgroundResource(R.drawable.regsiter_checkbox_watch);
        // Created after mContext is set and before the listeners that call stopCount and
        // startCount are attached.
        verifyCodeHelper = new VerifyCodeHelper(this, mContext);
        btnGetCode.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        // Must come after the child views exist, because the watchers reference phoneNumEdt,
        // verifyCodeEdt and btnNext.
        textChangedListener();
        checkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());// 显示密码
                    // Moves the cursor to the end of the text in both branches after the display
                    // mode changes.
                    etPassword.setSelection(etPassword.getText().toString().length());
                } else {
                    etPassword.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());// 隐藏密码
                    etPassword.setSelection(etPassword.getText().toString().length());
                }
            }
        });
        //输入电话号码时开始偏移
        phoneNumEdt.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Called for every touch event (down, move, up), so one tap can trigger the scroll
                // callback several times.
                if (chageScroll != null) {
                    chageScroll.setChageScroll();
                }
                // Returning false leaves the event unconsumed, so the EditText still takes focus
                // and shows the keyboard.
                return false;
            }
        });
        //验证码输入时开始偏移
        verifyCodeEdt.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (chageScroll != null) {
                    chageScroll.setChageScroll();
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; only the two buttons registered in init reach this method.
        switch (v.getId()) {
            case R.id.btn_getcode:
                // Stored in the field, not in a local, because VerificationTask reads it from the
                // background thread.
                phone = phoneNumEdt.getText().toString().trim();
                boolean phonenum = CommenUtil.isPhoneNum(phone);
                if (phonenum) {

                    new VerificationTask(mContext).execute();
                } else {
                    ViewUtils.showBottomToast(mContext, mContext.getString(R.string.input_phone_error));

                }

                break;
            case R.id.next_btn:
                // A local that shadows the phone field, so the Next branch never changes the
                // number used for code requests.
                final String phone = phoneNumEdt.getText().toString().trim();
                emailEdt.getText().toString().trim();
                final String password = etPassword.getText().toString().trim();
                final String verifyCode = verifyCodeEdt.getText().toString().trim();
                // The checks run in order and stop at the first failure, showing a single toast.
                // For example, a valid phone with the password "abc12" (5 characters) fails the
                // 6–20 length check before the code is looked at.
                boolean isPhonenum = CommenUtil.isPhoneNum(phone);
                if (!isPhonenum) {
                    ViewUtils.showBottomToast(mContext, mContext.getString(R.string.input_phone_error));
                } else if (StringUtil.isBlank(password)) {
                    ViewUtils.showBottomToast(mContext, mContext.getString(R.string.please_set_password_null));
                } else if (password.length() < 6 || password.length() > 20) {
                    ViewUtils.showBottomToast(mContext, mContext.getString(R.string.please_set_password));
                } else if (StringUtil.isBlank(verifyCode) || verifyCode.length() != 4) {
                    ViewUtils.showBottomToast(mContext, mContext.getString(R.string.please_code));
                } else if (onNextClickListenr != null) {
                    if (action == 3){
                        LogUtil.log("findpaasword");
                        // Both actions deliver the same arguments, with the email always passed as
                        // an empty string.
                        onNextClickListenr.onNextClickListenr(phone, password,"", verifyCode);
                    }else{
                        onNextClickListenr.onNextClickListenr(phone, password,"", verifyCode);
                    }


                }

                break;
            default:
                break;
        }
    }

    /**
     * 设置点击“下一步”按钮的点击事件方法
     *
     * @param onNextClickListenr
     */
    public void setNextClickListener(NextClickListener onNextClickListenr) {
        // Replaces any earlier listener; passing null turns off the final step of the Next click.
        this.onNextClickListenr = onNextClickListenr;
    }

    /**
     * 点击“下一步”按钮的点击事件接口
     *
     */
    public interface NextClickListener {
        void onNextClickListenr(String phone, String pwd,String email, String code);
    }

    /**
     * True while a countdown is shown, meaning the get-code button is disabled; it is set from the
     * isClickGetAble flag in the two helper callbacks.
     */
    private boolean isTime;

    @Override
    public void setCountText(boolean isClickGetAble, String valueText) {
        // isTime is always the inverse of isClickGetAble.
        if (isClickGetAble) {
            isTime = false;
        } else {
            isTime = true;
        }
        btnGetCode.setText(valueText);
        btnGetCode.setEnabled(isClickGetAble);
    }

    @Override
    public void stopCountText(boolean isClickGetAble, String valueText) {
        if (isClickGetAble) {
            isTime = false;
        } else {
            isTime = true;
        }
        // Unlike setCountText, this always enables the button whatever flag is passed, and only
        // isTime follows the flag.
        btnGetCode.setEnabled(true);
        btnGetCode.setText(valueText);
    }

    @Override
    public void setVoiceCountText(boolean isClickGetAble, String valueText) {

    }

    @Override
    public void changeLineMarginLeft(int width) {

    }

    /**
     * 设置文本内容
     *
     * @param nextText
     */
    public void setNextText(String nextText, String edtPhone) {
        btnNext.setText(nextText);
        // This setText goes through the phone TextWatcher, so an 11-character number here uses up
        // the isFirst skip.
        phoneNumEdt.setText(edtPhone);
        if (!StringUtil.isBlank(edtPhone)) {
            // Puts the cursor after the pre-filled number; it is skipped when StringUtil.isBlank
            // reports the value as blank.
            phoneNumEdt.setSelection(edtPhone.length());
        }
    }

    public void setNextText(String nextText) {
        btnNext.setText(nextText);
    }

    /**
     * 设置电话文本框的可编辑状态
     *
     * @param isEdtEnable
     */
    public void setEdtNumberEnable(boolean isEdtEnable) {
        phoneNumEdt.setEnabled(isEdtEnable);
    }

    /**
     * 隐藏电话布局框
     *
     * @param isShow
     */
    public void isShowLayoutPhone(boolean isShow) {
        layoutPhone.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void isShowPicLayout(boolean isShow) {
        layoutPicVerifycode.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 隐藏邮箱地址布局框
     *
     * @param isShow
     */
    public void isShowLayoutEmail(boolean isShow) {
        layoutEmail.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 手机号或邮箱布局控制
     *
     * @param isShow
     */
    public void isShowLayoutPhoneOrEmail(boolean isShow) {
        layoutPhoneOrEmail.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 密码布局控制
     *
     * @param isShow
     */
    public void isShowLayoutPassword(boolean isShow) {
        layoutPassword.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置布局背景
     *
     * @param resId
     */
    public void setLayoutBackground(int resId) {
        // resId must name a color resource, because it is resolved through getColor rather than
        // used as a drawable.
        layoutViewVerfiry.setBackgroundColor(getResources().getColor(resId));
    }

    public void stopTime() {
        // Stops the countdown kept by the helper, which is how a host can end it, for example when
        // leaving the screen.
        verifyCodeHelper.stopCount();
    }

    public void isShowGetCodeView(boolean isShow) {
        if (isShow) {
            layoutViewVerCode.setVisibility(View.VISIBLE);
        } else {
            layoutViewVerCode.setVisibility(View.GONE);
        }
    }

    public void showPhoneOrEmailView(int action) {
        // Actions 1 and 3 produce the same visibility; any other value leaves every layout as it
        // was. This parameter does not update the action field.
        if (action == 1) {//注册
            layoutPhone.setVisibility(View.VISIBLE);
            layoutEmail.setVisibility(View.GONE);
            layoutPhoneOrEmail.setVisibility(View.GONE);
            layoutViewVerCode.setVisibility(View.VISIBLE);
            layoutPicVerifycode.setVisibility(View.GONE);

        } else if (action == 3) {//忘记密码
            layoutPhone.setVisibility(View.VISIBLE);
            layoutEmail.setVisibility(View.GONE);
            layoutPhoneOrEmail.setVisibility(View.GONE);
            layoutViewVerCode.setVisibility(View.VISIBLE);
            layoutPicVerifycode.setVisibility(View.GONE);
        }
    }

    public void setOnNextOnclick(IBtnNext onNext) {
        this.onNextListen = onNext;
    }

    public void setAction(int action) {
        // Also decides which URL VerificationTask posts to, so it has to be called before a code
        // is requested.
        this.action = action;
        // Only action 3 shows the OK label; every other value, including 0 and 1, shows the
        // register label.
        if (action == 3) {
            btnNext.setText(R.string.ok);
        } else {
            btnNext.setText(R.string.register);
        }

    }

    /**
     * Callback type for setOnNextOnclick, with six string arguments.
     */
    public interface IBtnNext {
        void onBtnNext(String email, String emailPwd, String sn, String bindCode, String qqVip, String wechat);
    }
}
