/*
 * Shows three inflated introduction pages in a swipeable pager with a dot indicator. The start
 * button then opens the login screen and finishes this activity. initData builds the page list,
 * and initUI attaches the adapter, which reads that list for its count and its pages. Each page's
 * title, and the tips on the first two pages, are formatted with the product name.
 */
package com.zendavia.smartpillow.activity;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zendavia.smartpillow.view.CircleIndicator;
import com.zendavia.smartpillow2.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity{

    private Button btnStart;
    private ViewPager viewPager;
    private CircleIndicator circleIndicator;
    private LayoutInflater inflater;
    private List<View> viewList;

    /**
     * Serves views built ahead of time from viewList instead of inflating them on demand.
     * instantiateItem adds the stored view to the pager and returns that same view as the page
     * key. isViewFromObject matches pages by identity, and destroyItem removes a view so it can be
     * added again later.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewList.get(position));
        }

        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A view can have only one parent, so destroyItem must have removed this page before
            // it is added again when the user swipes back to it.
            View view = viewList.get(position);
            container.addView(view);
            return viewList.get(position);
        }
    };

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_guide;
    }

    @Override
    protected void initData() {
        // The adapter's getCount and instantiateItem read this list, so it must be filled before
        // initUI sets the adapter; with three pages getCount returns 3.
        viewList = new ArrayList<View>();
        inflater = getLayoutInflater();

        String pName = getString(R.string.mini_sleep);

        // Inflated with a null parent, so the page is attached to no container until
        // instantiateItem adds it.
        View guide1 = inflater.inflate(R.layout.view_guide1, null);
        TextView tvTitle1 = (TextView)guide1.findViewById(R.id.tv_title);
        tvTitle1.setText(getString(R.string.guide_title, pName));
        TextView tvGuide1Tips = (TextView)guide1.findViewById(R.id.tv_guide1_tips);
        tvGuide1Tips.setText(getString(R.string.guide1_tips, pName));

        View guide2 = inflater.inflate(R.layout.view_guide2, null);
        TextView tvTitle2 = (TextView)guide2.findViewById(R.id.tv_title);
        tvTitle2.setText(getString(R.string.guide_title, pName));
        TextView tvGuide2Tips = (TextView)guide2.findViewById(R.id.tv_guide2_tips);
        // guide2_tips takes the name twice and guide1_tips once; the third page sets only its
        // title.
        tvGuide2Tips.setText(getString(R.string.guide2_tips, pName, pName));


        View guide3 = inflater.inflate(R.layout.view_guide3, null);
        TextView tvTitle3 = (TextView)guide3.findViewById(R.id.tv_title);
        tvTitle3.setText(getString(R.string.guide_title, pName));

        viewList.add(guide1);
        viewList.add(guide2);
        viewList.add(guide3);
    }

    @Override
    protected void findView() {
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        circleIndicator = (CircleIndicator)findViewById(R.id.indicator);
        btnStart = (Button)findViewById(R.id.btn_start);
    }

    @Override
    protected void initListener() {
        btnStart.setOnClickListener(this);
    }

    @Override
    protected void initUI() {
        viewPager.setAdapter(pagerAdapter);
        circleIndicator.setViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The view is compared by reference with the field. finish() takes the guide off the back
        // stack, so pressing back from login does not return here.
        if(v == btnStart){
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
