/*
 * Shows one sleep-knowledge entry. initData reads the serialized NousItem from the launching
 * intent, and findView binds the image and text views. initUI then fills the title, image and text
 * from the item's resource ids, so it must run after both of the other steps.
 */
package com.zendavia.smartpillow.activity;

import android.widget.ImageView;
import android.widget.TextView;

import com.zendavia.smartpillow.bean.NousItem;
import com.zendavia.smartpillow2.R;

/**
 * 睡眠常识详情: 标题、图片和全文, 条目由 SleepKnowledgeActivity 以 extra "item" 传入.
 */
public class SleepNousDetailActivity extends BaseActivity {
	private ImageView ivImg;
	private TextView tvSumm;

	private NousItem item;

	@Override
	protected int getActivityLayout() {
		return R.layout.activity_sleep_nous_detail;
	}

	@Override
	protected void initData() {
		// Null when the intent has no "item" extra, and initUI reads this field without a check.
		item = (NousItem) getIntent().getSerializableExtra("item");
	}

	@Override
	protected void findView() {
		ivImg = (ImageView) findViewById(R.id.iv_img);
		tvSumm = (TextView) findViewById(R.id.tv_summ);
	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void initUI() {
		setTitleText(item.getTitleRes());
		ivImg.setImageResource(item.getImgRes());
		tvSumm.setText(item.getSummRes());
	}
}
