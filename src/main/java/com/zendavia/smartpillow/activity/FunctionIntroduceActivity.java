/*
 * A static help screen: initUI fills two text views from format strings and puts the product name
 * from R.string.mini_sleep into their placeholders.
 */
package com.zendavia.smartpillow.activity;

import android.widget.TextView;

import com.zendavia.smartpillow2.R;

public class FunctionIntroduceActivity extends BaseActivity{

    private TextView tvJKBHFun,tvYCGH;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_function_introduce;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void findView() {
        tvJKBHFun = (TextView)findViewById(R.id.tv_jkangbaohufun_desc);
        tvYCGH = (TextView)findViewById(R.id.tv_remote_care_desc);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initUI() {
        setTitleText(R.string.function_introduce);

        String pName = getString(R.string.mini_sleep);

        // jkangbaohufun_desc receives the name three times and remote_care_desc once; the argument
        // count must cover the placeholders in each string resource.
        tvJKBHFun.setText(getString(R.string.jkangbaohufun_desc, pName, pName, pName));
        tvYCGH.setText(getString(R.string.remote_care_desc, pName));
    }

}
