/*
 * Template activity that runs each screen's setup in a fixed order inside onCreate: window
 * features, content view, initData, shared title-bar lookup, findView, initListener, then initUI.
 * The title-bar views are optional in a layout, so each is looked up by id and null-checked before
 * use. The activity is the click listener for those bar buttons. The left icon and the hardware
 * back key both go through exit(), so a subclass can override exit to change back behaviour.
 * Subclass onClick overrides call super first to keep the left icon working.
 */
package com.zendavia.smartpillow.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavia.smartpillow2.R;

/**
 * 基类Activity
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * Runtime simple class name, so each subclass logs under its own name.
     */
    protected final String TAG = this.getClass().getSimpleName();

    protected ImageView ivLeft;// 左边图片按钮
    protected TextView tvTitle;// 标题
    protected ImageView ivRight;// 右边图片按钮
    protected TextView tvRight;// 右边文字按钮

    /**
     * Self reference for anonymous inner classes, where this would refer to the listener instead.
     */
    protected BaseActivity mActivity;

    protected SharedPreferences mSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // One private preferences file shared by all screens; BindDeviceActivity reads its guide
        // flag from it.
        mSetting = getSharedPreferences("appConfig", Context.MODE_PRIVATE);

        // Window features must be requested before setContentView, which is why this call comes
        // first.
        setWindowFeature();
        setContentView(getActivityLayout());

        // initData runs before any view lookup, so it must not touch views.
        initData();
        // 初始化通用View
        initCommonView();
        // 初始化View
        findView();
        // 初始化监听
        initListener();
        //刷新界面
        initUI();
    }

    /**
     * 设置Window相关属性
     */
    protected void setWindowFeature(){
        // By default the system title bar is hidden; DeviceListActivity overrides this to keep a
        // title with progress.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * 获取Layout
     *
     * @return layout资源id
     */
    protected abstract int getActivityLayout();

    /**
     * 初始化界面数据
     */
    protected abstract void initData();

    /**
     * 初始化控件
     */
    protected abstract void findView();

    /**
     * 设置控件的监听
     */
    protected abstract void initListener();

    /**
     * 刷新界面
     */
    protected abstract void initUI();

    /**
     * 初始化通用View
     */
    private void initCommonView() {
        // A layout may lack these ids. findViewById then returns null, and the listener calls
        // below are skipped.
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        tvRight = (TextView) findViewById(R.id.tv_right);
        if (ivLeft != null)
            ivLeft.setOnClickListener(this);
        if (ivRight != null)
            ivRight.setOnClickListener(this);
        if (tvRight != null)
            tvRight.setOnClickListener(this);

        initBackground();
    }

    protected void initBackground(){
        // Applies page_bg to the window decor view; an empty override keeps the theme background
        // instead.
        getWindow().getDecorView().setBackgroundResource(R.drawable.page_bg);
    }

    /**
     * 标题
     *
     * @param titleRes title res
     */
    public void setTitleText(int titleRes) {
        String title = getString(titleRes);
        setTitleText(title);
    }

    /**
     * 标题
     *
     * @param title title
     */
    public void setTitleText(String title) {
        // Does nothing when the layout has no tv_title.
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * 右边图标是否可见，可见时设置图标
     *
     * @param isClickable 是否可见
     * @param resId       图标资源id
     */
    public void setRightIconVisible(boolean isClickable, int resId) {
        if (ivRight != null) {
            // GONE rather than INVISIBLE, so the hidden icon frees its space. The image is set
            // only when the icon is shown.
            ivRight.setVisibility(isClickable ? View.VISIBLE : View.GONE);
            if(isClickable)
                ivRight.setImageResource(resId);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the left icon is handled here. Clicks on ivRight and tvRight also reach this
        // listener but need a subclass override to do anything.
        if (v == ivLeft) {
            exit();
        }
    }

    /**
     * 页面跳转
     *
     * @param clz
     */
    public void startActivity(Class<?> clz) {
        Intent intent = new Intent(this, clz);
        startActivity4I(intent);
    }

    public void startActivity4I(Intent intent) {
        startActivity(intent);
    }

    /**
     * startActivityForResult方法优化
     *
     * @param clz
     * @param requestCode
     */
    public void startActivity4Result(Class<?> clz, int requestCode) {
        Intent intent = new Intent(this, clz);
        startActivity4Result(intent, requestCode);
    }

    /**
     * startActivityForResult方法优化
     *
     * @param intent      启动带参数的
     * @param requestCode
     */
    public void startActivity4Result(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * 退出
     */
    public void exit() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is consumed and routed to exit(), so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

}
