/*
 * Base for the app's fragments: it fixes the order of setup in onCreateView and wires an optional
 * shared title bar. The host activity and the appConfig preferences are taken first, then the
 * subclass hooks run around inflation.
 */
package com.zendavia.smartpillow.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavia.smartpillow.activity.BaseActivity;
import com.zendavia.smartpillow2.R;

public abstract class BaseFragment extends Fragment implements View.OnClickListener{
    protected final String TAG=getClass().getSimpleName();
    protected SharedPreferences mSetting;
    protected BaseActivity mActivity;

    protected ImageView ivLeft;
    protected TextView tvTitle;
    protected ImageView ivRight;
    protected TextView tvRight;

    protected abstract void findView(View v);
    protected abstract void initData();
    protected abstract void initListener();
    protected abstract void initUI();
    protected abstract int getFragmentLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be a BaseActivity, or it throws ClassCastException here.
        mActivity = (BaseActivity) getActivity();
        mSetting = mActivity.getSharedPreferences("appConfig",Activity.MODE_PRIVATE);
        // Runs before inflation, so initData must not touch views. It can only prepare data that
        // findView and initUI use later.
        initData();
        View v= inflater.inflate(getFragmentLayout(),null);
        initCommonView(v);
        findView(v);
        initListener();
        initUI();
        return v;
    }

    /**
     * Each title bar view is optional. A layout without one leaves its field null, and the setters
     * below then do nothing.
     */
    private void initCommonView(View v){
        ivLeft=(ImageView) v.findViewById(R.id.iv_left);
        tvTitle=(TextView) v.findViewById(R.id.tv_title);
        ivRight=(ImageView)v.findViewById(R.id.iv_right);
        tvRight=(TextView)v.findViewById(R.id.tv_right);

        if(ivLeft!=null){
            ivLeft.setOnClickListener(this);
        }
        if(ivRight!=null){
            ivRight.setOnClickListener(this);
        }
        if(tvRight!=null){
            tvRight.setOnClickListener(this);
        }
    }

    /**
     * Empty by default so that subclasses can handle clicks on the title bar views wired above.
     */
    @Override
    public void onClick(View v) {

    }

    public void setBackIconVisible(boolean visible){
        if(ivLeft!=null){
            ivLeft.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    public void setRightIconVisible(boolean visible,int res){
        if(ivRight!=null){
            ivRight.setVisibility(visible?View.VISIBLE:View.GONE);
            if(visible){
                ivRight.setImageResource(res);
            }
        }
    }
}
