/*
 * Static about screen that supplies its layout and sets the shared title-bar text, leaving the
 * other BaseActivity hooks empty.
 */
package com.zendavia.smartpillow.activity;

import com.zendavia.smartpillow2.R;

public class AboutUsActivity extends BaseActivity{

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_about_us;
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
        setTitleText(R.string.about);
    }
}
