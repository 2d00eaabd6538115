/*
 * Shows three fixed images in a swipeable pager with a circle indicator, above a list of five
 * sleep-knowledge entries. Tapping an entry opens SleepNousDetailActivity with its NousItem under
 * the extra "item". The pager pages are the ImageViews built once in initData and kept in
 * viewList. pagerAdapter adds those same views to the pager and removes them again. The list
 * entries are built in MyAdapter's constructor by looking up resources by name. The adapter field
 * set in initUI is what the click listener reads entries from.
 */
package com.zendavia.smartpillow.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavia.smartpillow.bean.NousItem;
import com.zendavia.smartpillow.util.ActivityUtil;
import com.zendavia.smartpillow.view.CircleIndicator;
import com.zendavia.smartpillow2.R;

import java.util.ArrayList;
import java.util.List;

public class SleepKnowledgeActivity extends BaseActivity{
	private ViewPager viewPager;
	private CircleIndicator circleIndicator;
	private List<View> viewList;

	private ListView listView;

	private MyAdapter adapter;
	
	@Override
	protected int getActivityLayout() {
		return R.layout.activity_sleep_knowledge;
	}

	@Override
	protected void initData() {
		// pagerAdapter's getCount and instantiateItem read this list, so it must be filled before
		// the pager asks for pages.
		viewList = new ArrayList<View>();
		
		ImageView iv1 = new ImageView(this);
		iv1.setImageResource(R.drawable.smcs1);
		viewList.add(iv1);

		ImageView iv2 = new ImageView(this);
		iv2.setImageResource(R.drawable.smcs2);
		viewList.add(iv2);

		ImageView iv3 = new ImageView(this);
		iv3.setImageResource(R.drawable.smcs3);
		viewList.add(iv3);
	}

	@Override
	protected void findView() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		circleIndicator = (CircleIndicator) findViewById(R.id.indicator);
		listView = (ListView) findViewById(R.id.list);
	}

	@Override
	protected void initListener() {
		listView.setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void initUI() {
		tvTitle.setText(R.string.smcs);
		// The gap between pages is in pixels, taken from 15 through ActivityUtil.dip2px.
		viewPager.setPageMargin(ActivityUtil.dip2px(this, 15));
		viewPager.setAdapter(pagerAdapter);
		circleIndicator.setViewPager(viewPager);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// getItem returns Object, hence the cast. putExtra accepts the item only because
			// NousItem is Serializable or Parcelable.
			NousItem item = (NousItem) adapter.getItem(position);
			Intent intent = new Intent(mActivity, SleepNousDetailActivity.class);
			intent.putExtra("item", item);
			startActivity(intent);
		}
	};

	class MyAdapter extends BaseAdapter{
		private List<NousItem> list;

		private LayoutInflater inflater;

		public MyAdapter() {
			list = new ArrayList<NousItem>();
			Resources res = getResources();
			String packageName = getPackageName();

			// Entries are resolved by name at runtime. For i = 2 the image is drawable
			// "ic_smcs_a2", the title "sleep_nous2_title" and the summary "sleep_nous2_summery".
			// getIdentifier returns 0 when a name is missing.
			for (int i=1; i<=5; i++) {
				NousItem item = new NousItem();
				item.setId(i);
				item.setImgRes(res.getIdentifier("ic_smcs_a" + i, "drawable", packageName));
				item.setTitleRes(res.getIdentifier("sleep_nous" + i + "_title", "string", packageName));
				item.setSummRes(res.getIdentifier("sleep_nous" + i + "_summery", "string", packageName));

				list.add(item);
			}
			inflater = LayoutInflater.from(SleepKnowledgeActivity.this);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// All rows report id 0; the click listener goes by position.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.list_smcs_item, null);
				holder = new ViewHolder();
				holder.ivImg = (ImageView) view.findViewById(R.id.iv_img);
				holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
				holder.tvSumm = (TextView) view.findViewById(R.id.tv_summ);
				holder.tvMore  = (TextView) view.findViewById(R.id.tv_more);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			NousItem item = (NousItem) getItem(position);
			holder.ivImg.setImageResource(item.getImgRes());
			holder.tvTitle.setText(item.getTitleRes());
			
			String summ = getString(item.getSummRes());
			// A 60-character summary becomes its first 45 characters plus six dots, 51 in all;
			// summaries of 45 or fewer are shown whole.
			if (summ.length() > 45) {
				summ = summ.substring(0, 45) + "......";
			}

			holder.tvSumm.setText(summ);
			return view;
		}

		class ViewHolder{
			ImageView ivImg;
			TextView tvTitle;
			TextView tvSumm;
			TextView tvMore;
		}
	}


	private PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity check
			// matches each key to its view.
			return view == object;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The stored view is the same instance instantiateItem returned for this position, so
			// removing it by lookup matches the passed object.
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = viewList.get(position);
			// A view that still has a parent cannot be added again, so destroyItem must have
			// removed a page before the pager instantiates that position again.
			container.addView(view);
			return viewList.get(position);
		}
	};
}
